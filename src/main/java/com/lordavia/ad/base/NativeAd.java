/*
 * Base native ad that starts visible and labels its AdBase id "native_small". It keeps its
 * container through a WeakReference, so the ad does not hold the view tree in memory.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class NativeAd extends TimedAdBase implements NativeAdHost {
    protected String placementId;
    protected Context context;
    protected ConnectivityManager connectivityManager;
    protected WeakReference<ViewGroup> container;

    private String slotName;

    public NativeAd(Activity context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        setUnitId("native_small");
        setVisible(true);
        // For a null activity, connectivityManager stays null.
        if(context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Throws a checked Exception for a null container, so callers must handle it. A later call
     * replaces the earlier container.
     */
    public void setContainer(ViewGroup container) throws Exception {
        if (container == null) {
            throw new Exception("mNativeAdContainer is null, you need setNativeAdContainer");
        } else {
            this.container = new WeakReference<>(container);
        }
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    @Override
    public void destroy() {

    }
}
