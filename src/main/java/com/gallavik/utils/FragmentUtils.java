/*
 * Finds a callback of the given type, preferring the parent fragment and falling back to the
 * hosting activity; returns null when neither matches, including when either is null.
 */
package com.gallavik.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {

    public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
        T cb = null;

        Object parent = frag.getParentFragment();
        if (callbackInterface.isInstance(parent)) {
            cb = callbackInterface.cast(parent);
        } else {
            FragmentActivity activity = frag.getActivity();
            if (callbackInterface.isInstance(activity)) {
                cb = callbackInterface.cast(activity);
            }
        }

        return cb;
    }
}
