// Stand-in for com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin of the Mapbox
// location layer plugin (drawn by the map SDK's native renderer, which cannot run here). When
// enabled it draws the engine's last location as a dot (rim and centre colours from the options,
// 18 dp) on a transparent child view of the map view, and follows the fixes the engine passes on.
// Like the real plugin it requests no updates itself.
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationLayerPlugin implements LocationEngineListener {
    private final MapboxMap mapboxMap;
    private final LocationEngine locationEngine;
    private final LocationLayerOptions options;
    private final View layer;
    private Location lastLocation;

    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, LocationEngine locationEngine,
                               LocationLayerOptions options) {
        this.mapboxMap = mapboxMap;
        this.locationEngine = locationEngine;
        this.options = options;
        layer = new LayerView(mapView.getContext());
        layer.setVisibility(View.GONE);
        // Behind the map view's info window.
        mapView.addView(layer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        locationEngine.addLocationEngineListener(this);
    }

    public void setLocationLayerEnabled(boolean enabled) {
        if (enabled)
            lastLocation = locationEngine.getLastLocation();
        layer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        layer.invalidate();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            layer.invalidate();
        }
    }

    private class LayerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LayerView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (lastLocation == null)
                return;
            float radius = 9 * getResources().getDisplayMetrics().density;
            PointF point = mapboxMap.getProjection().toScreenLocation(new LatLng(lastLocation));
            paint.setColor(options.backgroundTintColor);
            canvas.drawCircle(point.x, point.y, radius, paint);
            paint.setColor(options.foregroundTintColor);
            canvas.drawCircle(point.x, point.y, radius * 2 / 3, paint);
        }
    }
}
