/*
 * Holds the app id and unit id that AdBase sets on demand.
 */
package com.lordavia.ad;

public class AdSlotIds {
    private String appId;
    private String unitId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
