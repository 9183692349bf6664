/*
 * Stand-in for Google Maps' map options (com.google.android.gms.maps.GoogleMapOptions); see
 * SupportMapFragment for why. A plain holder of the options set.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptions {

    private int mapType;
    private CameraPosition camera;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
