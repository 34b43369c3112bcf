// Stand-in for com.mapbox.android.core.location.LocationEnginePriority of Mapbox's Android core
// library (shipped with the map SDK, whose native renderer cannot run here).
package com.mapbox.android.core.location;

public final class LocationEnginePriority {
    /** GPS and network providers; every other priority uses the network provider only. */
    public static final int HIGH_ACCURACY = 3;

    private LocationEnginePriority() {
    }
}
