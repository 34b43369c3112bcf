// Stand-in for com.mapbox.mapboxsdk.camera.CameraPosition of the Mapbox Android SDK (native
// renderer, cannot run here): the camera's centre and zoom (no tilt or bearing), compared by value.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition))
            return false;
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Double.compare(zoom, other.zoom) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * target.hashCode() + Double.valueOf(zoom).hashCode();
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom;
    }
}
