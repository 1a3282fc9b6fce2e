/*
 * Interstitial fallback whose show does nothing. Since InterstitialAd.showIn delegates to show,
 * showing it has no effect.
 */
package com.lordavia.ad;

import android.app.Activity;

import com.lordavia.ad.base.InterstitialAd;

public class NoopInterstitialAd extends InterstitialAd {
    public NoopInterstitialAd(Activity activity, String placementId) {
        super(activity, placementId);
    }

    @Override
    public void show() {
        // do nothing...
    }
}
