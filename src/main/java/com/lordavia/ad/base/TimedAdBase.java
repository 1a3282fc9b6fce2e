/*
 * Adds load and timing state for banners and native ads: a load limit of 2, a rendered flag set by
 * BannerAd.render, and a 30 000 ms timeout.
 */
package com.lordavia.ad.base;

public abstract class TimedAdBase extends AdBaseState {

    protected int maxLoads = 2;
    protected boolean rendered = false;
    private int loadCount = 0;
    private boolean visible = false;
    private long timeoutMillis = 30 * 1000;
    private long lastLoadTime = 0;

    /**
     * NativeAd's constructor sets this to true.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
