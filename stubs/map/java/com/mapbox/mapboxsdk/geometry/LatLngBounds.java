// Stand-in for com.mapbox.mapboxsdk.geometry.LatLngBounds of the Mapbox Android SDK (native
// renderer, cannot run here): a north/east/south/west box, built from the points included.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    public LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static class Builder {
        private double north = -90, east = -180, south = 90, west = 180;
        private int count;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            ++count;
            return this;
        }

        /** A box needs at least one point (the SDK asks for two; one gives an empty box). */
        public LatLngBounds build() {
            if (count == 0)
                throw new IllegalStateException("Cannot create a LatLngBounds from no points");
            return new LatLngBounds(north, east, south, west);
        }
    }
}
