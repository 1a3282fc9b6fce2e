/*
 * Factory that never supplies a provider, so initProviders registers none and every create call
 * yields a Noop ad.
 */
package com.lordavia.ad;

import com.lordavia.ad.base.AdProvider;

public class EmptyAdProviderFactory extends AdManager.AbstractAdProviderFactory {
    @Override
    public AdProvider getProvider(String platform) {
        return null;
    }
}
