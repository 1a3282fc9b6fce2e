/*
 * Holds one platform's ad keys (an app key plus banner, splash, interstitial and native unit keys)
 * and a map of extra string values, all read through getters.
 */
package com.lordavia.ad;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置信息
 */
public class AdConfig {
    /**
     * 总的的APPKEY
     */
    private String appKey;

    private String bannerKey;
    private String splashKey;
    private String interstitialKey;
    private String nativeKey;
    private Map<String, String> extras = new HashMap<>();

    public String getAppKey() {
        return appKey;
    }

    public String getBannerKey() {
        return bannerKey;
    }

    public String getExtra(String extra) {
        // Returns null for an absent name.
        return extras.containsKey(extra) ? extras.get(extra) : null;
    }

    public String getInterstitialKey() {
        return interstitialKey;
    }

    public String getNativeKey() {
        return nativeKey;
    }

    /**
     * True only when every key is null or empty and there are no extras. AdManager.initProviders
     * then asks its factory for a fresh config.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(appKey) && TextUtils.isEmpty(bannerKey) &&
                TextUtils.isEmpty(splashKey) && TextUtils.isEmpty(interstitialKey) &&
                TextUtils.isEmpty(nativeKey) && extras.size() == 0;
    }
}
