// Stand-in for com.mapbox.mapboxsdk.annotations.Marker of the Mapbox Android SDK (native renderer,
// cannot run here): a point on the map with an id, icon, title and snippet. Changes redraw the map
// it was added to.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    private long id = -1;
    private MapboxMap mapboxMap;
    LatLng position;
    Icon icon;
    String title;
    String snippet;

    /** Set by the map when the marker is added. */
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** Set by the map when the marker is added (null when removed). */
    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        update();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        update();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public String getSnippet() {
        return snippet;
    }

    private void update() {
        if (mapboxMap != null)
            mapboxMap.updateMarker(this);
    }
}
