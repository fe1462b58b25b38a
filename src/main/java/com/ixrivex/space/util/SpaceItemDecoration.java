/*
 * Gives every RecyclerView child the same fixed pixel insets on all four sides.
 */
package com.ixrivex.space.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration


{
    int space_top,space_bottom,space_left,space_right;

    /**
     *传入间距
     */
public  SpaceItemDecoration(int top_px,int bottom_px, int left_px, int right_px){

    space_top=top_px;
    space_bottom=bottom_px;
    space_left=left_px;
    space_right=right_px;
}
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
            // These replace whatever super set, so adjacent items are separated by bottom plus
            // top.
            outRect.top=space_top;
            outRect.bottom=space_bottom;
        outRect.left=space_left;
        outRect.right=space_right;

    }
}
