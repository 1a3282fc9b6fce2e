/*
 * Holds one currency's code, country code and symbol as plain bean fields, which FinanceHelper
 * fills by deserializing a JSON asset with Gson. The static helpers find a display name and a flag
 * drawable by building a resource name from the lowercased code, so "USD" looks up "c_usd" and
 * "flag_usd". A null or empty code returns null without any lookup.
 */
package com.lordavia.calculator.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lordavia.calculator.util.ResourceHelper;

import java.util.Locale;

public class Currency {
    public final static String USD = "USD";
    public final static String JPY = "JPY";
    public final static String EUR = "EUR";
    public final static String GBP = "GBP";
    public final static String CNY = "CNY";
    public final static String CNH = "CNH";//离岸人民币
    public final static String HKD = "HKD";
    public final static String TWD = "TWD";
    public final static String KRW = "KRW";
    public final static String IDR = "IDR";
    public final static String MOP = "MOP";

    public static final String getCurrencyName(Context context, String code){
        // Locale.ROOT keeps the lowercasing the same on every device locale, so a Turkish locale
        // cannot turn "I" into a dotless i and miss the resource.
        return TextUtils.isEmpty(code) ? null : ResourceHelper.getStringResource(context, "c_" + code.toLowerCase(Locale.ROOT));
    }

    public static final Drawable getFlag(Context context, String code){
        return TextUtils.isEmpty(code) ? null: ResourceHelper.getDrawableResource(context, "flag_" + code.toLowerCase(Locale.ROOT));
    }

    private String code;
    private String countryCode;
    private String symbol;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

}
