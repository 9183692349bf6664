/*
 * Supplies a screen name; an empty one skips the analytics screen view.
 */
package com.gallavik.aristocrazy.base;

public interface TrackedView {

    String getViewName();

}
