/*
 * Banner returned when no provider serves one. Its render and bindTo do nothing, and since render
 * skips super, the inherited rendered flag stays false.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.lordavia.ad.base.BannerAd;

public class NoopBannerAd extends BannerAd {
    public NoopBannerAd(Activity activity, String unitId) {
        super(activity, unitId);
    }

    @Override
    public void render(ViewGroup container, int refreshSeconds) {
        // do nothing...
    }

    @Override
    public void bindTo(ViewGroup container, int refreshSeconds) {
        // do nothing...
    }
}
