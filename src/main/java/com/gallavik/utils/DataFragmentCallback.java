package com.gallavik.utils;

/**
 * Callbacks used to handle the fragments states.
 */
public class DataFragmentCallback<T> {

    /**
     * All callbacks do nothing by default, so subclasses override only the ones they need.
     */
    public void onStart() {

    }

    public void onSuccess(T response) {

    }

    public void onFailure(Throwable t) {

    }
}
