/*
 * Collects, by recursive descent, every view below a root whose tag equals a given value.
 */
package com.gallavik.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {

    /**
     * Every descendant of root whose tag equals the given tag, in depth-first order.
     */
    public static List<View> findViewsByTag(ViewGroup root, Object tag) {
        List<View> result = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // tag must be non-null because equals is called on it; root itself is never tested,
            // and a match is added before its own descendants.
            if (tag.equals(child.getTag()))
                result.add(child);
            if (child instanceof ViewGroup)
                result.addAll(findViewsByTag((ViewGroup) child, tag));
        }
        return result;
    }
}
