/*
 * Stand-in for Google Maps' camera position (com.google.android.gms.maps.model.CameraPosition);
 * see com.google.android.gms.maps.SupportMapFragment for why. A plain value holder.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
