/*
 * Shows a list of currency rates mixed with native ad rows in a RecyclerView, with type 0 for rate
 * rows and type 1 for ads. Each rate row shows the flag, the code and currency name, a like icon
 * marking whether the code is in a selected set, and the buy or sell rate times the entered amount
 * with the currency symbol, plus the matching note. Like icon presses go to the shared view click
 * listener.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.NativeAdItem;
import com.lordavia.calculator.provider.SearchableBankRate;
import com.lordavia.calculator.util.FormatHelper;

import java.util.HashSet;
import java.util.Set;

public class RateListAdapter extends AdCapableAdapter {
    private Context context;
    /**
     * Codes the user has marked; the like icon is drawn selected for each code in the set,
     * compared as given and not upper-cased.
     */
    private Set<String> selectedCodes = new HashSet<>();
    /**
     * true shows buy rates and buy notes, false sell rates and sell notes.
     */
    private boolean buyMode = true;
    private String selectedCode;

    private Drawable locationIcon = null;
    private View.OnClickListener clickListener = null;
    /**
     * Multiplier applied to each shown rate; starts at 1.
     */
    private int amount = 1;

    public RateListAdapter(Context context) {
        this.context = context;
        // The shared listener reads viewClickListener at click time, so a listener set later still
        // receives clicks.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onViewClick(v);
                }
            }
        };

        locationIcon = ContextCompat.getDrawable(this.context, R.drawable.location);
        // Bounds are set so setCompoundDrawables can draw the icon at its own size.
        locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
    }

    @Override
    public int getViewType(int position) {
        NativeAdItem item = getItem(position);
        // Null or ad items get type 1; only real rate items get 0.
        if (item != null && !item.isAd()) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the nearest RelativeLayout ancestor, starting from the view's parent, or null.
     */
    public View findRelativeLayout(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof RelativeLayout) {
                return (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public BaseViewHolder createItemViewHolder(View v, int viewType) {
        if (viewType == 1) {
            return new AdViewHolder(v);
        }
        return new RateViewHolder(v);
    }

    @Override
    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        SearchableBankRate rate = getItem(position);
        // Ad rows are left unbound when no banner ad has been set.
        if (getViewType(position) == 1) {
            if (getBannerAd() != null) {
                getBannerAd().bindTo((ViewGroup) viewHolder.itemView, position);
            }
        } else {
            RateViewHolder holder = (RateViewHolder) viewHolder;
            Currency currency = rate.getCurrency();
            holder.flagView.setImageDrawable(Currency.getFlag(context, currency.getCountryCode()));
            String code = currency.getCode().toUpperCase();
            holder.currencyNameView.setText(code);
            holder.countryNameView.setText(Currency.getCurrencyName(context, code));

            Drawable iconDrawable = code.equals(selectedCode) ? locationIcon : null;
            holder.countryNameView.setCompoundDrawables(iconDrawable, null, null, null);

            // The raw code is checked against the selected set, while the display and the
            // selectedCode match use the upper-cased form.
            holder.likeIcon.setSelected(isCodeSelected(currency.getCode()));
            holder.likeIcon.setOnClickListener(clickListener);

            // Bank Rate info.
            BankRate bankRate = rate.getBankRate();
            // The chosen rate times amount, e.g. buy rate 6.5 and amount 10 give 65, which
            // FormatHelper then formats.
            String formattedValue = FormatHelper.formatNumber((buyMode ? bankRate.getBuyRate() : bankRate.getSellRate()) * amount);
            holder.symbolView.setText(String.format("%1$s %2$s", formattedValue, currency.getSymbol()));
            String note = buyMode ? bankRate.getBuyText() : bankRate.getSellText();
            // A null or empty note hides the rate view so it takes no space.
            holder.rateView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
            holder.rateView.setText(note);
        }
    }

    public void setCodeSelected(String code, boolean selected) {
        if (selected) {
            selectedCodes.add(code);
        } else {
            selectedCodes.remove(code);
        }
    }

    public void setSelectedCodes(Set<String> codes) {
        // Keeps the caller's set itself, so later setCodeSelected calls change that same set.
        selectedCodes = codes;
    }

    public void setBuyMode(boolean buyMode) {
        this.buyMode = buyMode;
    }

    public boolean isCodeSelected(String code) {
        return selectedCodes.contains(code);
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{R.layout.item_bank_rate, R.layout.item_native_ad};
    }

    public Set<String> getSelectedCodes() {
        // Returns the live set, not a copy.
        return selectedCodes;
    }

    public void setAmount(int amount) {
        // Negative amounts fall back to 1; zero is kept and shows zero values.
        this.amount = amount >= 0 ? amount : 1;
    }

    public void setSelectedCode(String selectedCode) {
        this.selectedCode = selectedCode;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Views are looked up once per holder; the field initializers run after super(itemView), so
     * findView sees the inflated row.
     */
    private final class RateViewHolder extends BaseViewHolder {
        ImageView flagView = findView(R.id.flag);
        TextView currencyNameView = findView(R.id.currency_name);
        TextView countryNameView = findView(R.id.country_name);
        TextView symbolView = findView(R.id.symbol);
        ImageView likeIcon = findView(R.id.list_item_like);
        TextView rateView = findView(R.id.comparison_rate);

        RateViewHolder(View itemView) {
            super(itemView);
        }
    }
}
