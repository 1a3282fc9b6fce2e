/*
 * Adapter for the editable list of currencies the user converts between, shown in a RecyclerView
 * with swipe support from the advrecyclerview library. Each row shows the flag, the code, a cached
 * currency name and the current text value; the selected row gets a fading cursor, and a zero
 * price shows an error view instead of the value. Swiping left or right reports the row's position
 * through onItemRemoved once the slide animation ends, and this adapter does not change its own
 * list then. Other swipe results unpin a pinned row, and clicks and long clicks on a row go to one
 * action listener.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.lordavia.calculator.R;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.EditableCurrency;
import com.lordavia.calculator.provider.SwipeableData;
import com.lordavia.calculator.util.RecyclerViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditableCurrencyAdapter extends RecyclerView.Adapter<EditableCurrencyAdapter.EditableCurrencyViewHolder>
        implements SwipeableItemAdapter<EditableCurrencyAdapter.EditableCurrencyViewHolder> {
    private Context context;
    private EditableCurrencyActionListener listener;
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Backing list; setCurrencies copies into it and getCurrencies returns it live.
     */
    private List<EditableCurrency> currencies = new ArrayList<>();
    /**
     * Code-to-name cache filled lazily by getCurrencyName; clearNameCache empties it so the next
     * binds look names up again.
     */
    private Map<String, String> nameCache = new HashMap<>();

    private String selectedCode;
    /**
     * -1 means no row is selected; binding compares each position to this to show the cursor.
     */
    private int selectedPosition = -1;

    private Drawable locationIcon = null;
    /**
     * Read from a boolean resource, so the value can change with the resource configuration; false
     * allows left swipes only.
     */
    private boolean swipeLeftToRight = false;
    private Animation fadeAnimation = null;

    public EditableCurrencyAdapter(Context context) {
        this.context = context;

        // A single Animation instance shared by all rows; only the selected row runs it.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_out_reverse);

        this.swipeLeftToRight = this.context.getResources().getBoolean(R.bool.swipe_left_to_right);

        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchClick(v);
            }
        };

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is always consumed, even with no listener, so no click follows
                // it.
                if (listener != null) {
                    listener.onItemLongClick(v);
                }
                return true;
            }
        };

        // Ids come from getItemId, which uses each item's swipe data id.
        setHasStableIds(true);

        locationIcon = ContextCompat.getDrawable(this.context, R.drawable.location);
        // Bounds are set so setCompoundDrawables can draw the icon at its own size.
        locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
    }

    /**
     * A null code gives an empty name; otherwise the first lookup for a code is stored, so later
     * binds skip Currency.getCurrencyName. An empty name is cached as well.
     */
    private String getCurrencyName(String code) {
        String name;
        if (code == null) {
            name = "";
        } else {
            if (nameCache.containsKey(code)) {
                name = nameCache.get(code);
            } else {
                name = Currency.getCurrencyName(context, code);
                nameCache.put(code, name);
            }
        }
        return name;
    }

    private void dispatchClick(View v) {
        if (listener != null) {
            listener.onItemClick(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // One row layout, so every position has type 0.
        return 0;
    }

    @Override
    public int onGetSwipeReactionType(EditableCurrencyViewHolder holder, int position, int x, int y) {
        // A swipe can start only when the touch point lies inside the swipeable container.
        // Everywhere else, no swipe is allowed.
        if (RecyclerViewHelper.isPointInsideView(holder.getSwipeableContainerView(), x, y)) {
            // the allowed swipe direction follows the configured layout direction
            return swipeLeftToRight ? SwipeableItemConstants.REACTION_CAN_SWIPE_RIGHT : SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT;
        } else {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }
    }

    @Override
    public void onSetSwipeBackground(EditableCurrencyViewHolder holder, int position, int type) {

    }

    /**
     * Walks up from the view's parent, not the view itself, and returns the first FrameLayout
     * ancestor whose id is R.id.container, or null when the root is reached without one.
     */
    public View findContainerView(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof FrameLayout) {
                View v = (View) parent;
                if (v.getId() == R.id.container) {
                    return v;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public EditableCurrencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the swipe layout, whatever the view type.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_currency_edit_swipe, parent, false);
        return new EditableCurrencyViewHolder(v);
    }

    public EditableCurrency getCurrency(int position) {
        return currencies.get(position);
    }

    public List<EditableCurrency> getCurrencies() {
        return currencies;
    }

    @Override
    public void onBindViewHolder(EditableCurrencyViewHolder holder, int position) {
        // Listeners are set again on each bind since holders are recycled; the mask gets both
        // click and long click, the replace button only click, and both report the view, not the
        // position.
        holder.maskView.setOnClickListener(itemClickListener);
        holder.maskView.setOnLongClickListener(longClickListener);

        holder.replaceButton.setOnClickListener(itemClickListener);
        EditableCurrency c = currencies.get(position);
        Currency currency = c.getCurrency();
        if (currency != null) {
            holder.flagView.setImageDrawable(Currency.getFlag(context, currency.getCountryCode()));
        } else {
            holder.flagView.setImageDrawable(null);
        }

        // A missing currency leaves the flag, code and name empty; the code is upper-cased both
        // for display and for the selectedCode match.
        String code = currency == null ? "" : currency.getCode().toUpperCase();
        holder.currencyNameView.setText(code);

        // Exact match against selectedCode, so that code must be stored in upper case; the icon
        // sits to the right of the code text.
        Drawable iconDrawable = code.equals(selectedCode) ? locationIcon : null;
        holder.currencyNameView.setCompoundDrawables(null, null, iconDrawable, null);

        String name = (currency == null ? "" : getCurrencyName(code));
        // An empty name hides the name view with GONE, so it takes no space.
        if (TextUtils.isEmpty(name)) {
            holder.displayNameView.setVisibility(View.GONE);
        } else {
            holder.displayNameView.setVisibility(View.VISIBLE);
        }
        holder.displayNameView.setText(name);
        holder.resultView.setText(c.getTextValue());

        // A pinned row is drawn slid to -0.3 and any other row at rest; setting it on each bind
        // stops a recycled row from keeping another row's slide.
        float pinnedSwipeAmount = c.isPinned() ? -0.3F : 0.0F;
        holder.setSwipeItemHorizontalSlideAmount(pinnedSwipeAmount);

        // Only the row at getSelectedPosition shows the cursor; -1 matches no row.
        boolean isSelected = position == getSelectedPosition();
        holder.listItemView.setSelected(isSelected);
        holder.cursorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        if (isSelected) {
            holder.cursorView.startAnimation(fadeAnimation);
        } else {
            // Unselected rows stop the shared animation, hide the formula view, and align the
            // cursor's top and bottom with the result view.
            holder.cursorView.clearAnimation();
            holder.formulaView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.cursorView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.result);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.result);
            holder.cursorView.setLayoutParams(lp);
        }

        // A price of exactly 0.0 shows the error view and hides the value view; any other price
        // does the reverse.
        holder.errorView.setVisibility(c.getPrice() == 0.0 ? View.VISIBLE : View.GONE);
        holder.displayView.setVisibility(c.getPrice() == 0.0 ? View.GONE : View.VISIBLE);
    }

    public void setListener(EditableCurrencyActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedCode(String selectedCode) {
        this.selectedCode = selectedCode;
    }

    /**
     * Copies into the adapter's own list; no notify call is made here.
     */
    public void setCurrencies(List<EditableCurrency> currencies) {
        this.currencies.clear();
        this.currencies.addAll(currencies);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public SwipeResultAction onSwipeItem(EditableCurrencyViewHolder holder, int position, int result) {
        switch (result) {
            // item swiped away
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                // Either direction removes; the position is captured now and reported only when
                // the slide animation ends.
                return new RemoveItemAction(this, position);
            default:
                // Any result other than removal gives the pin toggle, or null when there is no
                // position.
                return (position == RecyclerView.NO_POSITION) ? null : new PinToggleAction(this, position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Stable ids for the rows, taken from each item's swipe data id; they must differ between
        // items for stable ids to hold.
        return getCurrency(position).getSwipeDataId();
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }

    public boolean isPriced(int position) {
        // True only for an in-range position whose price is above zero; e.g. position -1 or a
        // price of 0.0 gives false.
        return position >= 0 && position < getItemCount() && getCurrency(position).getPrice() > 0;
    }

    public void clearNameCache() {
        nameCache.clear();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Callbacks for the owner: a removal gets the swiped position, while clicks and long clicks
     * get the pressed view.
     */
    public interface EditableCurrencyActionListener {
        void onItemRemoved(int position);

        void onItemClick(View v);

        void onItemLongClick(View v);
    }

    /**
     * Result action for non-removing swipes: it only changes a pinned row, marking it unpinned and
     * rebinding it, and leaves an unpinned row as it is.
     */
    private static class PinToggleAction extends SwipeResultActionDefault {
        private EditableCurrencyAdapter adapter;
        private final int position;

        PinToggleAction(EditableCurrencyAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            SwipeableData data = adapter.getCurrency(position);
            if (data.isPinned()) {
                // Unpin stuff
                data.setPinned(false);
                // Rebinding makes onBindViewHolder slide the row back to 0.
                adapter.notifyItemChanged(position);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // The adapter reference is dropped once the swipe library has finished with the
            // action.
            adapter = null;
        }
    }

    // 删除
    private static class RemoveItemAction extends SwipeResultActionRemoveItem {
        private EditableCurrencyAdapter adapter;
        private final int position;

        /**
         * Removing swipe action: it carries the swiped position and hands it to the listener once
         * the row has slid out, dropping the adapter reference at cleanup.
         */
        RemoveItemAction(EditableCurrencyAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            // Only the base removal action runs; the adapter's list is not changed here.
            super.onPerformAction();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            // Called after the slide-out finishes, so the listener hears of the removal only once
            // the row is gone from view.
            if (adapter.listener != null) {
                adapter.listener.onItemRemoved(position);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }

    /**
     * Holder that looks up every row view once; the list item view is the part that slides, and
     * onGetSwipeReactionType tests touches against it.
     */
    public static final class EditableCurrencyViewHolder extends AbstractSwipeableItemViewHolder {
        View listItemView;
        View maskView;
        ImageView flagView;
        TextView currencyNameView;
        TextView displayNameView;
        TextView formulaView;
        TextView resultView;
        View errorView;
        View displayView;
        View replaceButton;
        View cursorView;

        public EditableCurrencyViewHolder(View itemView) {
            super(itemView);
            listItemView = itemView.findViewById(R.id.list_item);
            maskView = itemView.findViewById(R.id.mask);
            flagView = itemView.findViewById(R.id.flag);
            currencyNameView = itemView.findViewById(R.id.currency_name);
            displayNameView = itemView.findViewById(R.id.currency_display_name);
            formulaView = itemView.findViewById(R.id.formula);
            resultView = itemView.findViewById(R.id.result);
            errorView = itemView.findViewById(R.id.display_error);
            displayView = itemView.findViewById(R.id.display);
            replaceButton = itemView.findViewById(R.id.btn_replace);
            cursorView = itemView.findViewById(R.id.view_cursor);
        }

        @Override
        public View getSwipeableContainerView() {
            return listItemView;
        }
    }
}
