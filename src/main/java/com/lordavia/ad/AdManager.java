/*
 * Central ad facade, shared through a lazily created singleton, that both extends AdProvider and
 * routes create calls to a provider registered per platform name. initProviders must run first
 * with a factory set. It fills the provider map, picks the first listed platform as the default,
 * and loads or creates each platform's AdConfig. The create methods fall back to a Noop ad when
 * ads are disabled, no provider matches or the unit id is empty. They then stamp the ad with the
 * default config's app key and the shared settings. Interstitials are paced by a counter that
 * showInterstitialIfDue advances and showInterstitialIn resets.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.lordavia.ad.settings.AdSettings;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.BannerAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.NativeAd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 广告管理
 */
public class AdManager extends AdProvider {
    private static AdManager instance;

    /**
     * Returned by getConfig for any platform without its own entry. It starts as an empty
     * AdConfig.
     */
    private AdConfig defaultConfig = null;
    /**
     * Calls counted by shouldShowInterstitial since the last interstitial, reset to 0 by
     * showInterstitialIn.
     */
    private int showCount = 0;
    /**
     * True until the first interstitial is shown, so showInterstitialIfDue shows one on its first
     * call without waiting for the count.
     */
    private boolean firstAdPending = true;
    /**
     * Passed by showBannerIn to render as its refreshSeconds argument.
     */
    private int timeout = 15;
    private AdSettings settings;
    private AdProviderFactory providerFactory;

    public AdManager() {
        defaultConfig = new AdConfig();
    }

    //广告配置存储,根据对应的key来选择广告平台和广告位
    private Map<String, AdConfig> configs = new LinkedHashMap<>();
    //所有平台的广告信息
    private Map<String, AdProvider> providers = new LinkedHashMap<>();

    private AdLoadListener loadListener;
    /**
     * Gates selectProvider, banners and interval counting. It stays false until setEnabled(true).
     */
    private boolean enabled = false;
    private String defaultPlatform = "admob";
    /**
     * Number of shouldShowInterstitial calls per interstitial. A value of 0 or less turns off both
     * banners and interval interstitials.
     */
    private int intervalCount = 5;

    /**
     * Created on first call and kept in a static field, so every caller shares the same configs
     * and providers.
     */
    public static AdManager getInstance() {
        if(instance == null) {
            instance =  new AdManager();
        }
        return instance;
    }

    /**
     * Returns null when disabled or when the named platform is not registered. A null platform
     * means the default platform, which also yields null if that platform was never registered.
     */
    private AdProvider selectProvider(String platform) {
        AdProvider result = null;
        if (isEnabled()) {
            if ("gdt".equals(platform)) {
                platform = "gdt";
            }

            if((platform != null) && providers.containsKey(platform)) {
                result = providers.get(platform);
            } else if((platform == null) && (providers.size() > 0)) {
                result = providers.get(defaultPlatform);
            }
        }
        return result;
    }

    @Override
    public BannerAd createBanner(Activity activity, String unitId) {
        return createBannerFor(null, activity, unitId);
    }

    /**
     * 创建Banner广告，不给调用者创建的机会，需要调用者传入所有选项
     * @param platform 指定广告平台
     * @param activity 当前Activity
     * @return 返回对应平台的Banner广告
     */
    public BannerAd createBannerFor(String platform, Activity activity, String unitId) {
        AdProvider provider = selectProvider(platform);
        // Example: with ads disabled, selectProvider gives null and the caller gets a NoopBannerAd
        // whose render does nothing.
        BannerAd bannerAd = (provider != null) && !TextUtils.isEmpty(unitId) ? provider.createBanner(activity, unitId) : new NoopBannerAd(activity, unitId);
        bannerAd.setPlacement(getDefaultConfig().getAppKey());
        bannerAd.setSettings(settings);
        return bannerAd;
    }

    /**
     * 获取对应平台的配置
     * @param platform 平台
     * @return AdConfig 配置信息
     */
    public AdConfig getConfig(String platform) {
        if ("gdt".equals(platform)) {
            platform = "gdt";
        }
        // Unknown names get the shared empty defaultConfig rather than null, so callers use
        // isEmpty to detect a missing config.
        return configs.containsKey(platform) ? configs.get(platform) : defaultConfig;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setDefaultPlatform(String defaultPlatform) {
        // Names outside this list are ignored and the previous default stays. The argument must be
        // non-null.
        if (defaultPlatform.equals("admob") ||
                defaultPlatform.equals("facebook") ||
                defaultPlatform.equals("gdt") ||
                defaultPlatform.equals("gdt") ||
                defaultPlatform.equals("oppo") ||
                defaultPlatform.equals("xiaomi")) {
            this.defaultPlatform = defaultPlatform;
        }
    }

    public void showBanner(Activity activity) {
        showBannerIn(activity, null);
    }

    /**
     * bannerWrap may be null, as showBanner passes it. The banner key comes from the default
     * platform's config.
     */
    public void showBannerIn(Activity activity, RelativeLayout bannerWrap) {
        int count = getIntervalCount();
        // 如果数量大于0，说明开启了广告展示
        if((count > 0) && isEnabled()) {
            createBanner(activity, getDefaultConfig().getBannerKey()).render(bannerWrap, timeout);
        }
    }

    @Override
    @Deprecated
    public void init(Context context, String id) {
        // Deprecated path that loads each listed platform's provider class by name through
        // reflection and calls init with that platform's app key. Instances created here are only
        // initialised; selectProvider reads only the map filled by initProviders.
        String[] platforms = new String[]{"admob", "facebook", "xiaomi",
                "gdt", "gdt", "oppo"};
        for(String item: platforms) {
            AdConfig config = getConfig(item);
            if(config != null) {
                // 初始化,采用反射来加载对应平台
                try {
                    // Default class name, used for admob and any name without its own branch.
                    String providerClass = "com.lordavia.ad.admob.AdmobAds";
                    if ("oppo".equals(item)) {
                        providerClass = "com.lordavia.ad.oppo.OppoAds";
                    } else if ("xiaomi".equals(item)) {
                        providerClass = "com.lordavia.ad.xiaomi.XiaoMiAds";
                    } else if ("facebook".equals(item)) {
                        providerClass = "com.lordavia.ad.facebook.FacebookAds";
                    } else if ("gdt".equals(item)) {
                        providerClass = "com.lordavia.ad.qq.QQAds";
                    } else if ("gdt".equals(item)) {
                        providerClass = "com.lordavia.ad.qq.QQAds";
                    }
                    Class<?> clazz = Class.forName(providerClass);
                    // Class.newInstance needs a public no-argument constructor. A missing class or
                    // failed construction raises an exception that is logged below, and the loop
                    // moves on.
                    AdProvider adProvider = (AdProvider) clazz.newInstance();
                    adProvider.init(context, config.getAppKey());
                } catch (Exception ex) {
                    Log.e("LordaViaAds", String.valueOf(ex.getMessage()));
                }
            }
        }
    }

    public void setProviderFactory(AdProviderFactory providerFactory) {
        this.providerFactory = providerFactory;
    }

    public void setLoadListener(AdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void putConfig(String key, AdConfig config) {
        configs.put(key, config);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public InterstitialAd createInterstitial(Activity activity, String unitId) {
        return createInterstitialFor(null, activity, unitId);
    }

    public InterstitialAd createInterstitialFor(String platform, Activity activity, String unitId) {
        AdProvider provider = selectProvider(platform);
        // A provider returning null is also replaced by the Noop ad, so callers never receive null
        // here.
        InterstitialAd interstitial = (provider != null) && !TextUtils.isEmpty(unitId) ? provider.createInterstitial(activity, unitId) : null;
        if (interstitial == null) {
            interstitial = new NoopInterstitialAd(activity, unitId);
        }
        interstitial.setSlotName(getDefaultConfig().getAppKey());
        interstitial.setSettings(settings);
        return interstitial;
    }

    public AdConfig getDefaultConfig() {
        return getConfig(defaultPlatform);
    }

    public void showInterstitialIn(Activity activity, RelativeLayout wrap) {
        // 展示插屏,默认展示插屏
        showCount = 0;
        InterstitialAd interstitialAds = createInterstitial(activity, getDefaultConfig().getInterstitialKey());
        if (interstitialAds != null) {
            interstitialAds.showIn(wrap);
            // Cleared after the first show so later calls wait for the interval count.
            firstAdPending = false;
        }
    }

    public void initProviders(Context context, String providerString) {
        // Does nothing unless a factory was set with setProviderFactory. A non-null string always
        // clears the previous providers first.
        if ((providerFactory != null) && (providerString != null)) {
            providers.clear();

            // Entries are not trimmed, so "admob, facebook" registers " facebook" with a leading
            // space. An empty string splits to one empty name, which setDefaultPlatform ignores.
            String[] platforms = providerString.split(",");
            // 默认显示第一个
            if (platforms.length > 0) {
                String platform = platforms[0];
                // 针对新老QQ特殊处理
                if ("gdt".equals(platforms[0])) {
                    platform = "gdt";
                }
                // The first entry becomes the default only if setDefaultPlatform accepts it.
                setDefaultPlatform(platform);
            }
            for (String item : platforms) {
                try {
                    if ("gdt".equals(item)) {
                        item = "gdt";
                    }
                    // Names the factory does not know return null and are skipped. Any exception
                    // is logged, and the loop moves to the next name.
                    AdProvider adProvider = providerFactory.getProvider(item);
                    if (adProvider != null) {
                        AdConfig config = getConfig(item);
                        // getConfig returns the empty defaultConfig for unknown names, so any
                        // platform without a stored, non-empty config gets one from the factory,
                        // stored under its name.
                        if((config == null) || config.isEmpty()) {
                            config = providerFactory.createConfig(item);
                            putConfig(item, config);
                        }
                        adProvider.init(context, config.getAppKey());
                        providers.put(item, adProvider);
                    }
                } catch (Exception ex) {
                    Log.e("LordaViaAds", String.valueOf(ex.getMessage()));
                }
            }
        }
    }

    /**
     * 按间隔计数判断是否该展示插屏
     * @param activity 响应容器
     */
    public boolean shouldShowInterstitial(Activity activity) {
        // 获取间隔数
        int count = getIntervalCount();
        // 如果数量大于0，说明开启了广告展示
        if((count > 0) && isEnabled()) {
            // 更新显示数
            showCount++;
            if (showCount >= count) {
                return true;
            }
        }
        return false;
    }

    @Override
    public NativeAd createNative(Activity activity, String unitId) {
        return createNativeFor(null, activity, unitId);
    }

    public NativeAd createNativeFor(String platform, Activity activity, String unitId) {
        AdProvider provider = selectProvider(platform);
        NativeAd nativeAd = (provider != null) && !TextUtils.isEmpty(unitId) ?
                provider.createNative(activity, unitId) : null;
        if (nativeAd == null) {
            nativeAd = new NoopNativeAd(activity, unitId);
        }
        nativeAd.setSlotName(getDefaultConfig().getAppKey());
        nativeAd.setSettings(settings);
        return nativeAd;
    }

    public void showInterstitialIfDue(Activity activity, RelativeLayout wrap) {
        // 显示默认的平台广告
        if (firstAdPending || shouldShowInterstitial(activity)) {
            showInterstitialIn(activity, wrap);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIntervalCount() {
        return intervalCount;
    }

    public NativeAd createNativeAlternate(String platform, Activity activity, String unitId) {
        AdProvider provider = selectProvider(platform);
        // Uses the provider's alternate native factory, which AdProvider maps to createNative by
        // default.
        NativeAd nativeAd = (provider != null) && !TextUtils.isEmpty(unitId) ? provider.createNativeAlt(activity, unitId) : null;
        if (nativeAd == null) {
            nativeAd = new NoopNativeAd(activity, unitId);
        }
        nativeAd.setSlotName(getDefaultConfig().getAppKey());
        nativeAd.setSettings(settings);
        return nativeAd;
    }

    public int getTimeout() {
        return timeout;
    }

    public BannerAd createBannerAlternate(String platform, Activity activity, String unitId) {
        AdProvider provider = selectProvider(platform);
        // Uses the provider's alternate banner factory, which AdProvider maps to createBanner by
        // default.
        BannerAd bannerAd = (provider != null) && !TextUtils.isEmpty(unitId) ? provider.createBannerAlt(activity, unitId) : null;
        if (bannerAd == null) {
            bannerAd = new NoopBannerAd(activity, unitId);
        }
        bannerAd.setPlacement(getDefaultConfig().getAppKey());
        bannerAd.setSettings(settings);
        return bannerAd;
    }

    public interface AdLoadListener {

    }

    /**
     * Supplies providers and default configs to initProviders, keyed by platform name.
     */
    public interface AdProviderFactory {
        AdProvider getProvider(String platform);
        AdConfig createConfig(String platform);
    }

    /**
     * Base for factories. getProvider returns null, so initProviders registers nothing unless it
     * is overridden, and createConfig returns an empty AdConfig.
     */
    public abstract static class AbstractAdProviderFactory implements AdProviderFactory {
        @Override
        public AdProvider getProvider(String platform) {
            return null;
        }

        @Override
        public AdConfig createConfig(String platform) {
            return new AdConfig();
        }
    }

    public String getDefaultPlatform() {
        return defaultPlatform;
    }

}
