/*
 * Lets the user pick a map position for a place being edited: either the place itself or one of
 * its addresses, chosen by two intent indexes. When the map is ready, a dialog asks whether to
 * calculate coordinates from a typed address. Yes opens a text field that is forward-geocoded into
 * a marker. No fills the field with the stored address, centres on the stored coordinates and sets
 * up the device location layer. A long press also places the marker, and tapping the marker's info
 * window reverse-geocodes its position, writes the results into the target and closes the screen;
 * each lifecycle call is forwarded to the MapView.
 */
package net.melronex.palermo.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEnginePriority;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Place;

/**
 * The activity itself is the dialog's Yes listener, the info-window listener and the long-press
 * listener, all wired up once the map is ready in onCreate.
 */
public class CreatePageLocationActivity extends BaseActivity
        implements DialogInterface.OnClickListener, MapboxMap.OnInfoWindowClickListener, MapboxMap.OnMapLongClickListener {
    /**
     * The current user's Place from ServerConnector, edited in place; it is read and written
     * directly whenever no address is selected.
     */
    private Place draft;
    private Content entry;
    /**
     * The address being edited, or null when either intent index is -1, in which case every read
     * and write goes to draft instead.
     */
    private net.melronex.palermo.model.Address address;
    /**
     * Holds pageText; it is shown while the user types an address and hidden while the map takes
     * input.
     */
    private LinearLayout textHolder;
    private EditText pageText;
    private MapView mapView;
    private MapboxMap map;
    /**
     * Created by the first long press or geocoding match and reused after that, because both
     * creation sites check for null; so at most one picked marker is shown.
     */
    private MarkerViewOptions markerOptions;
    /** Activated when location is enabled, deactivated when the screen is destroyed. */
    private LocationEngine locationEngine;

    /**
     * Always stores the choice under location_services in the Map preferences, so later visits
     * skip the permission step. Only when enabled does it start a high-accuracy location engine
     * and show the user's position on the map. It needs map to be set, and both callers run only
     * after onMapReady.
     */
    private void enableLocation(boolean enabled) {
        SharedPreferences sp = getSharedPreferences("Map", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("location_services", enabled);
        e.apply();

        if (enabled) {
            try {
                // A SecurityException here, as when location permission is missing, is swallowed
                // and no layer is shown.
                locationEngine = new LocationEngineProvider(this).obtainBestLocationEngineAvailable();
                locationEngine.setPriority(LocationEnginePriority.HIGH_ACCURACY);
                locationEngine.activate();
                LocationLayerOptions options = LocationLayerOptions.builder(this)
                        .backgroundTintColor(Color.WHITE)
                        .foregroundTintColor(0xFF2861F6)
                        .build();
                new LocationLayerPlugin(mapView, map, locationEngine, options).setLocationLayerEnabled(enabled);
            } catch (SecurityException err) {
            }
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Finishes with the slide_out exit animation; edits are already written into draft or address,
     * so no result is set.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    /**
     * Undoes what onClick shows: the map takes input again, the text field hides and the keyboard
     * closes. onSubmitClick calls it first as well.
     */
    public void onCancelClick(View v) {
        mapView.setEnabled(true);
        mapView.requestFocus();
        textHolder.setVisibility(View.GONE);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Yes in the dialog: locks the map and opens the address field with the keyboard.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        mapView.setEnabled(false);
        textHolder.setVisibility(View.VISIBLE);
        pageText.requestFocus();
        // The 200 ms delay gives the just-shown field time to be laid out and focused before the
        // keyboard is requested.
        pageText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(pageText, 0);
            }
        }, 200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_create_page_location);

        draft = ServerConnector.getInstance().currentUser;
        textHolder = (LinearLayout) findViewById(R.id.page_text_holder);
        pageText = (EditText) findViewById(R.id.page_text);
        // Done on the keyboard works like the submit button.
        pageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmitClick(null);
                    return true;
                }
                return false;
            }
        });

        Intent i = getIntent();
        // Both extras must be present, or the screen closes before mapView is set; that is why
        // onDestroy checks mapView for null.
        if (i == null || !i.hasExtra("address_index") || !i.hasExtra("extra_index")) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
            return;
        }

        final int contentIndex = i.getIntExtra("extra_index", -1);
        final int addressIndex = i.getIntExtra("address_index", -1);

        // A -1 in either index keeps entry and address null, so the place itself is edited. For
        // example, extra_index 2 with address_index 0 edits the first address of the third content
        // entry.
        if (contentIndex != -1 && addressIndex != -1) {
            entry = draft.contents.get(contentIndex);
            address = entry.addresses.get(addressIndex);
        }

        mapView = (MapView) findViewById(R.id.page_map);
        // The MapView must get onCreate with the saved state before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map = mapboxMap;
                map.setOnMapLongClickListener(CreatePageLocationActivity.this);
                map.setOnInfoWindowClickListener(CreatePageLocationActivity.this);

                final double latitude = (address == null ? draft.latitude : address.latitude),
                        longitude = (address == null ? draft.longitude : address.longitude);
                new AlertDialog.Builder(CreatePageLocationActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_calculateCoordinatesFromAddress)
                        .setPositiveButton(R.string.label_yes, CreatePageLocationActivity.this)
                        .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pageText.setText(address == null ? draft.address : address.address);
                                // A coordinate of exactly 0 counts as unset, so the camera stays
                                // put. Stored values such as 38.1, 13.36 ease the camera there at
                                // zoom 11.
                                if (latitude != 0. && longitude != 0.)
                                    map.easeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 11));

                                final SharedPreferences sp = getSharedPreferences("Map", MODE_PRIVATE);
                                // First visit: if coarse permission is already granted, true is
                                // stored and location starts. Otherwise both location permissions
                                // are requested with code 0, and the answer arrives in
                                // onRequestPermissionsResult.
                                if (!sp.contains("location_services")) {
                                    if (ContextCompat.checkSelfPermission(CreatePageLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        SharedPreferences.Editor e = sp.edit();
                                        e.putBoolean("location_services", true);
                                        e.apply();
                                        enableLocation(sp.getBoolean("location_services", false));
                                    } else
                                        ActivityCompat.requestPermissions(CreatePageLocationActivity.this, new String[]{
                                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                                0);
                                } else {
                                    // Later visits follow the stored choice and request nothing.
                                    enableLocation(sp.getBoolean("location_services", true));
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The location engine is stopped only here; it stays active while the screen is paused.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
        if (locationEngine != null)
            locationEngine.deactivate();
    }

    /**
     * Tapping the marker's info window commits its position. The first reverse-geocoding result,
     * if any, sets street, city and country; the coordinates are written in every path, and the
     * screen closes.
     */
    @Override
    public boolean onInfoWindowClick(Marker marker) {
        LatLng latLng = marker.getPosition();
        try {
            List<Address> addresses = new Geocoder(getBaseContext(), Locale.getDefault())
                    .getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 1);
            // With no geocoder result (null where the device has no geocoding service), the old
            // street, city and country stay and only the coordinates change.
            if (addresses != null && addresses.size() > 0) {
                Address addr = addresses.get(0);
                // Null parts become empty strings before the street name and house number go into
                // the map_address format.
                String street = String.format(Locale.getDefault(), getString(R.string.map_address),
                        (addr.getThoroughfare() == null ? "" : addr.getThoroughfare()),
                        (addr.getSubThoroughfare() == null ? "" : addr.getSubThoroughfare())),
                        city = (addr.getLocality() == null ? "" : addr.getLocality()),
                        country = (addr.getCountryName() == null ? "" : addr.getCountryName());
                // Writes to the same target, address or draft, that onCreate read from.
                if (address == null) {
                    draft.address = street;
                    draft.city = city;
                    draft.country = country;
                } else {
                    address.address = street;
                    address.city = city;
                    address.country = country;
                }
            }

            if (address == null) {
                draft.latitude = latLng.getLatitude();
                draft.longitude = latLng.getLongitude();
            } else {
                address.latitude = latLng.getLatitude();
                address.longitude = latLng.getLongitude();
            }

            onBackPressed();
        } catch (IOException e) {
            e.printStackTrace();
            if (address == null) {
                draft.latitude = latLng.getLatitude();
                draft.longitude = latLng.getLongitude();
            } else {
                address.latitude = latLng.getLatitude();
                address.longitude = latLng.getLongitude();
            }

            onBackPressed();
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A long press moves the single marker to the pressed point and empties the address field.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        if (markerOptions == null) {
            markerOptions = new MarkerViewOptions()
                    .snippet(getString(R.string.map_clickToUseCoordinates))
                    .position(point);
            map.addMarker(markerOptions);
        }
        // The marker that addMarker built from markerOptions, reused by every later press.
        MarkerView marker = markerOptions.getMarker();
        marker.setPosition(point);
        // The title reads latitude, longitude with six decimals in the default locale, for example
        // 38.100000, 13.360000; the snippet asks the user to tap it to use them.
        marker.setTitle(String.format(Locale.getDefault(), "%f, %f", point.getLatitude(),
                point.getLongitude()));
        pageText.setText("");
    }

    /**
     * This and the other lifecycle overrides forward each call to mapView, which Mapbox needs in
     * order to render and to free its resources.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    /**
     * Answers the code 0 request from onCreate. grantResults[0] is the coarse location answer, and
     * an empty array from a cancelled request counts as denied. Either way, enableLocation stores
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            enableLocation(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Forward-geocodes the typed text, asking for at most one result. A usable match moves the
     * marker there and jumps the camera to zoom 15; no match reopens the field for another try.
     * Because the field is hidden first, an IOException leaves it closed with the map usable.
     */
    public void onSubmitClick(View v) {
        onCancelClick(null);
        try {
            List<Address> addresses = new Geocoder(getBaseContext(), Locale.getDefault())
                    .getFromLocationName(pageText.getText().toString(), 1);
            // null where the device has no geocoding service: the field reopens as for no match
            if (addresses != null && addresses.size() > 0) {
                Address addr = addresses.get(0);
                // Zero coordinates are treated as no usable match, as in onCreate.
                if (addr.getLatitude() != 0. && addr.getLongitude() != 0.) {
                    LatLng point = new LatLng(addr.getLatitude(), addr.getLongitude());
                    if (markerOptions == null) {
                        markerOptions = new MarkerViewOptions()
                                .snippet(getString(R.string.map_clickToUseCoordinates))
                                .position(point);
                        map.addMarker(markerOptions);
                    }
                    MarkerView marker = markerOptions.getMarker();
                    marker.setPosition(point);
                    marker.setTitle(String.format(Locale.getDefault(), "%f, %f", point.getLatitude(),
                            point.getLongitude()));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
                    return;
                }
            }
            mapView.setEnabled(false);
            textHolder.setVisibility(View.VISIBLE);
            pageText.requestFocus();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
