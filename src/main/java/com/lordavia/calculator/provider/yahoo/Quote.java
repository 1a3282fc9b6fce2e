package com.lordavia.calculator.provider.yahoo;

/**
 * One currency quote, e.g. name "USD/JPY" with the price of one USD in JPY.
 */
public class Quote {
    private String name;
    private double price;
    private String symbol;
    private long ts;
    private String utctime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setUtctime(String utctime) {
        this.utctime = utctime;
    }
}
