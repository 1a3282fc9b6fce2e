/*
 * Native ad fallback that adds nothing to NativeAd and only passes the activity and placement id
 * on.
 */
package com.lordavia.ad;

import android.app.Activity;

import com.lordavia.ad.base.NativeAd;

public class NoopNativeAd extends NativeAd {
    public NoopNativeAd(Activity context, String placementId) {
        super(context, placementId);
    }
}
