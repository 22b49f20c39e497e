/*
 * Adds a fixed gap below every RecyclerView item and above the first one, so the first item is
 * also spaced from the top.
 */
package com.drabelia.android.ui.component;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacerItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacerItemDecoration(float space) {
        // The fraction is cut off, so 8.9 becomes 8.
        this.space = (int) space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;

        if (parent.getChildPosition(view) == 0)
            outRect.top = space;
    }
}
