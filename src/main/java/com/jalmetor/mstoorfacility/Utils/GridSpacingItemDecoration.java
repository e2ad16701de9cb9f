/*
 * Gives grid RecyclerView items even spacing, and swaps the left and right offsets when the stored
 * language is "ar". Each item's column is its adapter position modulo spanCount. With includeEdge,
 * the outer edges get a full spacing and the first row gets a top gap. Without it, spacing appears
 * only between items.
 */
package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private Context context;

    public GridSpacingItemDecoration(Context context, int spanCount, int spacing, boolean includeEdge) {
        this.context = context;
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // The language is read again through a new AppConfigurations on every offset request.
        String lang = new AppConfigurations(context).getSelectedLanguage();
        // Left and right offsets are mirrored for the right-to-left Arabic layout
        if (includeEdge) {
            if (lang.equals("ar")) {
                // Example for LTR, spanCount 3 and spacing 30: columns 0, 1 and 2 get left 30, 20,
                // 10 and right 10, 20, 30. Every gap between neighbours adds up to 30.
                outRect.left = spacing * (column + 1) / spanCount;
            } else {
                outRect.left = spacing - column * spacing / spanCount;
            }
            if (lang.equals("ar")) {
                outRect.right = spacing - column * spacing / spanCount;
            } else {
                outRect.right = spacing * (column + 1) / spanCount;
            }
            // Only the first row gets a top offset, and every item gets a bottom offset, so each
            // space between rows is counted once.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            if (lang.equals("ar")) {
                outRect.left = spacing - spacing * (column + 1) / spanCount;
            } else {
                // Example for LTR, spanCount 3 and spacing 30: left is 0, 10, 20 and right is 20,
                // 10, 0. The outer edges stay flush and the inner gaps total 30.
                outRect.left = spacing * column / spanCount;
            }
            if (lang.equals("ar")) {
                outRect.right = spacing * column / spanCount;
            } else {
                outRect.right = spacing - spacing * (column + 1) / spanCount;
            }
            // Rows after the first get a top offset, so there is no space above the first row.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
