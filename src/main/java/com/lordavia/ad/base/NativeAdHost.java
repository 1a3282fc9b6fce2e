/*
 * Marker interface for ads shown in a host view. Its nested listener type is what BannerAd stores.
 */
package com.lordavia.ad.base;

public interface NativeAdHost {

    interface NativeAdListener {

    }
}
