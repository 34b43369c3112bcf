// Stand-in for com.mapbox.android.core.location.LocationEngineListener of Mapbox's Android core
// library (shipped with the map SDK, whose native renderer cannot run here).
package com.mapbox.android.core.location;

import android.location.Location;

public interface LocationEngineListener {
    /** Called by LocationEngine.a() (activate). */
    void onConnected();

    /** Called for each fix once LocationEngine.d() (request updates) ran. */
    void onLocationChanged(Location location);
}
