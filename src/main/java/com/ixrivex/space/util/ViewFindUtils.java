/*
 * Finds child views by id; hold caches them in a SparseArray kept as the parent's tag, find
 * searches every time.
 */
package com.ixrivex.space.util;

import android.util.SparseArray;
import android.view.View;

public class ViewFindUtils {
   public static <T extends View> T hold(View view, int id) {
        // The cast fails if the tag holds another kind of object.
        SparseArray<View> viewHolder = (SparseArray) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
