/*
 * Adapter for a drop-down currency picker, used for both the closed view and the open list. Each
 * row shows the flag, the upper-case code, the currency name, a location icon on the selected
 * code, and the entered amount with the currency symbol. setRates copies rates into the adapter's
 * own list, and getView reads them by position through getRate, which checks the range.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.SearchableBankRate;

import java.util.ArrayList;
import java.util.List;

public class CurrencyPickerAdapter extends BaseAdapter {
    private Context context;
    private List<SearchableBankRate> rates;
    private String selectedCode;

    private LayoutInflater inflater;
    private Drawable locationIcon = null;
    /**
     * Multiplier shown in each row; starts at 1.
     */
    private int amount = 1;

    public CurrencyPickerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        locationIcon = ContextCompat.getDrawable(this.context, R.drawable.location);
        // setCompoundDrawables draws only drawables with bounds set; intrinsic size keeps the icon
        // unscaled.
        locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
    }

    public SearchableBankRate getRate(int position) {
        // Returns null for no list, an empty list, or a position outside 0..size-1; e.g. with size
        // 3 only 0, 1 and 2 are accepted.
        if (rates == null || rates.size() == 0 ||
                position < 0 || position > rates.size() - 1) {
            return null;
        }
        return rates.get(position);
    }

    public void setSelectedCode(String selectedCode) {
        this.selectedCode = selectedCode;
    }

    public void setRates(List<SearchableBankRate> rates) {
        // The list is created on first use and then reused, so the caller's list is copied rather
        // than kept.
        if (this.rates == null) {
            this.rates = new ArrayList<>();
        }
        this.rates.clear();
        this.rates.addAll(rates);
    }

    public void setAmount(int amount) {
        // Negative amounts fall back to 1; zero is kept, so rows then show 0.0.
        this.amount = amount >= 0 ? amount : 1;
    }

    @Override
    public int getCount() {
        return rates == null ? 0 : rates.size();
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return getRate(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // convertView is reused when given, so every view below is set on each call to
            // overwrite the recycled row's old values.
            view = inflater.inflate(R.layout.item_bank_rate, parent, false);
        }

        SearchableBankRate rate = getRate(position);
        Currency currency = rate.getCurrency();

        ImageView flagView = view.findViewById(R.id.flag);
        flagView.setImageDrawable(Currency.getFlag(context, currency.getCountryCode()));
        String code = currency.getCode().toUpperCase();
        TextView currencyNameView = view.findViewById(R.id.currency_name);
        currencyNameView.setText(code);

        TextView countryNameView = view.findViewById(R.id.country_name);
        countryNameView.setText(Currency.getCurrencyName(context, code));

        // Codes are compared after upper-casing, so selectedCode matches only if it is stored in
        // upper case.
        Drawable iconDrawable = code.equals(selectedCode) ? locationIcon : null;
        countryNameView.setCompoundDrawables(iconDrawable, null, null, null);

        // The like icon from the shared rate row layout is hidden in the picker.
        view.findViewById(R.id.list_item_like).setVisibility(View.INVISIBLE);

        TextView valueView = view.findViewById(R.id.symbol);

        // The value shown is the amount alone as a double, e.g. amount 5 prints "5.0" followed by
        // the symbol.
        double value = 1.0F * amount;
        valueView.setText(String.format("%1$s %2$s", value, currency.getSymbol()));

        return view;
    }
}
