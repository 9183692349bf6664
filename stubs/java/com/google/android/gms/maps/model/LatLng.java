/*
 * Stand-in for Google Maps' coordinates (com.google.android.gms.maps.model.LatLng); see
 * com.google.android.gms.maps.SupportMapFragment for why. A plain value holder.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
