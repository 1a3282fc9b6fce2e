/*
 * Shows a list of banks mixed with native ad rows in a RecyclerView. getViewType sorts each item
 * into a bank row (0) or an ad row (1), createItemViewHolder picks the matching holder, and
 * bindViewHolder either fills the bank fields or hands the row to the banner ad. Presses on a
 * row's calculate button go to the shared view click listener, and one selected position is
 * highlighted.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.provider.NativeAdItem;
import com.lordavia.calculator.util.FormatHelper;

public class BankListAdapter extends AdCapableAdapter {
    private Context context;
    /**
     * -1 means no row is selected; bindViewHolder marks a row selected only when its position
     * equals this.
     */
    private int selectedPosition = -1;

    private View.OnClickListener clickListener;

    public BankListAdapter(Context context) {
        this.context = context;
        // One listener is shared by every bank row's calculate button; it reads viewClickListener
        // at click time, so a listener set later still receives clicks.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onViewClick(v);
                }
            }
        };
    }

    @Override
    public int getViewType(int position) {
        NativeAdItem item = getItem(position);
        // A null item or one that reports isAd gets the ad type 1; only real non-ad items get 0.
        if (item != null && !item.isAd()) {
            return 0;
        }
        return 1;
    }

    @Override
    public BaseViewHolder createItemViewHolder(View v, int viewType) {
        // Type 1 matches index 1 of getLayoutIds, the native ad layout, which inflateViewHolder
        // picks by view type.
        if (viewType == 1) {
            return new AdViewHolder(v);
        }
        return new BankViewHolder(v);
    }

    @Override
    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        Bank bank = getItem(position);
        // Ad rows are filled by the banner ad, bound into the row's root view together with its
        // position.
        if (getViewType(position) == 1 && getBannerAd() != null) {
            getBannerAd().bindTo((ViewGroup) viewHolder.itemView, position);
        } else {
            BankViewHolder holder = (BankViewHolder) viewHolder;
            holder.nameView.setText(bank.getName());
            holder.titleView.setText(bank.getTitle());
            holder.subTitleView.setText(bank.getLocalDisplayTitle());
            // A zero update time means none is known, so the label is hidden but keeps its layout
            // space (INVISIBLE, not GONE); its text is still set below.
            holder.updateTimeView.setVisibility(bank.getLastUpdateTime() == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.updateTimeView.setText(context.getString(R.string.last_update_at, FormatHelper.formatDateTime(bank.getLastUpdateTime())));
            holder.calculateButton.setOnClickListener(clickListener);
            // Recycled holders may carry an old selected state, so it is set both ways on every
            // bind.
            holder.itemView.setSelected(selectedPosition == position);
        }
    }

    @Override
    public int[] getLayoutIds() {
        // Index 0 is the bank row layout and index 1 the ad layout, matching view types 0 and 1.
        return new int[]{R.layout.item_bank, R.layout.item_native_ad};
    }

    /**
     * Only stores the position; no notify call is made, so a row's look changes on its next bind.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    private final class BankViewHolder extends BaseViewHolder {
        TextView nameView = findView(R.id.name);
        TextView titleView = findView(R.id.title);
        TextView subTitleView = findView(R.id.subTitle);
        TextView updateTimeView = findView(R.id.updateTime);
        View calculateButton = findView(R.id.btn_calculate);

        public BankViewHolder(View itemView) {
            super(itemView);
        }
    }
}
