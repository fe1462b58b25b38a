/*
 * Configures RecyclerViews: each setup method builds a layout manager (vertical list, horizontal
 * list or grid), attaches a DefaultItemAnimator and installs the manager, while setItemDecoration
 * adds a SpaceItemDecoration with fixed pixel insets. The methods share no state, so they can be
 * called in any order; the two list variants return their manager for further tuning.
 */
package com.ixrivex.space.util;

import android.content.Context;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyManager {

    public  void setItemDecoration(RecyclerView recyclerView,int top_px,
                         int bottom_px,int left_px,int right_px){

        // Each call adds another decoration, and RecyclerView sums the offsets of all of them, so
        // calling this twice doubles the spacing.
        recyclerView.addItemDecoration(new SpaceItemDecoration(top_px,bottom_px,left_px,right_px));
    }

    public LinearLayoutManager setBaseVertical(Context context, RecyclerView recyclerView){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }
    public LinearLayoutManager setHorizontalBase(Context context,RecyclerView recyclerView){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }
    public void setGridBase(Context context,RecyclerView recyclerView,int gridspancount){

        // A span count below 1 makes GridLayoutManager throw; the manager is not returned.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, gridspancount);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

    }
}
