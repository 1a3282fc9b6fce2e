/*
 * Base interstitial holding its activity, placement id, connectivity service and a slot name set
 * by AdManager. showIn ignores its container and calls show.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.RelativeLayout;

public abstract class InterstitialAd extends AdBase implements Showable {
    protected String  placementId;
    protected Activity activity;
    protected ConnectivityManager connectivityManager;
    private String slotName;
    private boolean shown = false;

    public InterstitialAd(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
        // The activity must be non-null, since getSystemService is called on it without a check,
        // unlike in BannerAd and NativeAd.
        setUnitId("interstitial");
        // 获取网络连接管理
        this.connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void destroy() {

    }

    public void showIn(RelativeLayout wrap) {
        show();
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }
}
