// Stand-in for com.mapbox.mapboxsdk.maps.MapView of the Mapbox Android SDK, whose map is drawn by
// native code that cannot run here. This view shows a plain light background with each marker's
// icon centred on its projected point, hands its MapboxMap to getMapAsync once it has a size, and
// turns touches into map events: a tap on a marker goes to the marker listener and, unless that
// returns true, selects the marker and shows its title and snippet in a small info window (a
// TextView child) whose tap goes to the info window listener; a tap elsewhere closes the info
// window and goes to the map click listener; a long press goes to the long click listener; a drag
// pans. A disabled view takes no touches. The lifecycle calls keep no state here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapboxMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final TextView infoWindow;
    private Marker selectedMarker;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new MapboxMap(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.onMapLongClickListener != null)
                    map.onMapLongClickListener.onMapLongClick(map.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.setCamera(new CameraPosition(map.getProjection().fromScreenLocation(
                        new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY)),
                        map.getCameraPosition().zoom));
                return true;
            }
        });

        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setStroke(Math.max(1, (int) density), 0xFF9E9E9E);
        background.setCornerRadius(4 * density);
        infoWindow = new TextView(context);
        infoWindow.setBackground(background);
        infoWindow.setTextColor(0xFF212121);
        int padding = (int) (8 * density);
        infoWindow.setPadding(padding, padding, padding, padding);
        infoWindow.setVisibility(GONE);
        infoWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Marker marker = selectedMarker;
                if (marker != null && (map.onInfoWindowClickListener == null || !map.onInfoWindowClickListener.onInfoWindowClick(marker)))
                    selectMarker(null);
            }
        });
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Callbacks still waiting for the map are dropped. */
    public void onDestroy() {
        pendingCallbacks.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** The map is handed over in a post once the view has a width (at once if it has one). */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (getWidth() > 0)
            deliverMap();
    }

    private void deliverMap() {
        post(new Runnable() {
            @Override
            public void run() {
                while (!pendingCallbacks.isEmpty())
                    pendingCallbacks.remove(0).onMapReady(map);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && !pendingCallbacks.isEmpty())
            deliverMap();
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker))
                selectMarker(marker);
        } else {
            selectMarker(null);
            if (map.onMapClickListener != null)
                map.onMapClickListener.onMapClick(map.getProjection().fromScreenLocation(new PointF(x, y)));
        }
    }

    /** The top-most marker whose icon, centred on its projected point, holds (x, y). */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; --i) {
            Marker marker = map.markers.get(i);
            Bitmap icon = iconOf(marker);
            PointF point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - point.x) <= icon.getWidth() / 2f && Math.abs(y - point.y) <= icon.getHeight() / 2f)
                return marker;
        }
        return null;
    }

    private Bitmap iconOf(Marker marker) {
        Icon icon = marker.getIcon();
        if (icon == null || icon.getBitmap() == null)
            icon = IconFactory.getInstance(getContext()).defaultMarker();
        return icon.getBitmap();
    }

    private void selectMarker(Marker marker) {
        selectedMarker = marker;
        update();
    }

    /** Redraws after a camera or marker change; the info window follows its marker's title and place. */
    void update() {
        if (selectedMarker != null && !map.markers.contains(selectedMarker))
            selectedMarker = null;
        if (selectedMarker != null && (selectedMarker.getTitle() != null || selectedMarker.getSnippet() != null)) {
            String title = selectedMarker.getTitle(), snippet = selectedMarker.getSnippet();
            infoWindow.setText(title == null ? snippet : snippet == null ? title : title + "\n" + snippet);
            infoWindow.setVisibility(VISIBLE);
            requestLayout();
        } else
            infoWindow.setVisibility(GONE);
        invalidate();
        for (int i = 0; i < getChildCount(); ++i)
            getChildAt(i).invalidate();
    }

    /** The info window sits centred just above its marker's icon, kept inside the view's width. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (selectedMarker != null && infoWindow.getVisibility() == VISIBLE) {
            PointF point = map.getProjection().toScreenLocation(selectedMarker.getPosition());
            int width = infoWindow.getMeasuredWidth(), height = infoWindow.getMeasuredHeight();
            int x = Math.max(0, Math.min(getWidth() - width, (int) point.x - width / 2));
            int y = (int) (point.y - iconOf(selectedMarker).getHeight() / 2f) - height;
            infoWindow.layout(x, y, x + width, y + height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            Bitmap icon = iconOf(marker);
            PointF point = projection.toScreenLocation(marker.getPosition());
            canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
        }
    }
}
