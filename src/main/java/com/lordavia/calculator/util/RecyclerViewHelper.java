/*
 * Holds list helpers: one adds the horizontal divider drawable to a RecyclerView, and one
 * hit-tests a point against a view's bounds with its translation included.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.lordavia.calculator.R;

public class RecyclerViewHelper {

    public static void addDividerDecoration(Context context, RecyclerView recyclerView) {
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.list_divider_h);
        SimpleListDividerDecorator dividerDecorator = new SimpleListDividerDecorator(divider, true);
        recyclerView.addItemDecoration(dividerDecorator);
    }

    public static boolean isPointInsideView(View view, int eventX, int eventY) {
        // Get view absolute position
        int translationX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        int translationY = (int) (ViewCompat.getTranslationY(view) + 0.5f);
        // getLeft and the other edges are relative to the parent, so eventX and eventY must be in
        // the parent's coordinates.
        int left = view.getLeft() + translationX;
        int right = view.getRight() + translationX;
        int top = view.getTop() + translationY;
        int bottom = view.getBottom() + translationY;

        // All four edges are inclusive, so a point exactly on the border counts as inside.
        return (eventX >= left && eventX <= right && eventY >= top && eventY <= bottom);
    }

}
