/*
 * Base banner that records the caller's unit id, the activity as context and a connectivity
 * service for subclasses. render only sets the rendered flag, while AdManager sets placement, and
 * callers set name and listener.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

public abstract class BannerAd extends TimedAdBase implements BannerHost {
    protected String unitId;
    protected Context context;
    protected NativeAdListener listener;
    protected ConnectivityManager connectivityManager;
    private int refreshSeconds = 10;
    private String placement;
    private String name;

    public BannerAd(Activity context, String unitId) {
        this.context = context;
        this.unitId = unitId;
        // AdBase's id gets the fixed label "native_small", separate from the unitId field that
        // holds the caller's unit.
        setUnitId("native_small");
        // A null activity is allowed, and connectivityManager then stays null.
        if(context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    @Override
    public void destroy() {

    }

    public void render(ViewGroup container, int refreshSeconds) {
        this.rendered = true;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setName(String name) {
        this.name = name;
    }
}
