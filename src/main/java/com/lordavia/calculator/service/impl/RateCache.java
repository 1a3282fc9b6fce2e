package com.lordavia.calculator.service.impl;

import com.lordavia.calculator.dblib.BankRate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The last fetched rates of each platform, kept in memory for a minute so that the screens that
 * ask for them one after another share one fetch.
 */
public class RateCache {
    private static final long FRESH_MILLIS = 60 * 1000;
    private static final Map<String, List<BankRate>> rates = new HashMap<>();
    private static final Map<String, Long> savedTimes = new HashMap<>();

    public static synchronized void save(String platform, List<BankRate> platformRates) {
        rates.put(platform, new ArrayList<>(platformRates));
        savedTimes.put(platform, System.currentTimeMillis());
    }

    /**
     * The platform's rates while they are fresh, else null.
     */
    static synchronized List<BankRate> get(String platform) {
        Long savedTime = savedTimes.get(platform);
        if (savedTime == null || System.currentTimeMillis() - savedTime > FRESH_MILLIS) {
            return null;
        }
        return new ArrayList<>(rates.get(platform));
    }
}
