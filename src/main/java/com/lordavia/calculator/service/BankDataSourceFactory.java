package com.lordavia.calculator.service;

import android.content.Context;

import com.lordavia.calculator.service.impl.MegaRateService;
import com.lordavia.calculator.service.impl.YahooRateService;

public class BankDataSourceFactory {

    /**
     * The source for a bank name, or null for a bank without one.
     */
    public static BankDataSource create(Context context, String bankName) {
        if ("YAHOO".equals(bankName)) {
            return new YahooRateService(context);
        } else if ("MEGA".equals(bankName)) {
            return new MegaRateService(context);
        }
        return null;
    }
}
