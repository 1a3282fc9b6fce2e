/*
 * Single show() contract. InterstitialAd implements it and routes showIn to it.
 */
package com.lordavia.ad.base;

public interface Showable {

    void show();
}
