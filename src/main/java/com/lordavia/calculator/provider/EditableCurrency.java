/*
 * Pairs a Currency with a user-entered amount and the rate price used to convert it. Text from the
 * input is parsed into the numeric value, and getTextValue formats that number back for display.
 * Empty input falls back to a default amount of 100 and is flagged as hint text.
 */
package com.lordavia.calculator.provider;

import android.text.TextUtils;

import com.lordavia.calculator.util.FormatHelper;

public class EditableCurrency extends SwipeableData{

    private Currency mCurrency;
    private boolean isHintText;

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency mCurrency) {
        this.mCurrency = mCurrency;
    }

    private double mValue;
    /**
     * Stays 0 until FinanceHelper finds a rate for this currency and sets a buy or sell price.
     */
    private double mPrice = 0;

    public double getValue() {
        return mValue;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price){
        mPrice = price;
    }

    public void setValue(double value){
        mValue = value;
    }

    /**
     * Formats the stored number, not the text last passed in, so a hint entry displays the
     * formatted 100.
     */
    public String getTextValue() {
        return FormatHelper.formatDecimal(mValue);
    }

    public void setTextValue(String textValue) {
        if(TextUtils.isEmpty(textValue)){
            textValue = "";
        }
        isHintText = false;
        // Null and empty input both reach here, so each becomes the hint amount "100" with
        // isHintText set.
        if(TextUtils.isEmpty(textValue)){
            isHintText = true;
            textValue = Integer.toString(100);
        }

        try {
            // a leading Unicode minus sign marks a negative value
            if(textValue.startsWith("\u2212")){
                textValue = textValue.substring(1);
                setValue(-1 * Double.parseDouble(textValue));
            }else {
                setValue(Double.parseDouble(textValue));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isHintText(){
        return isHintText;
    }
}
