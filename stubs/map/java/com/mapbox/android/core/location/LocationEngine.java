// Stand-in for com.mapbox.android.core.location.LocationEngine of Mapbox's Android core library
// (shipped with the map SDK, whose native renderer cannot run here), on Android's LocationManager
// (which Robolectric's ShadowLocationManager can feed).
//
// The app calls three members by minified names. Their meaning follows from the code around them:
// - a(int): setInterval. HomeActivity calls a(1000) right after obtaining the engine, next to
//   setPriority: the update interval in milliseconds.
// - a(): activate. Called once after the listeners are added, before any fix is wanted (and the
//   only call CreatePageLocationActivity makes before handing the engine to the location layer):
//   it tells the listeners onConnected().
// - d(): requestLocationUpdates. HomeActivity calls it each time location is enabled, after
//   reading getLastLocation(), and its listener waits for the next fix to recentre the camera:
//   fixes then reach the listeners on the main looper.
// Under their own names: removeLocationUpdates() and deactivate(), which the screens call when
// they are destroyed.
// Permissions are not checked here; LocationManager's SecurityException reaches the caller.
package com.mapbox.android.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationEngine {
    private final LocationManager locationManager;
    private final List<LocationEngineListener> listeners = new CopyOnWriteArrayList<>();
    private int interval = 1000;
    private int priority;
    /** One Android listener per provider (a listener registered again replaces its registration). */
    private final Map<String, LocationListener> updates = new HashMap<>();

    LocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** setInterval: milliseconds between updates. */
    public void a(int interval) {
        this.interval = interval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void addLocationEngineListener(LocationEngineListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeLocationEngineListener(LocationEngineListener listener) {
        listeners.remove(listener);
    }

    /** activate: tells the listeners the engine is connected. */
    public void a() {
        for (LocationEngineListener listener : listeners)
            listener.onConnected();
    }

    /** The newest last known fix of the providers in use, or null. */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : providers()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return last;
    }

    /** requestLocationUpdates: fixes of the providers in use go to the listeners (main looper). */
    public void d() {
        for (String provider : providers()) {
            if (!updates.containsKey(provider))
                updates.put(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        for (LocationEngineListener listener : listeners)
                            listener.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                });
            locationManager.requestLocationUpdates(provider, interval, 0, updates.get(provider), Looper.getMainLooper());
        }
    }

    /** Stops the updates that d() requested. */
    public void removeLocationUpdates() {
        for (LocationListener listener : updates.values())
            locationManager.removeUpdates(listener);
        updates.clear();
    }

    /** Disconnects; this engine holds no connection besides its updates. */
    public void deactivate() {
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        List<String> all = locationManager.getAllProviders();
        if (priority == LocationEnginePriority.HIGH_ACCURACY && all.contains(LocationManager.GPS_PROVIDER))
            providers.add(LocationManager.GPS_PROVIDER);
        if (all.contains(LocationManager.NETWORK_PROVIDER))
            providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }
}
