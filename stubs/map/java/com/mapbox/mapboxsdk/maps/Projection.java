// Stand-in for com.mapbox.mapboxsdk.maps.Projection of the Mapbox Android SDK (native renderer,
// cannot run here): web Mercator with 512 dp tiles (512 px at density 1), the camera's target at
// the centre of the map view. It reads the camera and the view's size at each call, as the real
// one does, so a projection kept across a camera move sees the new camera.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    static final double MAX_LATITUDE = 85.05112878;

    private final MapView mapView;
    private final MapboxMap map;

    Projection(MapView mapView, MapboxMap map) {
        this.mapView = mapView;
        this.map = map;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new PointF(
                (float) ((x(location.getLongitude()) - x(camera.target.getLongitude())) * size + mapView.getWidth() / 2.),
                (float) ((y(location.getLatitude()) - y(camera.target.getLatitude())) * size + mapView.getHeight() / 2.));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new LatLng(
                latitude(y(camera.target.getLatitude()) + (point.y - mapView.getHeight() / 2.) / size),
                longitude(x(camera.target.getLongitude()) + (point.x - mapView.getWidth() / 2.) / size));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(mapView.getWidth(), mapView.getHeight()));
        return new VisibleRegion(new LatLngBounds(northWest.getLatitude(), southEast.getLongitude(),
                southEast.getLatitude(), northWest.getLongitude()));
    }

    /** The world's width in pixels at this zoom. */
    double worldSize(double zoom) {
        return 512 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Longitude to 0..1 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to 0..1 from north to south (Mercator). */
    static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
