// Stand-in for com.mapbox.mapboxsdk.maps.OnMapReadyCallback of the Mapbox Android SDK (native
// renderer, cannot run here): told by MapView.getMapAsync once the map view has its size.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
