/*
 * RecyclerView holder base with a typed view lookup and helpers that put item click and long-click
 * listeners on the whole row, each closing over the position it was bound with. Passing a null
 * listener removes the old one, so recycled rows keep no handler from an earlier bind.
 */
package com.lordavia.calculator.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The result type is inferred from the assignment, so callers need no cast; null if the id is
     * not in the row.
     */
    protected <V extends View> V findView(int resId) {
        return itemView.findViewById(resId);
    }

    public void bindClickListener(final BaseViewHolder.ItemClickListener l, final int position) {
        if (l == null) {
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time, which holds only until the row
                    // is bound again.
                    l.onItemClick(v, position);
                }
            });
        }
    }

    public void bindLongClickListener(final BaseViewHolder.ItemLongClickListener l, final int position) {
        if (l == null) {
            itemView.setOnLongClickListener(null);
        } else {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener's return value decides whether the long press is consumed.
                    return l.onItemLongClick(v, position);
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(View clickedView, int itemViewPosition);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View clickedView, int itemViewPosition);
    }
}
