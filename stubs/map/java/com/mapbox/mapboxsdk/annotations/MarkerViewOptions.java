// Stand-in for com.mapbox.mapboxsdk.annotations.MarkerViewOptions of the Mapbox Android SDK (native
// renderer, cannot run here): fills in the one marker view that MapboxMap.addMarker adds, and
// getMarker hands back that same marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
    private final MarkerView marker = new MarkerView();

    public MarkerViewOptions position(LatLng position) {
        marker.setPosition(position);
        return this;
    }

    public MarkerViewOptions snippet(String snippet) {
        marker.snippet = snippet;
        return this;
    }

    public MarkerView getMarker() {
        return marker;
    }
}
