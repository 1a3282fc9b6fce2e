/*
 * Base for every ad, holding shared settings, an optional cache list and an AdSlotIds. setAppId or
 * setUnitId creates the AdSlotIds on first use, and destroy empties the cache.
 */
package com.lordavia.ad.base;

import com.lordavia.ad.AdSlotIds;
import com.lordavia.ad.settings.AdSettings;

import java.util.List;

/**
 * 通用广告基类
 */
public abstract class AdBase {

    protected List<Object> cache;
    protected AdSlotIds ids;
    private AdSettings settings;

    public void setSettings(AdSettings settings) {
        this.settings = settings;
    }

    public void destroy() {
        // 清理掉外界引用
        clearCache();
    }

    public void setAppId(String appId) {
        // Created lazily, so an ad that never sets ids carries none.
        if(ids == null) {
            ids = new AdSlotIds();
        }
        ids.setAppId(appId);
    }

    public void clearCache() {
        if(cache != null) {
            cache.clear();
        }
    }

    public void setUnitId(String unitId) {
        if(ids == null) {
            ids = new AdSlotIds();
        }
        ids.setUnitId(unitId);
    }

}
