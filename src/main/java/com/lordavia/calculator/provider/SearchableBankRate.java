package com.lordavia.calculator.provider;

import com.lordavia.calculator.dblib.BankRate;

import java.util.Locale;

/**
 * A rate row of the rate list, with the currency and the names it is searched by.
 */
public class SearchableBankRate extends NativeAdItem {
    private BankRate bankRate;
    private Currency currency;
    private String currencyName;

    public BankRate getBankRate() {
        return bankRate;
    }

    public void setBankRate(BankRate bankRate) {
        this.bankRate = bankRate;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * The display name of the currency's country, in the default locale.
     */
    public String getCountryName() {
        return new Locale("", currency.getCountryCode()).getDisplayCountry();
    }
}
