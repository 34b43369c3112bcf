// Stand-in for com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions of the Mapbox
// location layer plugin (drawn by the map SDK's native renderer, which cannot run here): the two
// colours of the location dot.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.content.Context;

public class LocationLayerOptions {
    final int backgroundTintColor;
    final int foregroundTintColor;

    private LocationLayerOptions(Builder builder) {
        backgroundTintColor = builder.backgroundTintColor;
        foregroundTintColor = builder.foregroundTintColor;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int backgroundTintColor = 0xFFFFFFFF;
        private int foregroundTintColor = 0xFF2861F6;

        /** The dot's rim. */
        public Builder backgroundTintColor(int color) {
            backgroundTintColor = color;
            return this;
        }

        /** The dot's centre. */
        public Builder foregroundTintColor(int color) {
            foregroundTintColor = color;
            return this;
        }

        public LocationLayerOptions build() {
            return new LocationLayerOptions(this);
        }
    }
}
