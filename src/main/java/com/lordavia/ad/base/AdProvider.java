/*
 * Contract for one ad platform: init with the platform key, then factories for interstitial,
 * native and banner ads. The alternate factories default to the main ones, so overriding them is
 * optional.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;

/**
 * 广告提供者
 */
public abstract class AdProvider {
    public abstract void init(Context context, String adKey);
    public abstract InterstitialAd createInterstitial(Activity activity, String unitId);
    public abstract NativeAd createNative(Activity activity, String unitId);
    public abstract BannerAd createBanner(Activity activity, String unitId);

    // 默认与 createNative 相同
    public NativeAd createNativeAlt(Activity activity, String unitId) {
        return createNative(activity, unitId);
    }

    public BannerAd createBannerAlt(Activity activity, String unitId) {
        return createBanner(activity, unitId);
    }
}
