package com.lordavia.calculator.dblib;

/**
 * One quote of a bank: how much of toCurrency one unit of fromCurrency buys or sells for. Type 1
 * is banknotes, 2 telegraphic transfer, 3 a Yahoo quote.
 */
public class BankRate {
    private String fromCurrency;
    private String toCurrency;
    private int type;
    private double rate;
    private double buyRate;
    private double sellRate;
    private String buyText;
    private String sellText;
    /**
     * The position in the source's list; rates are shown in that order.
     */
    private int sortOrder;

    public static BankRate create() {
        return new BankRate();
    }

    /**
     * The rate of a currency to itself.
     */
    public static BankRate createDefault() {
        BankRate rate = new BankRate();
        rate.setRate(1.0);
        rate.setBuyRate(1.0);
        rate.setSellRate(1.0);
        return rate;
    }

    public String getKey() {
        return fromCurrency + "/" + toCurrency + "/" + type;
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public void setFromCurrency(String fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public void setToCurrency(String toCurrency) {
        this.toCurrency = toCurrency;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getBuyRate() {
        return buyRate;
    }

    public void setBuyRate(double buyRate) {
        this.buyRate = buyRate;
    }

    public double getSellRate() {
        return sellRate;
    }

    public void setSellRate(double sellRate) {
        this.sellRate = sellRate;
    }

    public String getBuyText() {
        return buyText;
    }

    public void setBuyText(String buyText) {
        this.buyText = buyText;
    }

    public String getSellText() {
        return sellText;
    }

    public void setSellText(String sellText) {
        this.sellText = sellText;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
