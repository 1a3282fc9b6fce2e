/*
 * Generic RecyclerView adapter base that keeps an untyped item list and turns the RecyclerView
 * callbacks into abstract hooks. onCreateViewHolder inflates the layout chosen by view type from
 * getLayoutIds and asks createItemViewHolder for a holder; onBindViewHolder calls bindViewHolder
 * and then wires the item click and long-click listeners onto the row. Subclasses supply view
 * types, layouts and binding, and the item list is shared with them and returned as-is by
 * getItems.
 */
package com.lordavia.calculator.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    protected ArrayList items = new ArrayList();
    protected BaseViewHolder.ItemClickListener itemClickListener;
    protected BaseViewHolder.ItemLongClickListener itemLongClickListener;
    protected ViewClickListener viewClickListener;

    public abstract int getViewType(int position);

    public abstract BaseViewHolder createItemViewHolder(View v, int viewType);

    /**
     * Returns null when the view type is negative or getLayoutIds is null or empty; with two or
     * more layouts the view type is an index into the array, e.g. layouts {A, B} with type 1
     * inflate B, so types must stay in range.
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        BaseViewHolder holder = null;
        if (viewType >= 0 && getLayoutIds() != null) {
            int[] layoutIds = getLayoutIds();
            if (layoutIds.length >= 1) {
                // a single layout serves every view type
                int layoutResId = layoutIds.length == 1 ? layoutIds[0] : layoutIds[viewType];
                // Inflated with attachToRoot false: RecyclerView attaches the view itself, while
                // the parent still supplies the layout params.
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
                holder = createItemViewHolder(view, viewType);
            }
        }
        return holder;
    }

    /**
     * Inserts into the list only; the RecyclerView learns of it only through a separate notify
     * call.
     */
    public void addItem(int position, Object item) {
        items.add(position, item);
    }

    public void setViewClickListener(ViewClickListener listener) {
        viewClickListener = listener;
    }

    public void setItemClickListener(BaseViewHolder.ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(BaseViewHolder.ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public abstract void bindViewHolder(BaseViewHolder viewHolder, int position);

    public void addAllItems(Collection collection) {
        items.addAll(collection);
    }

    /**
     * Clears first, so a null list leaves the adapter empty; the given list's elements are copied
     * in and the list itself is not kept.
     */
    public void replaceItems(List items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public abstract int[] getLayoutIds();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    /**
     * Binding, then click and long-click wiring, run in one try block, so an exception from any
     * step is printed and the row stays partly bound instead of ending the app. Listeners are
     * rebound on every bind because holders are recycled with new positions.
     */
    public void bindSafely(BaseViewHolder viewHolder, int position) {
        try {
            bindViewHolder(viewHolder, position);
            viewHolder.bindClickListener(itemClickListener, position);
            viewHolder.bindLongClickListener(itemLongClickListener, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getItem(int position) {
        return (T) items.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSafely((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Returns the live list, not a copy; changes made through it change what the adapter shows.
     */
    public List getItems() {
        return items;
    }

    public interface ViewClickListener {
        void onViewClick(View v);
    }
}
