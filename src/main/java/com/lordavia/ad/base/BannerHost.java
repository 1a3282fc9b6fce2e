/*
 * Extends NativeAdHost with bindTo, which attaches a banner to a container with a refresh interval
 * in seconds.
 */
package com.lordavia.ad.base;

import android.view.ViewGroup;

public interface BannerHost extends NativeAdHost {
    void bindTo(ViewGroup wrap, int refreshSeconds);
}
