/*
 * Shows places on a Mapbox map and runs a search over them. Data comes from the ServerConnector
 * singleton: restoreCache and then syncData fill its users list. setResults copies that list into
 * places and the shown results, and refreshMarkers then groups addresses into screen-space
 * clusters and updates the map markers. Text typed in the search field goes to loadUsers and then
 * through a local word filter; the places that survive become proposals, and choosing one or
 * pressing search turns proposals into results and zooms the map to them. ResultAdapter feeds a
 * horizontal or vertical strip from either the selected cluster or the parallel results and
 * resultIndexes lists. ServerConnector's selectedUser and selectedIndex carry the chosen place and
 * address between this screen, the user screen and the next marker pass.
 */
package net.melronex.palermo.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.android.core.location.LocationEnginePriority;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.melronex.appcore.api.ApiClient;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Address;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Event;
import net.melronex.palermo.model.MapMarkerHolder;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.ui.view.LoadingView;

import org.lucasr.twowayview.TwoWayView;

/**
 * View state is changed on the UI thread: server callbacks post back with runOnUiThread before
 * touching views. The search callback first filters its returned list inside a lock on the
 * activity.
 */
public class HomeActivity extends BaseActivity {

  private MapView mapView;
  private MapboxMap map;
  /**
   * Last camera position seen by the camera listener; markers are rebuilt only when a new position
   * differs from it.
   */
  private CameraPosition cameraPosition;

  private LoadingView loadingView;

  private TwoWayView resultsList;
  private ResultAdapter resultAdapter;
  private LinearLayout searchBar;
  private FrameLayout.LayoutParams proposalsLayoutParams;
  private Button filterCityButton;
  private Button filterCountryButton;
  private Button filterNameButton;
  private ViewGroup filterHolder;
  private ListView proposalsList;
  private ArrayAdapter<Place> proposalAdapter;
  private EditText searchField;
  private FrameLayout searchFieldHolder;
  private ImageView topLogo;
  private ImageButton menuButton;
  private ImageButton searchButton;
  /**
   * Also serves as the search-mode flag. search_button_round means the field is closed and
   * search_button means it is open, and onActivityResult restores the other buttons' visibility
   * from it.
   */
  private int searchButtonIcon;
  private ImageButton searchBackButton;
  private ImageButton myLocationButton;
  private ImageButton listButton;

  private LocationLayerPlugin locationPlugin;
  private LocationEngine locationEngine;
  private LocationEngineListener locationListener;
  /**
   * Set by the my-location button. The next known location moves the camera to zoom 13 and clears
   * the flag, so the map centres once instead of tracking.
   */
  private boolean followLocation;

  /**
   * True while a proposal lookup is running. The placeholder proposal row then shows a progress
   * indicator, and proposal taps are ignored.
   */
  private boolean searching;
  /**
   * Set by onSearchClick. The next marker pass keeps off-screen addresses and fits the camera
   * around every cluster, then clears it.
   */
  private boolean pendingZoom;

  private float density;
  /**
   * Side of a cluster square in pixels: 70 here, multiplied by display density in onCreate, so 140
   * on a density-2 screen.
   */
  private float markerSize = 70;

  /**
   * Places currently driving the markers. It is null until data first arrives, and it also holds
   * data that arrives before the map is ready, for onMapReady to apply.
   */
  private ArrayList<Place> places;
  /**
   * Category lookup by id, taken from ServerConnector. A place whose category is missing or not
   * shown is left off the map, out of the proposals and out of the vertical list.
   */
  private TreeMap<String, Category> categoriesById;

  private IconFactory iconFactory = null;
  /**
   * Marker id to cluster. Rebuilt on each marker pass, and read by marker clicks and by
   * cluster-icon downloads.
   */
  private HashMap<Long, MapMarkerHolder> markerClusters = new HashMap<>();
  /**
   * Marker icons keyed by the number of places in a cluster; key 0 holds the plain marker built
   * from ServerConnector.marker.
   */
  private HashMap<Integer, Icon> icons = new HashMap<>();
  private ArrayList<Place> proposals = new ArrayList<>();
  private ArrayList<Place> results = new ArrayList<>();
  /**
   * Parallel to results: entry i is the address index inside results.get(i). A place with three
   * addresses appears as three rows with indexes 0, 1 and 2.
   */
  private ArrayList<Integer> resultIndexes = new ArrayList<>();
  /**
   * When non-null, the result strip shows this cluster's places instead of results; a tap on empty
   * map clears it.
   */
  private MapMarkerHolder selectedCluster;
  private String lastQuery;
  /**
   * Snapshot of places, with lastQuery, taken before a single place is shown, so onSearchBackClick
   * can restore the earlier list and query.
   */
  private ArrayList<Place> previousResults = new ArrayList<>();

  /**
   * Builds the map, the result strip and the search views, then starts loading data. The map and
   * the data arrive asynchronously in either order, so each path checks the other: the data
   * callback stores places while map is still null, and onMapReady applies stored places and opens
   * any linked place.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_home);

    density = getResources().getDisplayMetrics().density;
    loadingView = (LoadingView) findViewById(R.id.loading);

    // Converts the 70 dp marker size to pixels; it must happen before the first marker pass.
    markerSize *= getResources().getDisplayMetrics().density;

    iconFactory = IconFactory.getInstance(this);

    final String placeUid;
    Intent intent = getIntent();
    // A launch URI with the app's own scheme carries a place uid as its host. The uid is kept so
    // that whichever of the map or the data is ready last can open that place.
    if (intent != null && intent.getScheme() != null && intent.getScheme().compareTo("trapani") == 0)
      placeUid = intent.getData().getHost();
    else
      placeUid = null;
    mapView = (MapView) findViewById(R.id.mapview);
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(MapboxMap map) {
        HomeActivity.this.map = map;
        HomeActivity.this.map.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
          @Override
          public boolean onMarkerClick(Marker marker) {
            // A tap on a known cluster switches the strip to horizontal and shows that cluster's
            // places. Returning false does not consume the click, so the map's own marker handling
            // still runs.
            final MapMarkerHolder cluster = markerClusters.get(marker.getId());
            if (cluster != null) {
              resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
              resultsList.requestLayout();
              selectedCluster = cluster;
              resultAdapter.notifyDataSetChanged();
            }
            return false;
          }
        });
        HomeActivity.this.map.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
          @Override
          public void onCameraChange(CameraPosition position) {
            if (HomeActivity.this.map != null) {
              // Markers are rebuilt here on the UI thread, where the map may be used, and only when
              // the camera really changed.
              if (cameraPosition == null || !cameraPosition.equals(position)) {
                cameraPosition = position;
                refreshMarkers();
              }
            }
          }
        });
        HomeActivity.this.map.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
          @Override
          public void onMapClick(LatLng point) {
            // A tap on empty map drops the cluster selection, and the strip returns to the plain
            // results.
            if (selectedCluster != null) {
              selectedCluster = null;
              resultAdapter.notifyDataSetChanged();
            }
          }
        });
        // Starts at a fixed centre and zoom 11 until a location or a search moves the camera.
        HomeActivity.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.125067, 13.356593), 11));

        SharedPreferences prefs = getSharedPreferences("Map", MODE_PRIVATE);
        // The stored preference is applied, without prompting, when the user turned location off
        // earlier or the coarse permission is already granted; with permission and no stored value
        // it defaults to true. Otherwise both location permissions are requested, and
        // onRequestPermissionsResult with code 0 finishes the setup.
        if ((prefs.contains("location_services") && !prefs.getBoolean("location_services", true)) ||
            ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          setLocationEnabled(prefs.getBoolean("location_services", true));
        } else
          ActivityCompat.requestPermissions(HomeActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 0);
        // places is non-null here only if the data arrived before the map. It is applied now, and
        // the linked place is opened.
        if (places != null) {
          setResults(places);
          // Open up the link
          if (placeUid != null)
            for (Place p : places)
              if (p != null && p.uid != null && p.uid.compareTo(placeUid) == 0) {
                showPlace(p);
                break;
              }
        }
      }
    });

    listButton = (ImageButton) findViewById(R.id.list_button);
    myLocationButton = (ImageButton) findViewById(R.id.my_location_button);
    resultAdapter = new ResultAdapter();
    resultsList = (TwoWayView) findViewById(R.id.search_results_list);
    resultsList.setAdapter(resultAdapter);
    // Runs after every layout pass, so it must settle. It writes item width and strip height only
    // when they differ from the measured values, and stops requesting layouts once the sizes
    // match.
    resultsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Item width is the list width capped at 375 dp. For example, at density 2 a 1080 px list
        // gives items 750 px wide.
        int width = (int) Math.min(resultsList.getMeasuredWidth(), 375 * density);
        if (resultAdapter.itemWidth != width) {
          resultAdapter.itemWidth = width;
          resultAdapter.notifyDataSetChanged();
        }
        int height;
        if (resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL) {
          int count = resultAdapter.getCount();
          int maxHeight = (int) (180 * density);
          height = (int) Math.min(maxHeight, resultsList.getMeasuredWidth() * 0.6);
          View parent = (View) listButton.getParent();
          // Vertical mode: row height is min(180 dp, 60% of width), multiplied by the row count
          // and capped by the space between the button bar and the map bottom, less 50 dp. At
          // density 2, width 500 and 4 rows: min(360, 300) = 300, and 4 × 300 = 1200 before the
          // cap.
          height = (int) Math.min(height * count, mapView.getMeasuredHeight() - parent.getTop() - parent.getMeasuredHeight() - 50 * getResources().getDisplayMetrics().density);
          if (resultsList.getMeasuredHeight() == height)
            return;
        } else {
          // Horizontal mode is one row high: min(180 dp, 60% of the width).
          height = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
          if (resultsList.getMeasuredHeight() == height)
            return;
        }
        resultsList.getLayoutParams().height = height;
        resultsList.requestLayout();
      }
    });
    resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped place and its address index go to the user screen through the ServerConnector
        // singleton. Request code 100 brings that screen's answer back to onActivityResult.
        ServerConnector.getInstance().selectedUser = resultAdapter.getResult(position);
        ServerConnector.getInstance().selectedIndex = resultAdapter.getResultIndex(position);
        startActivityForResult(new Intent(HomeActivity.this, UserActivity.class), 100);
        overridePendingTransition(R.anim.slide_in, R.anim.none);
      }
    });

    // The search bar is pushed down by the status-bar height so it sits below the status bar.
    searchBar = (LinearLayout) findViewById(R.id.search_bar);
    ((FrameLayout.LayoutParams) searchBar.getLayoutParams()).topMargin = getStatusBarHeight();
    menuButton = (ImageButton) findViewById(R.id.menu_button);
    searchButton = (ImageButton) findViewById(R.id.search_button);
    // Starts in the closed state, which onActivityResult and the search handlers read back from
    // this value.
    searchButtonIcon = R.drawable.search_button_round;
    searchBackButton = (ImageButton) findViewById(R.id.search_back_button);
    topLogo = (ImageView) findViewById(R.id.top_logo);
    topLogo.setImageResource(R.drawable.splash_logo_palermo);

    searchField = (EditText) findViewById(R.id.search_field);
    searchField.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter or the keyboard's search key acts like the search button. Only the key-down event
        // is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          onSearchClick(null);
          return true;
        }
        return false;
      }
    });
    searchFieldHolder = (FrameLayout) findViewById(R.id.search_field_holder);
    filterCityButton = (Button) findViewById(R.id.search_field_filter_city);
    filterCountryButton = (Button) findViewById(R.id.search_field_filter_country);
    filterNameButton = (Button) findViewById(R.id.search_field_filter_name);
    filterHolder = (ViewGroup) findViewById(R.id.search_field_filter_holder);
    // The filter toggles are restored from this activity's own preferences and default to on;
    // onSearchFilterClick saves each change.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    filterCityButton.setSelected(prefs.getBoolean("search_field_filter_city", true));
    filterCountryButton.setSelected(prefs.getBoolean("search_field_filter_country", true));
    filterNameButton.setSelected(prefs.getBoolean("search_field_filter_name", true));

    proposalAdapter = new ProposalAdapter();
    proposalsList = (ListView) findViewById(R.id.search_proposals_list);
    // Kept so ProposalAdapter.getCount can resize the proposal list in place.
    proposalsLayoutParams = (FrameLayout.LayoutParams) proposalsList.getLayoutParams();
    proposalsList.setAdapter(proposalAdapter);
    proposalsList.setVisibility(View.GONE);
    proposalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignored while a lookup runs or for the placeholder row. The chosen place becomes the
        // only proposal, its name and address are shown in the field, and onSearchClick(null)
        // turns it into results.
        if (!searching && proposals.size() > position) {
          Place p = proposals.get(position);
          // Line breaks become commas, and the name is joined on. Name A with address X\nY gives
          // "A, X, Y"; an empty address gives just "A".
          String address = p.address.replaceAll("\n", ", ");
          address = String.format("%s%s%s", p.name, address.length() == 0 ? "" : ", ", address);
          searchField.setText(address);
          proposals.clear();
          proposals.add(p);
          onSearchClick(null);
        }
      }
    });

    searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Refreshing the proposal adapter re-runs its getCount, which shows or hides the proposal
        // list and the filters for the new focus.
        proposalAdapter.notifyDataSetChanged();
        if (view == searchField && hasFocus) {
          InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          manager.showSoftInput(searchField, 0);
        }
      }
    });
    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // With all three filters off nothing is searched; proposals are emptied, and the
        // placeholder shows the no-result text.
        if (!filterCityButton.isSelected() && !filterCountryButton.isSelected() && !filterNameButton.isSelected()) {
          searching = false;
          proposals.clear();
          proposalsList.setDividerHeight(0);
          proposalAdapter.notifyDataSetChanged();
        } else {
          // The first keystroke of a lookup clears old proposals, so the placeholder row shows the
          // progress indicator.
          if (!searching) {
            searching = true;
            proposalsList.setDividerHeight(0);
            proposals.clear();
            proposalAdapter.notifyDataSetChanged();
          }
          final String query = sequence.toString();
          // The text is sent to the server as a name query only when the name filter is the only
          // one on; otherwise null is sent and all matching happens below.
          String queryName = filterNameButton.isSelected() && !filterCityButton.isSelected() && !filterCountryButton.isSelected() ? query : null;
          ServerConnector.getInstance().loadUsers(HomeActivity.this, queryName, new ServerConnector.ResultCallback<ArrayList<Place>>() {
            @Override
            public void onResult(String error, ArrayList<Place> list) {
              // The returned list is filtered in place under a lock on the activity. Each loop
              // also stops as soon as the field text no longer equals this query, so an outdated
              // answer stops early, and the UI step below then discards it.
              synchronized (HomeActivity.this) {
                for (int i = list.size() - 1; i >= 0 && searchField.getText().toString().compareTo(query) == 0; --i) {
                  Place p = list.get(i);
                  // First pass: drop places whose category is unknown or hidden.
                  if (p.categoryId == null || categoriesById == null || !categoriesById.containsKey(p.categoryId) || !categoriesById.get(p.categoryId).shown)
                    list.remove(i);
                }
                ArrayList<String> queries = new ArrayList<String>();
                ArrayList<String> leftQueries = new ArrayList<String>();
                // The query is lower-cased, dots and commas become spaces, and it is split on
                // single spaces; the empty pieces left by doubled spaces are then removed. For
                // example, "Main St., 12" becomes main, st and 12.
                queries.addAll(Arrays.asList(query.toLowerCase().replaceAll("[.,]", " ").split(" ")));
                for (int i = queries.size() - 1; i >= 0; --i)
                  if (queries.get(i).isEmpty())
                    queries.remove(i);
                for (int i = list.size() - 1; i >= 0 && searchField.getText().toString().compareTo(query) == 0; --i) {
                  Place p = list.get(i);
                  leftQueries.clear();
                  leftQueries.addAll(queries);
                  // Name pass: each word found in the name, the text, the category name or the
                  // JSON of any event content is struck off leftQueries.
                  if (filterNameButton.isSelected()) {  // Search in name, text and data, except city and country (per address)
                    for (int j = leftQueries.size() - 1; j >= 0 && searchField.getText().toString().compareTo(query) == 0; --j) {
                      Category category = null;
                      if (p.categoryId != null)
                        category = categoriesById.get(p.categoryId);
                      boolean matched =
                          p.name.toLowerCase().contains(leftQueries.get(j)) ||
                              p.text.toLowerCase().contains(leftQueries.get(j)) ||
                              (category != null && category.name.toLowerCase().contains(leftQueries.get(j)));
                      if (!matched)
                        for (Content c : p.contents)
                          if (c.type == Content.ContentType.EVENT && c.toJson().toString().toLowerCase().contains(leftQueries.get(j))) {
                            matched = true;
                            break;
                          }
                      if (matched)
                        leftQueries.remove(j);
                    }
                  }
                  // If every word matched, the place stays with all its addresses. Otherwise the
                  // remaining words are tried against addresses when the city or country filter is
                  // on; with only the name filter on, the place is dropped.
                  if (leftQueries.size() <= 0) {
                    continue;
                  } else if (filterCityButton.isSelected() || filterCountryButton.isSelected()) {
                    // An address is kept only if every remaining word appears in its city (city
                    // filter on) or its country (country filter on). Failing addresses are removed
                    // from the place's own addresses list. For words "pizza north", if "pizza"
                    // matched the name, "north" must match a city or country.
                    for (int j = p.addresses.size() - 1; j >= 0 && searchField.getText().toString().compareTo(query) == 0; --j) {
                      boolean matched = true;
                      for (String q : leftQueries) {
                        Address address = p.addresses.get(j);
                        if (!(filterCityButton.isSelected() && address != null && address.city != null && address.city.toLowerCase().contains(q)) &&
                            !(filterCountryButton.isSelected() && address != null && address.country != null && address.country.toLowerCase().contains(q))) {
                          matched = false;
                          break;
                        }
                      }
                      if (!matched)
                        p.addresses.remove(j);
                    }
                    // The place stays if at least one address survived; otherwise it falls through
                    // to removal.
                    if (p.addresses.size() != 0)
                      continue;
                  }
                  list.remove(i);
                }
              }
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Only the answer for the text still in the field is shown. The divider is drawn
                  // only when there is at least one proposal.
                  if (searchField.getText().toString().compareTo(query) == 0) {
                    searching = false;
                    proposals.clear();
                    proposals.addAll(list);
                    proposalsList.setDividerHeight(list.size() > 0 ? 1 : 0);
                    proposalAdapter.notifyDataSetChanged();
                  }
                }
              });
            }
          });
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });

    // The loading view stays up until a sync finishes successfully; error branches leave it
    // showing.
    loadingView.show(R.string.map_loading);
    // Cached data is loaded first. A load error is shown in a dialog, and its OK button still
    // starts a sync.
    ServerConnector.getInstance().restoreCache(this, new ServerConnector.ResultCallback<ServerConnector.SyncStatus>() {
      @Override
      public void onResult(final String error, ServerConnector.SyncStatus status) {
        // Shared by both branches below. On success it applies the synced places, or parks them
        // while the map is null, opens a linked place, starts the tutorial once and hides the
        // loading view. On error it shows the message in a dialog.
        final ServerConnector.ResultCallback syncCallback = new ServerConnector.ResultCallback<Boolean>() {
          @Override
          public void onResult(String error, Boolean result) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (error == null) {
                  if (map == null)
                    places = ServerConnector.getInstance().users;
                  else {
                    setResults(ServerConnector.getInstance().users);
                    // Open up the link
                    if (placeUid != null)
                      for (Place p : places)
                        if (p != null && p.uid != null && p.uid.compareTo(placeUid) == 0) {
                          showPlace(p);
                          break;
                        }
                  }
                  SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                  // The tutorial opens only the first time; the flag is written before the
                  // activity starts.
                  if (!prefs.contains("tutorial") || !prefs.getBoolean("tutorial", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("tutorial", true);
                    editor.apply();
                    startActivity(new Intent(HomeActivity.this, TutorialActivity.class));
                  }
                  loadingView.hide();
                } else {
                  new AlertDialog
                      .Builder(HomeActivity.this)
                      .setTitle(R.string.app_name)
                      .setMessage(error)
                      .setNeutralButton(R.string.label_ok, null)
                      .show();
                }
              }
            });
          }
        };
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (error != null) {
              new AlertDialog
                  .Builder(HomeActivity.this)
                  .setTitle(R.string.app_name)
                  .setMessage(error)
                  .setNeutralButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      loadingView.show(R.string.map_synchronizing);
                      // The boolean passed to syncData is true only when both categories and
                      // places are already in memory.
                      ServerConnector.getInstance().syncData(HomeActivity.this, ServerConnector.getInstance().categories != null && ServerConnector.getInstance().categories.size() > 0 && ServerConnector.getInstance().users.size() > 0, syncCallback);
                    }
                  })
                  .show();
            } else {
              loadingView.show(R.string.map_synchronizing);
              ServerConnector.getInstance().syncData(HomeActivity.this, ServerConnector.getInstance().categories.size() > 0 && ServerConnector.getInstance().users.size() > 0, syncCallback);
            }
          }
        });
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The listener is detached and updates stopped before the engine is deactivated; the engine
    // and listener exist only after setLocationEnabled has run.
    mapView.onDestroy();
    if (locationEngine != null && locationListener != null) {
      locationEngine.removeLocationEngineListener(locationListener);
      locationEngine.removeLocationUpdates();
      locationEngine.deactivate();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 98 is the return from the categories screen and 99 from the menu. Both restore the controls
    // hidden when those screens opened, using searchButtonIcon to tell whether search mode was
    // open.
    if (requestCode == 98) {
      menuButton.setVisibility(searchButtonIcon == R.drawable.search_button_round ? View.VISIBLE : View.INVISIBLE);
      searchButton.setVisibility(View.VISIBLE);
      searchBackButton.setVisibility(searchButtonIcon == R.drawable.search_button_round ? View.INVISIBLE : View.VISIBLE);
      searchFieldHolder.setVisibility(searchBackButton.getVisibility());
      proposalsList.setVisibility(searchFieldHolder.getVisibility());
      filterHolder.setVisibility(proposalsList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      // The location button returns only outside search mode and when its tag is 1, which
      // setLocationEnabled sets while location is on.
      myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
      listButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.GONE);
      topLogo.setVisibility(searchFieldHolder.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
      // Reload map: the categories are saved on a thread of their own, the markers rebuilt on the
      // UI thread
      new Thread(new Runnable() {
        @Override
        public void run() {
          // After the categories are saved, the markers are rebuilt, so newly shown or hidden
          // categories take effect on the map.
          ServerConnector.getInstance().saveCategories(HomeActivity.this);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              refreshMarkers();
            }
          });
        }
      }).start();
    } else if (requestCode == 99) {
      menuButton.setVisibility(searchButtonIcon == R.drawable.search_button_round ? View.VISIBLE : View.INVISIBLE);
      searchButton.setVisibility(View.VISIBLE);
      searchBackButton.setVisibility(searchButtonIcon == R.drawable.search_button_round ? View.INVISIBLE : View.VISIBLE);
      searchFieldHolder.setVisibility(searchBackButton.getVisibility());
      proposalsList.setVisibility(searchFieldHolder.getVisibility());
      filterHolder.setVisibility(proposalsList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
      listButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.GONE);
      topLogo.setVisibility(searchFieldHolder.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    } else if (requestCode == 100) {
      // Result 100 means show the chosen address. The current places and query are kept for the
      // back button, the place becomes the single proposal, and the search runs with selectedIndex
      // still set, so the next marker pass shows only that address. Any other result clears
      // selectedIndex.
      if (resultCode == 100) {
        previousResults.clear();
        previousResults.addAll(places);
        lastQuery = searchField.getText().toString();
        Place place = ServerConnector.getInstance().selectedUser;
        // selectedIndex was set from the tapped row in the result click handler, so it indexes
        // this place's addresses.
        String address = place.addresses.get(ServerConnector.getInstance().selectedIndex).address.replaceAll("\n", ", ");
        address = String.format("%s%s%s", place.name, address.length() == 0 ? "" : ", ", address);
        searchField.setText(address);
        proposals.clear();
        proposals.add(place);
        // With the field closed, the first call only opens it and the second runs the search. With
        // the field already open, the single call runs it.
        if (searchFieldHolder.getVisibility() != View.VISIBLE)
          onSearchClick(null);
        onSearchClick(null);
      } else
        ServerConnector.getInstance().selectedIndex = -1;
    }
  }

  /**
   * Hides every map control and the keyboard, then opens the categories screen with request code
   * 98; onActivityResult brings the controls back.
   */
  public void onCategoriesClick(View view) {
    menuButton.setVisibility(View.INVISIBLE);
    searchButton.setVisibility(View.INVISIBLE);
    searchBackButton.setVisibility(View.INVISIBLE);
    searchFieldHolder.setVisibility(View.INVISIBLE);
    proposalsList.setVisibility(View.INVISIBLE);
    filterHolder.setVisibility(View.GONE);
    myLocationButton.setVisibility(View.INVISIBLE);
    listButton.setVisibility(View.INVISIBLE);
    topLogo.setVisibility(View.GONE);
    // Hide keyboard
    View focusedView = getCurrentFocus();
    if (focusedView != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
    // Launch Categories
    startActivityForResult(new Intent(this, CategoriesActivity.class), 98);
    overridePendingTransition(R.anim.slide_in, R.anim.none);
  }

  /**
   * Toggles the result strip between a horizontal row and a vertical list, resizing it with the
   * same rules as onGlobalLayout.
   */
  public void onListClick(View view) {
    if (resultsList.getOrientation() == TwoWayView.Orientation.HORIZONTAL) {
      resultsList.setOrientation(TwoWayView.Orientation.VERTICAL);
      // Outside search and with no cluster selected, the vertical list gets one row per address of
      // every place in a shown category. Returning to horizontal in that same state empties it
      // again.
      if (selectedCluster == null && searchBackButton.getVisibility() == View.INVISIBLE) {
        results.clear();
        resultIndexes.clear();
        for (Place p : places) {
          Log.d(HomeActivity.class.getName(), "Got activity: " + p.toString());
          Category category = p.categoryId != null ? categoriesById.get(p.categoryId) : null;
          if (category != null && category.shown) {
            for (int i = 0; i < p.addresses.size(); ++i) {
              results.add(p);
              resultIndexes.add(i);
            }
          }
        }
      }
      // getCount is called before measuring because it also sets the strip's visibility and
      // padding.
      int count = resultAdapter.getCount();
      int maxHeight = (int) (180 * density);
      int height = (int) Math.min(maxHeight, resultsList.getMeasuredWidth() * 0.6);
      View parent = (View) listButton.getParent();
      height = (int) Math.min(height * count, mapView.getMeasuredHeight() - parent.getTop() - parent.getMeasuredHeight() - 50 * getResources().getDisplayMetrics().density);
      if (resultsList.getMeasuredHeight() != height) {
        resultsList.getLayoutParams().height = height;
        resultsList.requestLayout();
      }
      resultAdapter.notifyDataSetChanged();
    } else {
      resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
      if (selectedCluster == null && searchBackButton.getVisibility() == View.INVISIBLE) {
        results.clear();
        resultIndexes.clear();
      }
      int height = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
      if (resultsList.getMeasuredHeight() != height) {
        resultsList.getLayoutParams().height = height;
        resultsList.requestLayout();
      }
    }
  }

  /**
   * Same hiding as onCategoriesClick, but for the menu screen, with request code 99.
   */
  public void onMenuClick(View view) {
    menuButton.setVisibility(View.INVISIBLE);
    searchButton.setVisibility(View.INVISIBLE);
    searchBackButton.setVisibility(View.INVISIBLE);
    searchFieldHolder.setVisibility(View.INVISIBLE);
    proposalsList.setVisibility(View.INVISIBLE);
    filterHolder.setVisibility(View.GONE);
    myLocationButton.setVisibility(View.INVISIBLE);
    listButton.setVisibility(View.INVISIBLE);
    topLogo.setVisibility(View.GONE);

    View focusedView = getCurrentFocus();
    if (focusedView != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    startActivityForResult(new Intent(this, MenuActivity.class), 99);
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.none);
  }

  /**
   * Centres on the next known location once and turns location on.
   */
  public void onMyLocationClick(View view) {
    followLocation = true;
    setLocationEnabled(true);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A link that arrives while the activity is running forces a sync, then opens the place whose
    // uid equals the link host. No match leaves the map as it is.
    final Uri data = intent.getData();
    if (data != null && data.getScheme() != null && data.getScheme().compareTo("trapani") == 0) {
      final String uid = data.getHost();
      loadingView.show(R.string.map_synchronizing);
      ServerConnector.getInstance().syncData(this, true, new ServerConnector.ResultCallback<Boolean>() {
        @Override
        public void onResult(final String error, Boolean result) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingView.hide();
              if (error == null) {
                Place foundPlace = null;
                for (Place place : ServerConnector.getInstance().users)
                  if (place != null && place.uid != null && uid != null && place.uid.compareTo(uid) == 0) {
                    foundPlace = place;
                    break;
                  }
                if (foundPlace != null)
                  showPlace(foundPlace);
              } else {
                new AlertDialog
                    .Builder(HomeActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(error)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
              }
            }
          });
        }
      });
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
    // Both the plain icon and the per-count icons are rebuilt or fetched again by the next marker
    // pass.
    icons.clear();
  }

  @Override
  public void onPause() {
    super.onPause();

    mapView.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request 0 is the location prompt from onMapReady. Location is enabled only if the first
    // permission, coarse, was granted, and the choice is stored either way.
    if (requestCode == 0)
      setLocationEnabled(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
    // When ServerConnector reports changed data, the cache is reloaded. An empty place list or a
    // database reset leads to a full sync; otherwise the reloaded places are applied and the flag
    // is cleared.
    if (ServerConnector.getInstance().dataChanged)
      ServerConnector.getInstance().restoreCache(HomeActivity.this, new ServerConnector.ResultCallback<ServerConnector.SyncStatus>() {
        @Override
        public void onResult(final String error, final ServerConnector.SyncStatus status) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (error != null) {
                new AlertDialog
                    .Builder(HomeActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(error)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
              }
              if (ServerConnector.getInstance().users.size() == 0 || status == ServerConnector.SyncStatus.DB_RESET) {
                loadingView.show(R.string.map_synchronizing);
                ServerConnector.getInstance().syncData(HomeActivity.this, true, new ServerConnector.ResultCallback<Boolean>() {
                  @Override
                  public void onResult(final String error, Boolean result) {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        loadingView.hide();
                        if (error == null) {
                          if (map == null)
                            places = ServerConnector.getInstance().users;
                          else
                            setResults(ServerConnector.getInstance().users);
                          loadingView.hide();
                        } else {
                          new AlertDialog
                              .Builder(HomeActivity.this)
                              .setTitle(R.string.app_name)
                              .setMessage(error)
                              .setNeutralButton(R.string.label_ok, null)
                              .show();
                        }
                      }
                    });
                  }
                });
              } else {
                // The flag is cleared only on this branch; the sync branch leaves it set.
                ServerConnector.getInstance().dataChanged = false;
                if (map == null)
                  places = ServerConnector.getInstance().users;
                else
                  setResults(ServerConnector.getInstance().users);
                loadingView.hide();
              }
            }
          });
        }
      });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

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

  public void onSearchBackClick(View view) {
    // With a saved snapshot, the previous query and places return as proposals, de-duplicated with
    // indexOf. The search reruns with a non-null view, so every address becomes a result row. With
    // an empty saved query the saved list also replaces the markers. The snapshot is then
    // consumed.
    if (previousResults.size() > 0) {
      searchField.setText(lastQuery);
      proposals.clear();
      for (Place p : previousResults)
        if (proposals.indexOf(p) == -1)
          proposals.add(p);
      onSearchClick(searchButton);
      if (lastQuery.length() == 0)
        setResults(new ArrayList<>(previousResults));
      previousResults.clear();
      lastQuery =  "";
      return;
    }
    // Without a snapshot, search mode closes, results empty and the map shows every place again.
    searchFieldHolder.setVisibility(View.INVISIBLE);
    filterHolder.setVisibility(View.GONE);
    topLogo.setVisibility(View.VISIBLE);
    menuButton.setVisibility(View.VISIBLE);
    searchButtonIcon = R.drawable.search_button_round;
    searchButton.setBackgroundResource(searchButtonIcon);
    searchBackButton.setVisibility(View.INVISIBLE);
    listButton.setVisibility(View.VISIBLE);
    myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);

    results.clear();
    resultIndexes.clear();
    resultAdapter.notifyDataSetChanged();

    View focusedView = getCurrentFocus();
    if (focusedView != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focusedView.getApplicationWindowToken(), 0);
      searchField.clearFocus();
      proposalAdapter.notifyDataSetChanged();
    }

    setResults(ServerConnector.getInstance().users);
  }

  /**
   * Like leaving search with no snapshot, but the query and proposals are also emptied before
   * every place is shown.
   */
  public void onSearchClear(View view) {
    results.clear();
    resultIndexes.clear();
    proposals.clear();
    searchField.setText("");

    searchFieldHolder.setVisibility(View.INVISIBLE);
    filterHolder.setVisibility(View.GONE);
    topLogo.setVisibility(View.VISIBLE);
    menuButton.setVisibility(View.VISIBLE);
    searchButtonIcon = R.drawable.search_button_round;
    searchButton.setBackgroundResource(searchButtonIcon);
    searchBackButton.setVisibility(View.INVISIBLE);
    listButton.setVisibility(View.VISIBLE);
    myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);

    View focusedView = getCurrentFocus();
    if (focusedView != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focusedView.getApplicationWindowToken(), 0);
      searchField.clearFocus();
      proposalAdapter.notifyDataSetChanged();
    }

    proposalAdapter.notifyDataSetChanged();
    resultAdapter.notifyDataSetChanged();

    setResults(ServerConnector.getInstance().users);
  }

  // Find query: go!
  public void onSearchClick(View view) {
    // Three cases. Field closed: open and focus it. Field open and empty: close it. Field open
    // with text: run the search on the current proposals.
    if (searchFieldHolder.getVisibility() == View.INVISIBLE) {
      topLogo.setVisibility(View.GONE);
      searchFieldHolder.setVisibility(View.VISIBLE);
      // The filter toggles show only while the field is empty.
      filterHolder.setVisibility(searchField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
      searchField.requestFocus();
      menuButton.setVisibility(View.GONE);
      searchButtonIcon = R.drawable.search_button;
      searchButton.setBackgroundResource(searchButtonIcon);
      searchBackButton.setVisibility(View.VISIBLE);
      listButton.setVisibility(View.GONE);
      myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
    } else {
      if (searchField.getText().length() == 0) {
        searchFieldHolder.setVisibility(View.INVISIBLE);
        filterHolder.setVisibility(View.GONE);
        topLogo.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        searchButtonIcon = R.drawable.search_button_round;
        searchButton.setBackgroundResource(searchButtonIcon);
        searchBackButton.setVisibility(View.INVISIBLE);
        listButton.setVisibility(View.VISIBLE);
        myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
      } else {
        // A new search drops any cluster selection, so the strip reads results.
        selectedCluster = null;
        results.clear();
        resultIndexes.clear();
        // Every address of every proposal becomes a result row. The exception is a call with no
        // view, exactly one proposal and selectedIndex set, used when opening one chosen address:
        // results stay empty here, and only that address goes on the map.
        if (view != null || proposals.size() != 1 || ServerConnector.getInstance().selectedIndex == -1) {
          for (Place place : proposals)
            for (int i = 0; i < place.addresses.size(); ++i) {
              results.add(place);
              resultIndexes.add(i);
            }
        }
        // Makes the next marker pass keep off-screen addresses and fit the camera to them.
        pendingZoom = true;
        // Compose results
        setResults(new ArrayList<>(proposals));
        // Hide keyboard
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(focusedView.getApplicationWindowToken(), 0);
          searchField.clearFocus();
          proposalAdapter.notifyDataSetChanged();
        }
        resultAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Toggles the tapped filter and stores its new state under that filter's own key.
   */
  public void onSearchFilterClick(View view) {
    String name = null;
    if (view == filterCityButton) {
      filterCityButton.setSelected(!filterCityButton.isSelected());
      name = "search_field_filter_city";
    } else if (view == filterCountryButton) {
      filterCountryButton.setSelected(!filterCountryButton.isSelected());
      name = "search_field_filter_country";
    } else if (view == filterNameButton) {
      filterNameButton.setSelected(!filterNameButton.isSelected());
      name = "search_field_filter_name";
    }
    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
    editor.putBoolean(name, ((Button) view).isSelected());
    editor.apply();
  }

  /**
   * The shown results are replaced by the new instances with the same uid. Adding at i and then
   * removing i + 1 keeps each row in place. The strip goes back to horizontal and the markers are
   * rebuilt.
   */
  private void setResults(ArrayList<Place> places) {
    // The category map is read again on each call, so category changes apply.
    categoriesById = ServerConnector.getInstance().categories;
    this.places = places;

    // Replace the shown results with their updated instances
    for (int i = results.size() - 1; i >= 0; --i) {
      Place place = results.get(i);
      // Shown rows are matched by uid. If results held [A, A, B] before a sync, each entry is
      // swapped for the new A or B, and rows whose uid is gone keep the old object.
      for (Place newPlace : this.places) {
        if (newPlace.uid.compareTo(place.uid) == 0) {
          results.add(i, newPlace);
          results.remove(i + 1);
          break;
        }
      }
    }

    resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
    resultsList.requestLayout();
    resultAdapter.notifyDataSetChanged();
    refreshMarkers();
  }

  /**
   * Compares the four edges exactly, so any camera movement between the two reads makes it false.
   */
  private boolean sameBounds(LatLngBounds first, LatLngBounds second) {
    return first.getLatSouth() == second.getLatSouth() && first.getLatNorth() == second.getLatNorth() &&
        first.getLonWest() == second.getLonWest() && first.getLonEast() == second.getLonEast();
  }

  /**
   * Creates the location engine and the map's location layer on first use. It stores the choice
   * under location_services in the Map preferences and shows or hides the my-location button.
   */
  private void setLocationEnabled(boolean enabled) {
    if (locationEngine == null) {
      locationEngine = new LocationEngineProvider(this).obtainBestLocationEngineAvailable();
      // Requests updates every 1000 ms at high accuracy.
      locationEngine.setInterval(1000);
      locationEngine.setPriority(LocationEnginePriority.HIGH_ACCURACY);
      locationListener = new LocationEngineListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onLocationChanged(Location location) {
          // The camera moves only for a pending follow request, and only once.
          if (location != null && followLocation) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location), 13));
            followLocation = false;
          }
        }
      };
      locationEngine.addLocationEngineListener(locationListener);
      locationEngine.activate();
    }
    if (locationPlugin == null) {
      LocationLayerOptions options = LocationLayerOptions.builder(this)
          .backgroundTintColor(0xFFFFFFFF)
          .foregroundTintColor(0xFF2861F6)
          .build();
      // The layer needs both the map and the engine, so this runs only after onMapReady has set
      // map.
      locationPlugin = new LocationLayerPlugin(mapView, map, locationEngine, options);
    }
    SharedPreferences prefs = getSharedPreferences("Map", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("location_services", enabled);
    editor.apply();
    if (enabled) {
      // If a location is already known, the camera centres on it right away instead of waiting for
      // an update.
      if (followLocation && locationEngine.getLastLocation() != null)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationEngine.getLastLocation()), 13));
      locationEngine.requestLocationUpdates();
      // Tag 1 records that location is on, so the visibility restores elsewhere know the button
      // may be shown.
      if (myLocationButton.getVisibility() != View.VISIBLE) {
        myLocationButton.setVisibility(View.VISIBLE);
        myLocationButton.setTag(1);
      }
    } else {
      // Tag 0 keeps the button hidden through later visibility restores.
      myLocationButton.setVisibility(View.GONE);
      myLocationButton.setTag(0);
    }
    locationPlugin.setLocationLayerEnabled(enabled);
  }

  public void onTutorialClick(View view) {
    view.setVisibility(View.GONE);
  }

  /**
   * Runs on the UI thread, where the map may be used. It groups the addresses of places in shown
   * categories into screen-space clusters: each cluster is a markerSize square, and a point inside
   * an existing square joins that cluster instead of getting its own marker. The pass stops early
   * if the visible region changes while it runs, and its result is only applied when the region
   * still matches at the end.
   */
  private void refreshMarkers() {
    // The visible region at the start of the pass; the loop and the final apply both compare
    // against it.
    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
    final ArrayList<MapMarkerHolder> clusters = new ArrayList<>();
    final Projection projection = map.getProjection();
    final RectF screenBounds = new RectF(mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());

    for (int i = 0; places != null && i < places.size() && sameBounds(projection.getVisibleRegion().latLngBounds, bounds); ++i) {
      Place place = places.get(i);
      if (places == null || places.size() > 0) {
        // Addresses are placed only for places in a known, shown category.
        if (place.categoryId != null && categoriesById != null && categoriesById.containsKey(place.categoryId) && categoriesById.get(place.categoryId).shown) {
          int beginIndex = 0;
          int endIndex = place.addresses.size();
          // When exactly one place is shown and selectedIndex is set, only that address is placed.
          // The index is consumed, so later passes show all addresses again.
          if (places.size() == 1 && ServerConnector.getInstance().selectedIndex != -1) {  // Only one: that's the one
            beginIndex = ServerConnector.getInstance().selectedIndex;
            endIndex = beginIndex + 1;
            ServerConnector.getInstance().selectedIndex = -1;
          }
          for (int j = beginIndex; j < endIndex; ++j) {
            Address address = place.addresses.get(j);
            // Check if the place is visible
            PointF position = projection.toScreenLocation(new LatLng(address.latitude, address.longitude));
            // Off-screen addresses are skipped, unless a zoom to the results is pending.
            if (!pendingZoom && !screenBounds.contains(position.x, position.y))
              continue;
            // Check if existing clusters
            for (MapMarkerHolder cluster : clusters) {
              // A point inside an existing square joins the first such cluster found.
              if (cluster.bounds.contains(position.x, position.y)) {
                PointF currentPosition = new PointF(cluster.bounds.centerX(), cluster.bounds.centerY());
                // The centre moves toward the new point by 1/(n+1) of the gap, a running mean of
                // screen positions. For centre (100, 100) with one place and a new point (130,
                // 100), the new centre is (115, 100), and with markerSize 140 the square spans 45
                // to 185 across.
                float newX = currentPosition.x + (position.x - currentPosition.x) / (cluster.places.size() + 1);
                float newY = currentPosition.y + (position.y - currentPosition.y) / (cluster.places.size() + 1);
                newX -= markerSize / 2; // Move to min X
                newY -= markerSize / 2; // Move to min Y
                cluster.bounds = new RectF(newX, newY, newX + markerSize, newY + markerSize);
                cluster.bounds.union(cluster.bounds);
                currentPosition = new PointF(cluster.bounds.centerX(), cluster.bounds.centerY());
                // The marker moves to the new centre, converted back to a map coordinate.
                cluster.markerOptions.position(projection.fromScreenLocation(currentPosition));
                cluster.places.add(place);
                // addressIndexes maps a position in cluster.places to that place's address index.
                // The result list uses it to pick the address for each row.
                cluster.addressIndexes.put(cluster.places.size() - 1, j);
                // Nulling address marks the point as handled, so no new cluster is created for it.
                address = null;
                break;
              }
            }
            // Add new cluster
            if (address != null) {
              // A point outside every square starts a new cluster centred on itself.
              MarkerOptions markerOptions = new MarkerOptions();
              markerOptions.position(new LatLng(address.latitude, address.longitude));
              MapMarkerHolder cluster = new MapMarkerHolder();
              cluster.markerOptions = markerOptions;
              cluster.addressIndexes = new SparseIntArray();
              cluster.places = new ArrayList<>();
              cluster.places.add(place);
              cluster.addressIndexes.put(0, j);
              PointF centerPoint = projection.toScreenLocation(markerOptions.getPosition());
              cluster.bounds = new RectF(centerPoint.x - markerSize / 2, centerPoint.y - markerSize / 2, centerPoint.x + markerSize / 2, centerPoint.y + markerSize / 2);
              clusters.add(cluster);
            }
          }
        }
      }
    }
    // The pass is applied only if the camera did not move while it ran; a moved camera triggers
    // the camera listener, which rebuilds for the new position.
    if (sameBounds(projection.getVisibleRegion().latLngBounds, bounds)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Existing markers are reused by index: cluster i takes marker i, new markers are added
          // past the end, and leftovers are removed after the loop.
          final List<Marker> markers = map.getMarkers();
          Log.d(HomeActivity.class.getName(), "Adding " + clusters.size() + " markers");
          final Comparator comparator = new Comparator<Place>() {
            @Override
            public int compare(Place first, Place second) {
              return first.name.compareTo(second.name);
            }
          };
          markerClusters.clear();
          LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
          boolean zoomToSingle = false;
          for (int i = 0; i < clusters.size(); ++i) {
            MapMarkerHolder cluster = clusters.get(i);
            // The places are sorted by name (an insertion sort, stable), and addressIndexes
            // (position to address index) moves with them
            for (int k = 1; k < cluster.places.size(); ++k)
              for (int m = k; m > 0 && comparator.compare(cluster.places.get(m - 1), cluster.places.get(m)) > 0; --m) {
                Collections.swap(cluster.places, m - 1, m);
                // Each swap of two places also swaps their address indexes, so position k still
                // maps to the address of the place now at k.
                int addressIndex = cluster.addressIndexes.get(m);
                cluster.addressIndexes.put(m, cluster.addressIndexes.get(m - 1));
                cluster.addressIndexes.put(m - 1, addressIndex);
              }
            // Load icon
            if (cluster.places.size() > 1) {
              // For a cluster of several places, the zoom bounds take each place's own coordinates
              // rather than the cluster centre.
              String categoryId = cluster.places.get(0).categoryId;
              for (Place place : cluster.places) {
                boundsBuilder.include(new LatLng(place.latitude, place.longitude));
                if (place.categoryId == null || categoryId == null || place.categoryId.compareTo(categoryId) != 0)
                  categoryId = null;
              }
              // The plain marker under key 0 is created the first time it is needed.
              if (icons.get(0) == null)
                icons.put(0, iconFactory.fromBitmap(ServerConnector.getInstance().marker));
              final int placeCount = cluster.places.size();
              // One icon per place count is downloaded, with a date 24 hours before now passed to
              // the download. Once it loads, the callback updates the marker if its id is still
              // mapped after later passes.
              if (icons.get(placeCount) == null) {
                // Load icon
                ApiClient.getInstance().downloadFileAsync(HomeActivity.this, "https://www.app-host.example/app/trapani/marker.php?n=" + placeCount, new Date(new Date().getTime() - 1000 * 60 * 60 * 24), new ApiClient.LoadCallback() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onComplete(String error, String localPath) {
                    if (error == null) {
                      float density = getResources().getDisplayMetrics().density;
                      // The downloaded image is scaled to markerDp at screen density, keeping its
                      // aspect ratio. With markerDp 40 at density 2 the target is 80 px, so a
                      // 100×120 image becomes 80×96.
                      int size = (int) (ServerConnector.getInstance().markerDp * density);
                      Bitmap bitmap = ServerConnector.getInstance().loadScaledBitmapFile(HomeActivity.this, localPath, size);
                      if (bitmap != null && bitmap.getWidth() != size)
                        bitmap = Bitmap.createScaledBitmap(bitmap, size, bitmap.getHeight() * size / bitmap.getWidth(), false);
                      final Icon icon = iconFactory.fromBitmap(bitmap);
                      icons.put(placeCount, icon);
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          MapMarkerHolder currentCluster = markerClusters.get(cluster.marker.getId());
                          if (currentCluster != null) {
                            if (currentCluster.marker != null)
                              currentCluster.marker.setIcon(icon);
                            else
                              currentCluster.markerOptions.icon(icon);
                          }
                        }
                      });
                    }
                  }
                });
                // Until the download finishes, the cluster shows the plain marker.
                cluster.markerOptions.icon(icons.get(0));
              } else
                cluster.markerOptions.icon(icons.get(placeCount));
              // Add to map
              if (i >= markers.size())
                cluster.marker = map.addMarker(cluster.markerOptions);
              else {
                // A reused marker is moved and given the new icon instead of being removed and
                // added again.
                cluster.marker = markers.get(i);
                cluster.marker.setIcon(cluster.markerOptions.getIcon());
                cluster.marker.setPosition(cluster.markerOptions.getPosition());
              }
              markerClusters.put(cluster.marker.getId(), cluster);
            } else {
              // A single place uses its category's bitmap as its icon, created once and stored on
              // the category, or the plain marker if there is none.
              Place place = cluster.places.get(0);
              Category category = null;
              if (place.categoryId != null && categoriesById.containsKey(place.categoryId)) {
                category = categoriesById.get(place.categoryId);
                if (category != null && category.bitmap != null) {
                  if (category.icon == null)
                    category.icon = iconFactory.fromBitmap(category.bitmap);
                  cluster.markerOptions.icon(category.icon);
                } else
                  cluster.markerOptions.icon(icons.get(0));
              } else
                cluster.markerOptions.icon(icons.get(0));
              // Add to map
              if (i >= markers.size())
                cluster.marker = map.addMarker(cluster.markerOptions);
              else {
                cluster.marker = markers.get(i);
                cluster.marker.setIcon(cluster.markerOptions.getIcon());
                cluster.marker.setPosition(cluster.markerOptions.getPosition());
              }
              markerClusters.put(cluster.marker.getId(), cluster);
              boundsBuilder.include(cluster.markerOptions.getPosition());
              // Only a lone single-place cluster asks for a fixed zoom instead of fitting bounds.
              if (clusters.size() == 1)
                zoomToSingle = true;
            }
          }
          // Markers beyond the cluster count are left over from an earlier pass.
          for (int i = clusters.size(); i < markers.size(); ++i) {
            map.removeMarker(markers.get(i));
          }
          // Zoom after a search. Max zoom is held at 13 while fitting, so a tight fit does not
          // zoom in past 13. The padding keeps markers clear of the search bar above and the
          // result strip below, and the cap returns to 20 in a task posted to the map view.
          if (pendingZoom && clusters.size() > 0) {
            pendingZoom = false;
            map.setMaxZoomPreference(13);
            if (!zoomToSingle) {
              int padding = (int) (50 * density);
              map.easeCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding, ((View) searchFieldHolder.getParent()).getTop() + searchBar.getTop() + searchFieldHolder.getMeasuredHeight() + padding, padding, resultsList.getMeasuredHeight() + padding), 1000);
            } else if (clusters.size() == 1)
              map.easeCamera(CameraUpdateFactory.newLatLngZoom(clusters.get(0).markerOptions.getPosition(), 13), 1000);
            mapView.post(new Runnable() {
              @Override
              public void run() {
                map.setMaxZoomPreference(20);
              }
            });
          }
        }
      });
    }
  }

  /**
   * Opens one place as a link does. It saves a snapshot for the back button, fills the field with
   * the name and main address, and runs the search (twice if the field was closed). The strip then
   * shows one horizontal row per address of that place.
   */
  public void showPlace(Place place) {
    previousResults.clear();
    previousResults.addAll(places);
    lastQuery =  searchField.getText().toString();
    String address = place.address.replaceAll("\n", ", ");
    address = String.format("%s%s%s", place.name, address.length() == 0 ? "" : ", ", address);
    searchField.setText(address);
    proposals.clear();
    proposals.add(place);
    if (searchFieldHolder.getVisibility() != View.VISIBLE)
      onSearchClick(null);
    onSearchClick(null);
    resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
    resultsList.requestLayout();
    results.clear();
    resultIndexes.clear();
    for (int i = 0; i  < place.addresses.size(); ++i) {
      results.add(place);
      resultIndexes.add(i);
    }
    resultAdapter.notifyDataSetChanged();
  }

  /** Adapter for results **/
  public class ResultAdapter extends ArrayAdapter {

    /**
     * Pixel width set by onGlobalLayout. Every row gets this width and a height of min(60% of it,
     * 180 dp).
     */
    protected float itemWidth;

    public ResultAdapter() {
      super(HomeActivity.this, R.layout.view_home_search_results_list_item, R.id.search_results_list_item_title);
    }

    /**
     * Rows come from the selected cluster when one is set, and from results otherwise;
     * getResultIndex reads the parallel address index from the same source.
     */
    public Place getResult(int i) {
      return (selectedCluster != null ? selectedCluster.places : results).get(i);
    }

    public int getResultIndex(int i) {
      return selectedCluster != null ? selectedCluster.addressIndexes.get(i) : resultIndexes.get(i);
    }

    @Override
    public int getCount() {
      // Also sets the strip's visibility and side padding, so every data change updates the
      // layout. With no rows the strip hides and resets to horizontal.
      int count = selectedCluster != null ? selectedCluster.places.size() : results.size();
      resultsList.setVisibility(count > 0 ? View.VISIBLE :  View.INVISIBLE);
      if (count == 0)
        resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
      int itemsPerRow = resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL ? 1 : count;
      // Padding centres the items, which share one row in horizontal mode. With a 1080 px list and
      // 750 px items, one item gives (1080 − 750) / 2 = 165 per side; two items give a negative
      // value, clamped to 0.
      int padding = (int) Math.max((resultsList.getMeasuredWidth() - itemsPerRow * itemWidth) / 2, 0);
      if (resultsList.getPaddingLeft() != padding)
        resultsList.setPadding(padding, 0, padding, 0);
      return count;
    }

    @Override
    public Object getItem(int i) {
      return getResult(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      view = super.getView(position, view, parent);
      view.getLayoutParams().width = (int) itemWidth;
      view.getLayoutParams().height = (int) Math.min(itemWidth * 0.6, 180 * density);
      Place place = getResult(position);
      if (place != null) {
        // The row's own address, chosen through the parallel index, so one place can fill several
        // rows.
        Address address = place.addresses.get(getResultIndex(position));
        LoadingImageView imageView = ((LoadingImageView) view.findViewById(R.id.search_results_list_item_image));
        // Places without an image show a fixed placeholder drawable, centred inside rather than
        // cropped.
        if (place.imageUrl.length() > 0) {
          imageView.loadImage(place.imageUrl, place.lastModified);
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
          imageView.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.no_image));
          imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        ((TextView) view.findViewById(R.id.search_results_list_item_title)).setText(place.name);
        ((TextView) view.findViewById(R.id.search_results_list_item_text)).setText(place.text + "\n");
        View divider = view.findViewById(R.id.search_results_list_item_divider);
        // The divider separates rows only in the vertical list.
        divider.setVisibility(resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL ? View.VISIBLE : View.GONE);
        Category category = null;
        if (place.categoryId != null && categoriesById.containsKey(place.categoryId))
          category = categoriesById.get(place.categoryId);
        // The subtitle is the category name. For places with several addresses it is this row's
        // address instead, or its coordinates when the address is blank, followed by city and
        // country, each preceded by a comma only when present.
        String subtitle = category != null ? category.name : "";
        if (place.addresses.size() > 1) {
          subtitle = address.address != null && !address.address.isEmpty() ? address.address.replace("\n", ", ") : address.latitude + " " + address.longitude;
          subtitle += String.format("%s%s%s%s", address.city != null && !address.city.isEmpty() ? ", " : "", address.city != null && !address.city.isEmpty() ? address.city : "", address.country != null && !address.country.isEmpty() ? ", " : "", address.country != null && !address.country.isEmpty() ? address.country : "");
        }
        ((TextView) view.findViewById(R.id.search_results_list_item_subtitle)).setText(subtitle);
        // Icon priority: the place's icon, then the category's icon, then a fully transparent
        // drawable.
        if (place.iconUrl.length() > 0) {
          ((LoadingImageView) view.findViewById(R.id.search_results_list_item_icon)).loadImage(place.iconUrl, place.lastModified);
        } else if (category != null && category.iconUrl != null) {
          ((LoadingImageView) view.findViewById(R.id.search_results_list_item_icon)).loadImage(category.iconUrl, category.lastModified);
        } else {
          ((LoadingImageView) view.findViewById(R.id.search_results_list_item_icon)).setImageDrawable(new ColorDrawable(0x00FFFFFF));
        }
        view.findViewById(R.id.search_results_list_item_heart_holder).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.search_results_list_item_heart_counter)).setText(String.valueOf(place.numLikes));
        // Event icon
        boolean hasEvent = false;
        // The event badge shows when an event content is still valid and, among its first quantity
        // events, one is published, past its publish date and not yet ended.
        for (Content content : place.contents)
          if (content.type == Content.ContentType.EVENT && content.validThrough.compareTo(new Date()) > 0)
            for (int j = 0; j < content.quantity && j < content.events.size(); ++j) {
              Event event = content.events.get(j);
              if (event.published && event.publishDate.compareTo(new Date()) < 0 && event.endDate.compareTo(new Date()) > 0)
                hasEvent = true;
            }
        view.findViewById(R.id.search_results_list_item_event_icon).setVisibility(hasEvent ? View.VISIBLE : View.GONE);
      }

      return view;
    }
  }

  /** Adapter for proposals */
  public class ProposalAdapter extends ArrayAdapter {
    /**
     * The single row shown when there are no proposals; its name is the no-result text.
     */
    private Place placeholderProposal = new Place();

    public ProposalAdapter() {
      super(HomeActivity.this, R.layout.view_home_search_proposals_list_item, R.id.search_proposals_list_item_title);
      placeholderProposal.name = getString(R.string.search_noResult);
    }

    /**
     * Indexes past the proposals return the placeholder, which covers the extra row getCount
     * reports when the list is empty.
     */
    public Place getProposal(int i) {
      return i < proposals.size() ? proposals.get(i) : placeholderProposal;
    }

    @Override
    public int getCount() {
      // At least one row, so the placeholder can show a progress indicator while searching or the
      // no-result text otherwise.
      int count = Math.max(1, proposals.size());
      // getCount also drives the search layout. The proposal list shows only when there is text in
      // a visible, focused field, and the filters show when the field is open and focused with the
      // proposals hidden.
      proposalsList.setVisibility((searchField.getText().length() != 0 && searchField.getVisibility() == View.VISIBLE) && getCurrentFocus() == searchField ? View.VISIBLE : View.GONE);
      filterHolder.setVisibility((searchFieldHolder.getVisibility() == View.VISIBLE && proposalsList.getVisibility() != View.VISIBLE) && getCurrentFocus() == searchField ? View.VISIBLE : View.GONE);
      // Proposals and results never show together. Once proposals close, the result adapter is
      // refreshed so its getCount can show the strip again.
      if (proposalsList.getVisibility() == View.VISIBLE && resultsList.getVisibility() == View.VISIBLE)
        resultsList.setVisibility(View.INVISIBLE);
      else if (proposalsList.getVisibility() != View.VISIBLE && resultsList.getVisibility() != View.VISIBLE)
        resultAdapter.notifyDataSetChanged();
      // A vertical result list is resized here with the same rules as onGlobalLayout. A resize
      // returns early and skips sizing the proposal list.
      if (resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL) {
        int resultCount = resultAdapter.getCount();
        int maxHeight = (int) (180 * density);
        int height = (int) Math.min(maxHeight, resultsList.getMeasuredWidth() * 0.6);
        View parent = (View) listButton.getParent();
        height = (int) Math.min(height * resultCount, mapView.getMeasuredHeight() - parent.getTop() - parent.getMeasuredHeight() - 50 * getResources().getDisplayMetrics().density);
        if (resultsList.getMeasuredHeight() != height) {
          resultsList.getLayoutParams().height = height;
          resultsList.requestLayout();
          return count;
        }
      } else {
        int padding = 100;
        float percentage = 0.8f;
        int maxHeight = (int) ((mapView.getMeasuredHeight() - padding - ((View) proposalsList.getParent()).getTop()) * percentage);
        // Proposal rows are 40 dp each, capped at 80% of the map height below the proposal list's
        // parent, less 100 px. Three rows at density 2 give 240 px.
        int height = (int) Math.min(count * 40 * density, maxHeight);
        if (proposalsLayoutParams.height != height) {
          proposalsLayoutParams.height = height;
          proposalsList.requestLayout();
        }
      }
      return count;
    }

    @Override
    public Object getItem(int i) {
      return getProposal(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      view = super.getView(position, view, parent);
      Place proposal = getProposal(position);
      // A real proposal shows its name, address, city and country joined by commas. The
      // placeholder shows a spinner while searching and its no-result title otherwise.
      if (proposal != placeholderProposal) {
        view.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.GONE);
        view.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.VISIBLE);
        TextView textView = ((TextView) view.findViewById(R.id.search_proposals_list_item_title));
        String address = proposal.address.replaceAll("\n", ", ");
        address += String.format("%s%s%s%s", proposal.city != null && !proposal.city.isEmpty() ? ", " : "", proposal.city != null && !proposal.city.isEmpty() ? proposal.city : "", proposal.country != null && !proposal.country.isEmpty() ? ", " : "", proposal.country != null && !proposal.country.isEmpty() ? proposal.country : "");
        textView.setText(String.format("%s%s%s", proposal.name, address.length() == 0 ? "" : ", ", address));
      } else if (searching) {
        view.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.VISIBLE);
        view.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.GONE);
      } else {
        view.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.GONE);
        view.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.VISIBLE);
      }
      return view;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
      System.gc();
    }
  };
}
