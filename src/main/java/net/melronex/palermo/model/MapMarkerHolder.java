package net.melronex.palermo.model;

import android.graphics.RectF;
import android.util.SparseIntArray;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;

import java.util.ArrayList;

/**
 * Groups a map marker with its options, bounds, address indexes and places; no logic.
 */
public class MapMarkerHolder
{
    public RectF bounds;

    public SparseIntArray addressIndexes;

    public Marker marker;

    public MarkerOptions markerOptions;

    public ArrayList<Place> places;
}
