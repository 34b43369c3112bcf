// Stand-in for com.mapbox.mapboxsdk.annotations.MarkerView of the Mapbox Android SDK (native
// renderer, cannot run here): here drawn like any other marker.
package com.mapbox.mapboxsdk.annotations;

public class MarkerView extends Marker {
}
