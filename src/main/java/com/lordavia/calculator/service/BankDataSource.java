package com.lordavia.calculator.service;

import com.lordavia.calculator.dblib.BankRate;

import java.util.List;

/**
 * One bank's rates.
 */
public interface BankDataSource {
    /**
     * The latest rates: fetched, or the stored ones when the fetch gives nothing.
     */
    List<BankRate> getRates();

    /**
     * When the rates were last saved, or 0 if never.
     */
    long getUpdateTime();

    /**
     * Whether rates saved at this time are too old to use.
     */
    boolean needsUpdate(long updateTime);
}
