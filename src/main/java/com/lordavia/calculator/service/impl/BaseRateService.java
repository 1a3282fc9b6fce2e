package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.content.Intent;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.BankDataSource;
import com.lordavia.calculator.util.DebugLog;

import java.io.IOException;
import java.util.List;

/**
 * Base of the rate services: rates are fetched, saved and announced with the rate_changed
 * broadcast; when a fetch gives nothing the stored rates are used.
 */
public abstract class BaseRateService implements BankDataSource {
    /**
     * Saved rates older than this are stale.
     */
    private static final long UPDATE_PERIOD = 30 * 60 * 1000;

    protected Context context;
    protected String platformName;

    public BaseRateService(Context context) {
        this.context = context;
    }

    public String getPlatformName() {
        return platformName;
    }

    public abstract List<BankRate> loadCachedRates();

    /**
     * Fetches, saves and caches the rates; gives null or an empty list when nothing was fetched.
     */
    public abstract List<BankRate> fetchRemoteRates();

    @Override
    public List<BankRate> getRates() {
        List<BankRate> rates = RateCache.get(getPlatformName());
        if (rates == null) {
            rates = fetchRemoteRates();
            if (rates != null && rates.size() > 0) {
                Intent intent = new Intent("com.lordavia.calculator.rate_changed");
                intent.putExtra("bank_name", getPlatformName());
                context.sendBroadcast(intent);
            } else {
                rates = loadCachedRates();
            }
        }
        if (rates != null) {
            // the rates keep the order their source gave them
            for (int i = 0; i < rates.size(); i++) {
                rates.get(i).setSortOrder(i);
            }
        }
        return rates;
    }

    @Override
    public long getUpdateTime() {
        for (Bank bank : RateDatabase.getInstance(context).getBanks()) {
            if (bank.getName().equals(getPlatformName())) {
                return bank.getLastUpdateTime();
            }
        }
        return 0;
    }

    @Override
    public boolean needsUpdate(long updateTime) {
        return updateTime == 0 || System.currentTimeMillis() - updateTime > UPDATE_PERIOD;
    }

    protected Bank findBank(String platform) {
        try {
            return FinanceHelper.getInstance(context).getBank(platform);
        } catch (IOException e) {
            DebugLog.logMessage(e.getMessage());
            return null;
        }
    }

    /**
     * The pages the platform's rates are read from, as listed in the "banks" asset.
     */
    protected List<String> getUrls(String platform) {
        Bank bank = findBank(platform);
        return bank == null ? null : bank.getUrls();
    }

    /**
     * A figure as the page quotes it, without quotes and surrounding blanks.
     */
    protected String parseValue(String value) {
        return value.replace("\"", "").trim();
    }

    /**
     * The comparison line under a rate, e.g. "1 USD = 31.2 TWD".
     */
    protected String convertRate(String to, String amount, String from, String value) {
        return amount + " " + to + " = " + value + " " + from;
    }
}
