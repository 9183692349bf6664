/*
 * Stand-in for a Google map (com.google.android.gms.maps.GoogleMap); see SupportMapFragment for
 * why. Nothing is drawn: the map keeps the markers added to it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    private final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** The markers added so far, oldest first. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
