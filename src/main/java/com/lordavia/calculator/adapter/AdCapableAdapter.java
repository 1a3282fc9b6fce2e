/*
 * Recycler adapter base that holds one optional banner ad for subclasses to bind into ad rows;
 * null until set.
 */
package com.lordavia.calculator.adapter;

import com.lordavia.ad.base.BannerAd;

public abstract class AdCapableAdapter extends BaseRecyclerAdapter {
    private BannerAd bannerAd;

    public void setBannerAd(BannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    protected BannerAd getBannerAd() {
        return bannerAd;
    }
}
