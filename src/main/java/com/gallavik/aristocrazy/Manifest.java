/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.gallavik.aristocrazy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gallavik.aristocrazy.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.gallavik.aristocrazy.permission.MAPS_RECEIVE";
    }
}
