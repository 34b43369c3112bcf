// Stand-in for com.mapbox.mapboxsdk.geometry.VisibleRegion of the Mapbox Android SDK (native
// renderer, cannot run here): only the box of what the map view shows.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
