/*
 * Stand-in for Google Maps' marker options (com.google.android.gms.maps.model.MarkerOptions); see
 * com.google.android.gms.maps.SupportMapFragment for why. A plain value holder.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
