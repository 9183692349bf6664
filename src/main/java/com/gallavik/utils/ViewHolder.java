package com.gallavik.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    /**
     * Finds a child of a list row once and keeps it in the row's tag for later binds.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> holder = (SparseArray<View>) view.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            view.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = view.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
