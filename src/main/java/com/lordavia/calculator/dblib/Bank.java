/*
 * Holds one rate source's name, titles, last update time, quote currency codes and page URLs, and
 * can travel in a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together. getYahooBank builds a source named
 * YAHOO that quotes only in USD and has no URLs.
 */
package com.lordavia.calculator.dblib;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordavia.calculator.provider.NativeAdItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rate source as listed in the "banks" asset: the codes its rates are quoted in and the pages
 * its rates are read from.
 */
public class Bank extends NativeAdItem implements Parcelable {
    private String name;
    private String title;
    private String localDisplayTitle;
    private long lastUpdateTime;
    /**
     * Both lists start empty rather than null, because readStringList fills an existing list.
     */
    private List<String> unitCodes = new ArrayList<>();
    private List<String> urls = new ArrayList<>();

    public Bank() {
    }

    protected Bank(Parcel in) {
        name = in.readString();
        title = in.readString();
        localDisplayTitle = in.readString();
        lastUpdateTime = in.readLong();
        in.readStringList(unitCodes);
        in.readStringList(urls);
    }

    public static Bank getYahooBank() {
        Bank bank = new Bank();
        bank.setName("YAHOO");
        // Copied into an ArrayList because the singleton list cannot be changed, so callers may
        // edit the codes.
        bank.unitCodes = new ArrayList<>(Collections.singletonList("USD"));
        return bank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocalDisplayTitle() {
        return localDisplayTitle;
    }

    public void setLocalDisplayTitle(String localDisplayTitle) {
        this.localDisplayTitle = localDisplayTitle;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public List<String> getUnitCodes() {
        return unitCodes;
    }

    public String getUnitCode() {
        // Returns the first code; throws IndexOutOfBoundsException when the list is empty, as it
        // is for banks built by RateDatabase.getBanks.
        return unitCodes.get(0);
    }

    public List<String> getUrls() {
        return urls;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(localDisplayTitle);
        dest.writeLong(lastUpdateTime);
        dest.writeStringList(unitCodes);
        dest.writeStringList(urls);
    }

    public static final Creator<Bank> CREATOR = new Creator<Bank>() {
        @Override
        public Bank createFromParcel(Parcel in) {
            return new Bank(in);
        }

        @Override
        public Bank[] newArray(int size) {
            return new Bank[size];
        }
    };
}
