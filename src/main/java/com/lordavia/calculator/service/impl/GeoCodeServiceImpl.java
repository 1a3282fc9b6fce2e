package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The device's country: from the mobile network, else from the default locale. It is stored, and
 * a change is announced with the country_code_changed broadcast.
 */
public class GeoCodeServiceImpl {
    private static final String PREFERENCES = "geo_code";
    private static final String KEY_COUNTRY_CODE = "country_code";

    private final Context context;

    public GeoCodeServiceImpl(Context context) {
        this.context = context;
    }

    public String getGeoCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        countryCode = countryCode.toUpperCase(Locale.ENGLISH);
        if (!countryCode.equals(getLocalCountryCode())) {
            getPreferences().edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
            context.sendBroadcast(new Intent("com.lordavia.calculator.country_code_changed"));
        }
        return countryCode;
    }

    /**
     * The stored country code, or null before the first detection.
     */
    public String getLocalCountryCode() {
        return getPreferences().getString(KEY_COUNTRY_CODE, null);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
