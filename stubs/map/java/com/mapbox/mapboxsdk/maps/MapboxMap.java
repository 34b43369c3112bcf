// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Android SDK (native renderer,
// cannot run here): a camera (centre and zoom), the markers and the listeners the app sets.
// Camera moves are applied at once (easeCamera does not animate) and each one tells the camera
// change listener. MapView draws the markers and feeds the click listeners from its touches.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when handled; false lets the map select the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        /** True when handled; false closes the info window. */
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final MapView mapView;
    private final Projection projection;
    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private double maxZoom = 25.5;
    private long nextMarkerId;
    private OnCameraChangeListener onCameraChangeListener;
    final List<Marker> markers = new ArrayList<>();
    OnMapClickListener onMapClickListener;
    OnMapLongClickListener onMapLongClickListener;
    OnMarkerClickListener onMarkerClickListener;
    OnInfoWindowClickListener onInfoWindowClickListener;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        projection = new Projection(mapView, this);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
    }

    public void easeCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** Zoom held to 0..max zoom, latitude to the Mercator range, longitude to -180..180. */
    void setCamera(CameraPosition position) {
        double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, position.target.getLatitude()));
        double longitude = position.target.getLongitude();
        if (longitude < -180 || longitude > 180)
            longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        cameraPosition = new CameraPosition(new LatLng(latitude, longitude), Math.max(0, Math.min(maxZoom, position.zoom)));
        mapView.update();
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** The camera that fits the bounds into the map view less padding {left, top, right, bottom}. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = Projection.x(bounds.getLonWest()), east = Projection.x(bounds.getLonEast());
        double north = Projection.y(bounds.getLatNorth()), south = Projection.y(bounds.getLatSouth());
        double width = Math.max(1, mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, mapView.getHeight() - padding[1] - padding[3]);
        double size0 = projection.worldSize(0);
        double zoom = Math.log(Math.min(width / ((east - west) * size0), height / ((south - north) * size0))) / Math.log(2);
        zoom = Math.max(0, Math.min(maxZoom, zoom));
        double size = projection.worldSize(zoom);
        // The bounds' centre goes to the centre of the padded area, so the camera's centre is
        // shifted by half the difference of the opposite paddings.
        double x = (west + east) / 2 - (padding[0] - padding[2]) / 2. / size;
        double y = (north + south) / 2 - (padding[1] - padding[3]) / 2. / size;
        return new CameraPosition(new LatLng(Projection.latitude(y), Projection.longitude(x)), zoom);
    }

    public Projection getProjection() {
        return projection;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(options.getMarker());
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        add(options.getMarker());
        return options.getMarker();
    }

    private Marker add(Marker marker) {
        marker.setId(nextMarkerId++);
        marker.setMapboxMap(this);
        markers.add(marker);
        mapView.update();
        return marker;
    }

    /** A copy: removing markers while walking it is safe. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        marker.setMapboxMap(null);
        mapView.update();
    }

    /** Called by a marker whose position, icon or title changed. */
    public void updateMarker(Marker marker) {
        mapView.update();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }
}
