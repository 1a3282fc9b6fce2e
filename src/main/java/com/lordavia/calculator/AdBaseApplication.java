package com.lordavia.calculator;

import com.lordavia.ad.EmptyAdProviderFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.core.config.UserStatus;

public abstract class AdBaseApplication extends com.lordavia.core.AdBaseApplication {
    /**
     * Picks the default ad platform from the user's channel, then loads the ad config and starts
     * the providers. If no channel matches, the default platform is left as it was.
     */
    private void initAds() {
        if (UserStatus.getInstance().isAdmobChannel()) {
            AdManager.getInstance().setDefaultPlatform("admob");
        } else if (UserStatus.getInstance().isGdtChannel()) {
            AdManager.getInstance().setDefaultPlatform("gdt");
        } else if (UserStatus.getInstance().isOppoChannel()) {
            AdManager.getInstance().setDefaultPlatform("oppo");
        } else if (UserStatus.getInstance().isXiaomiChannel()) {
            AdManager.getInstance().setDefaultPlatform("xiaomi");
        }
        AdManager adManager = AdManager.getInstance();
        adManager.getConfig(UserStatus.getInstance().getAdConfigKey());
        adManager.setTimeout(15);
        adManager.initProviders(getApplicationContext(), "");
    }

    /**
     * 初始化广告
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // UserStatus must be initialised before initAds, which reads the channel flags and
        // the ad config key from it.
        UserStatus.init("google_play_pro", "");
        // The provider factory is set before initProviders runs inside initAds.
        AdManager.getInstance().setProviderFactory(new EmptyAdProviderFactory());
        initAds();
    }
}
