// Stand-in for com.mapbox.mapboxsdk.annotations.MarkerOptions of the Mapbox Android SDK (native
// renderer, cannot run here): fills in the one marker that MapboxMap.addMarker adds.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    private final Marker marker = new Marker();

    public MarkerOptions position(LatLng position) {
        marker.setPosition(position);
        return this;
    }

    public LatLng getPosition() {
        return marker.getPosition();
    }

    public MarkerOptions icon(Icon icon) {
        marker.setIcon(icon);
        return this;
    }

    public Icon getIcon() {
        return marker.getIcon();
    }

    public Marker getMarker() {
        return marker;
    }
}
