/*
 * Holder for ad rows; the field initializer runs after super(itemView), so findView already sees
 * the inflated view.
 */
package com.lordavia.calculator.adapter;

import android.view.View;
import android.widget.LinearLayout;

import com.lordavia.calculator.R;

public class AdViewHolder extends BaseViewHolder {
    LinearLayout adContainer = findView(R.id.ad_container);

    public AdViewHolder(View itemView) {
        super(itemView);
    }
}
