/*
 * Stand-in for Google Maps' support fragment (com.google.android.gms.maps.SupportMapFragment).
 * Maps are served only for AndroidX, whose fragment cannot be held by a support library Fragment,
 * and the map itself is drawn by an outside renderer. This fragment shows a plain view and hands
 * its callers a map that keeps its markers.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /** The options (map type, camera) only steer the drawing, which is not done here. */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /** As the real fragment does, calls back later on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
