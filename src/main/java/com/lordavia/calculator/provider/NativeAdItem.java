/*
 * Marks a list item as an ad slot, with a name and a weakly held view; transient keeps the view
 * out of Java serialization and Gson, and the weak reference lets the view be collected.
 */
package com.lordavia.calculator.provider;

import android.view.View;

import java.lang.ref.WeakReference;

public class NativeAdItem {
    private transient WeakReference<View> adView;
    private boolean isAd;
    private String adName;

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public WeakReference<View> getAdView() {
        return adView;
    }

    public void setAdView(WeakReference<View> adWeakReference){
        adView = adWeakReference;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean isAd) {
        this.isAd = isAd;
    }
}
