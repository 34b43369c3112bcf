// Stand-in for com.mapbox.android.core.location.LocationEngineProvider of Mapbox's Android core
// library (shipped with the map SDK, whose native renderer cannot run here): always hands an
// engine on Android's LocationManager.
package com.mapbox.android.core.location;

import android.content.Context;

public class LocationEngineProvider {
    private final Context context;

    public LocationEngineProvider(Context context) {
        this.context = context;
    }

    public LocationEngine obtainBestLocationEngineAvailable() {
        return new LocationEngine(context);
    }
}
