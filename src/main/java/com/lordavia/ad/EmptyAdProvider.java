package com.lordavia.ad;

import com.lordavia.ad.base.AdProvider;

/**
 * Factory that supplies no providers, so every ad falls back to a no-op one.
 */
public class EmptyAdProvider extends AdManager.AbstractAdProvider {
    @Override
    public AdProvider getProvider(String platform) {
        return null;
    }
}
