package net.melronex.palermo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import net.melronex.palermo.cache.CacheDatabase;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.CategoriesActivity;
import net.melronex.palermo.ui.activity.HomeActivity;
import net.melronex.palermo.ui.activity.TutorialActivity;
import net.melronex.palermo.ui.activity.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs (1-4, 7, 12, 13, 31) and its search filtering. */
public class HomeJobsTest extends GatewayTestBase {
    /**
     * Each constant is a row as rows() builds it: place name, then one of its addresses. Mercato
     * Vecchio and Trattoria del Molo have two addresses each, so they give two rows.
     */
    private static final String ALBERGO = "Albergo del Giardino, Via del Giardino 8", CAFFE = "Caffe dei Quattro Angoli, Via degli Angoli 2",
            CHIOSTRO = "Chiostro di Pietra, Corso del Chiostro 40", MERCATO = "Mercato Vecchio, Via del Mercato 12",
            MERCATO_2 = "Mercato Vecchio, Piazza del Mercato 1", TEATRO = "Teatro Piccolo, Piazza del Teatro 3",
            MOLO = "Trattoria del Molo, Via del Molo 1", MOLO_2 = "Trattoria del Molo, Via della Marina 20";
    /**
     * Kept in String sort order because it is compared with sorted row lists: Piazza sorts before
     * Via, and "del Molo" before "della" because the space sorts before 'l'.
     */
    private static final List<String> ALL = Arrays.asList(ALBERGO, CAFFE, CHIOSTRO, MERCATO_2, MERCATO, TEATRO, MOLO, MOLO_2);

    @Test
    public void startSyncsStoresAndShowsClusteredMarkers() throws Exception {
        startHome(new Intent());
        assertTrue(startedTutorial());
        // Fewer markers than rows shows that nearby addresses are merged into cluster markers at
        // the start zoom.
        assertTrue(map.getMarkers().size() < ALL.size());
        assertOnMap(ALL);
        // Six cached places back the eight rows.
        assertEquals(6, CacheDatabase.getInstance(app).searchUsers(null).size());

        // The next start restores the cache and asks only for changes: a place the server forgot stays.
        synchronized (gateway) {
            gateway.places.remove("place-albergo");
        }
        startHome(new Intent());
        // The tutorial is not started again, and startedTutorial drains every screen the new
        // activity started.
        assertFalse(startedTutorial());
        assertOnMap(ALL);
    }

    @Test
    public void searchProposesShowsResultsAndRestores() throws Exception {
        startHome(new Intent());
        EditText field = home.findViewById(R.id.search_field);
        home.findViewById(R.id.search_button).performClick();
        // The search button opens the filter row together with the field.
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_field_filter_holder).getVisibility());
        home.findViewById(R.id.search_field_filter_city).performClick();
        // Unticking the city filter is saved at once in the activity's preferences. The default of
        // true in the read makes a missing key fail the check.
        assertFalse(home.getPreferences(Context.MODE_PRIVATE).getBoolean("search_field_filter_city", true));

        // Proposal rows carry city and country after the address, unlike strip rows, and only one
        // of Molo's two addresses is proposed.
        assertEquals(Arrays.asList("Trattoria del Molo, Via del Molo 1, Palermo, Italy"), propose("molo"));
        ListView proposals = home.findViewById(R.id.search_proposals_list);
        assertEquals(View.VISIBLE, proposals.getVisibility());
        // Choosing the proposal writes "name, address" into the field and lists every address of
        // that place in the strip, with the camera at zoom 13.
        proposals.performItemClick(proposals.getChildAt(0), 0, 0);
        assertEquals(MOLO, field.getText().toString());
        assertEquals(Arrays.asList(MOLO, MOLO_2), rows());
        assertOnMap(Arrays.asList(MOLO, MOLO_2));
        assertEquals(13, map.getCameraPosition().zoom, 0.01);

        home.findViewById(R.id.search_back_button).performClick();
        // Back hides the whole search field holder.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
        overview(); // the camera stays zoomed in: pan back to see every place
        assertOnMap(ALL);

        home.findViewById(R.id.search_button).performClick();
        // A second press of the search button runs the search on the typed text without choosing a
        // proposal. The strip then holds all four addresses of the two matching places.
        assertEquals(2, propose("fish").size());
        home.findViewById(R.id.search_button).performClick();
        assertEquals(Arrays.asList(MERCATO_2, MERCATO, MOLO, MOLO_2), sorted(rows()));
        assertOnMap(Arrays.asList(MERCATO_2, MERCATO, MOLO, MOLO_2));
        assertEquals(13, map.getCameraPosition().zoom, 0.01);
        // Clear empties the field and brings the menu button back; the camera again needs
        // overview() before every place is visible.
        click(home, R.string.home_clear);
        assertEquals("", field.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_button).getVisibility());
        overview();
        assertOnMap(ALL);
    }

    @Test
    public void mapClusterTapListsItsPlacesAndListButtonToggles() throws Exception {
        startHome(new Intent());
        TwoWayView strip = home.findViewById(R.id.search_results_list);
        // The list button turns the strip vertical and fills it with every row. Its order is not
        // asserted, hence sorted(). Pressed again, the strip goes back to horizontal and empty.
        home.findViewById(R.id.list_button).performClick();
        assertEquals(TwoWayView.Orientation.VERTICAL, strip.getOrientation());
        assertEquals(ALL, sorted(rows()));
        home.findViewById(R.id.list_button).performClick();
        assertEquals(TwoWayView.Orientation.HORIZONTAL, strip.getOrientation());
        assertEquals(0, rows().size());

        Marker marker = map.getMarkers().get(0);
        // Tapping a cluster marker fills the horizontal strip with every row in the cluster, more
        // than one.
        tap(marker);
        List<String> cluster = rows();
        assertTrue(cluster.toString(), cluster.size() > 1);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(TwoWayView.Orientation.HORIZONTAL, strip.getOrientation());
        // The list button keeps those cluster rows, in the same order, rather than listing every
        // place.
        home.findViewById(R.id.list_button).performClick();
        assertEquals(TwoWayView.Orientation.VERTICAL, strip.getOrientation());
        assertEquals(cluster, rows());

        // A tap at the map's corner, away from the markers, empties and hides the strip.
        tap(1, 1);
        assertEquals(0, rows().size());
        assertEquals(View.INVISIBLE, strip.getVisibility());

        // A zoom rebuilds the markers at once, on the UI thread where the map is used
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.1141, 13.3625), 16));
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void categoriesChooseWhatShowsAndAreSaved() throws Exception {
        startHome(new Intent());
        click(home, R.string.home_categories);
        // The categories screen is started for a result with request code 98, and the test builds
        // that activity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(98, started.requestCode);
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, started.intent).setup().get();
        RecyclerView list = categories.findViewById(R.id.categories_list);

        click(categories, R.string.categories_none);
        // Four categories are shown, and "none" and "all" set every row's selected state.
        assertEquals(Arrays.asList(false, false, false, false), selection(list));
        click(categories, R.string.categories_all);
        assertEquals(Arrays.asList(true, true, true, true), selection(list));
        // The label's parent is the row that takes the click and carries the selected state.
        View culture = (View) find(list, "Culture").getParent();
        culture.performClick();
        assertFalse(culture.isSelected());
        click(categories, R.string.categories_back);
        assertTrue(categories.isFinishing());

        // The result is handed to home by hand, with the code the categories screen set and no
        // data.
        shadowOf(home).receiveResult(started.intent, shadowOf(categories).getResultCode(), null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_button).getVisibility());
        // Hiding Culture takes Chiostro and Teatro off the map, and the choice is stored in the
        // cache database as shown = false.
        assertOnMap(Arrays.asList(ALBERGO, CAFFE, MERCATO_2, MERCATO, MOLO, MOLO_2));
        assertFalse(CacheDatabase.getInstance(app).getCategories().get("cat-culture").shown);
    }

    @Test
    public void showOnMapSearchesThePlaceAddress() throws Exception {
        // The link opens Trattoria del Molo, so the strip holds its two addresses; row 1 is Via
        // della Marina 20.
        startHome(new Intent(Intent.ACTION_VIEW, Uri.parse("trapani://place-molo")));
        TwoWayView strip = home.findViewById(R.id.search_results_list);
        strip.performItemClick(strip.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The place page is started for a result with request code 100.
        assertEquals(100, started.requestCode);
        UserActivity page = Robolectric.buildActivity(UserActivity.class, started.intent).setup().get();
        click(page, R.string.user_show_on_map);
        assertTrue(page.isFinishing());

        shadowOf(home).receiveResult(started.intent, shadowOf(page).getResultCode(), null);
        // The field takes the address of the row that was opened, not the place's first one.
        assertEquals(MOLO_2, ((EditText) home.findViewById(R.id.search_field)).getText().toString());
        // The camera goes to that address alone; later marker passes show every address again.
        waitFor("the camera on the address", () -> Math.abs(map.getCameraPosition().target.getLatitude() - 38.1179) < 0.0001);
        assertEquals(13.3701, map.getCameraPosition().target.getLongitude(), 0.0001);
        assertEquals(13, map.getCameraPosition().zoom, 0.01);
        assertOnMap(Arrays.asList(MOLO, MOLO_2));

        // Back restores the search before it: the place opened by the link.
        home.findViewById(R.id.search_back_button).performClick();
        assertEquals(MOLO, ((EditText) home.findViewById(R.id.search_field)).getText().toString());
        assertOnMap(Arrays.asList(MOLO, MOLO_2));
    }

    @Test
    public void linkOpensThePlaceAtStartAndWhileRunning() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("trapani://place-molo"));
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        startHome(link);
        assertEquals(Arrays.asList(MOLO, MOLO_2), rows());
        TwoWayView strip = home.findViewById(R.id.search_results_list);
        // Tapping a row opens the place page and makes that place ServerConnector's selected one.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        assertEquals(UserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("place-molo", ServerConnector.getInstance().selectedUser.uid);

        // A link that arrives while the screen runs goes through newIntent and replaces the strip
        // with the linked place's single row once its search is done.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("trapani://place-teatro")));
        waitFor("the linked place", () -> rows().equals(Arrays.asList(TEATRO)));
        assertEquals(TEATRO, ((EditText) home.findViewById(R.id.search_field)).getText().toString());
    }

    @Test
    public void myLocationButtonRecentresOnTheNextFix() throws Exception {
        startHome(new Intent());
        // The screen asks for location permission on start, and until it is granted the
        // my-location button stays hidden.
        String[] permissions = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        View button = home.findViewById(R.id.my_location_button);
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(home.getApplication()).grantPermissions(permissions);
        // The permission result is delivered by hand after grantPermissions, so later permission
        // checks see the grant too.
        home.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, button.getVisibility());
        // The location layer: the stand-in plugin's view, the map view's first child.
        assertEquals(View.VISIBLE, ((ViewGroup) home.findViewById(R.id.mapview)).getChildAt(0).getVisibility());
        // Granting turns location services on, saved in the "Map" preferences.
        assertTrue(app.getSharedPreferences("Map", Context.MODE_PRIVATE).getBoolean("location_services", false));

        // A fix alone does not move the camera: it stays at the start view, the same centre
        // overview() uses.
        fix(38.13, 13.34);
        LatLng start = map.getCameraPosition().target;
        assertEquals(38.125067, start.getLatitude(), 0.0001);
        // The button centres on the last fix and then follows only the next one (38.11, at zoom
        // 13); the fix after that leaves the camera where it was.
        button.performClick();
        assertEquals(38.13, map.getCameraPosition().target.getLatitude(), 0.0001);
        fix(38.11, 13.36);
        assertEquals(38.11, map.getCameraPosition().target.getLatitude(), 0.0001);
        assertEquals(13.36, map.getCameraPosition().target.getLongitude(), 0.0001);
        assertEquals(13, map.getCameraPosition().zoom, 0.01);
        fix(38.12, 13.35);
        assertEquals(38.11, map.getCameraPosition().target.getLatitude(), 0.0001);

        // Closed, the screen stops its location updates
        controller.pause().stop().destroy();
        // After pause, stop and destroy, no listener remains registered with the LocationManager.
        assertEquals(0, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
    }

    @Test
    public void languageChangeClearsTheCacheThenSyncsAll() throws Exception {
        // The default locale is JVM-wide, so the finally block restores it for later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            startHome(new Intent());
            synchronized (gateway) {
                gateway.places.remove("place-albergo");
            }
            // A new HomeActivity started in Italian finds the stored language changed, clears the
            // cache and says so in a dialog closed with its neutral button.
            Locale.setDefault(Locale.ITALIAN);
            controller = Robolectric.buildActivity(HomeActivity.class).setup();
            home = controller.get();
            trackFocus();
            dialog(R.string.db_cacheCleared);
            press(DialogInterface.BUTTON_NEUTRAL);
            // The sync after clearing has no Albergo; unlike a restart in the same language, the
            // cached copy of the removed place is gone.
            map = map();
            List<String> rest = new ArrayList<>(ALL);
            rest.remove(ALBERGO);
            assertOnMap(rest);
            // The new language is saved as "it" in the "database" preferences.
            assertEquals("it", app.getSharedPreferences("database", Context.MODE_PRIVATE).getString("locale", ""));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void searchFilteringRules() throws Exception {
        synchronized (gateway) {
            // The first address of the Mercato extra is moved to Monreale, so one place has
            // addresses in two cities.
            gateway.extras.get("extra-mercato-address").getJSONArray("content").getJSONObject(0).put("city", "Monreale");
            // A place with no category yet is neither listed nor proposed
            JSONObject place = new JSONObject(gateway.places.get("place-albergo").toString()).put("uid", "place-new");
            place.remove("category_id");
            // place-new copies Albergo's data under a new uid, without category_id.
            gateway.places.put("place-new", place);
        }
        startHome(new Intent());
        home.findViewById(R.id.list_button).performClick();
        // place-new is not among the listed rows, so the list is still ALL.
        assertEquals(ALL, sorted(rows()));
        home.findViewById(R.id.list_button).performClick();
        home.findViewById(R.id.search_button).performClick();
        String none = app.getString(R.string.search_noResult);
        // All filters: every word must be in the name, text, category or an event, or in an address's city or country.
        assertEquals(Arrays.asList("Trattoria del Molo"), names(propose("MOLO, Palermo.")));
        // Every word must match; "roma" matches nothing, so the only row is the no-result text.
        assertEquals(Arrays.asList(none), names(propose("molo roma")));
        assertEquals(Arrays.asList("Trattoria del Molo"), names(propose("wine")));
        assertEquals(Arrays.asList("Chiostro di Pietra", "Teatro Piccolo"), names(propose("culture")));
        // Six proposals, as many as the listed places; place-new adds none.
        assertEquals(6, propose("italy").size());
        assertEquals(Arrays.asList("Mercato Vecchio"), names(propose("monreale")));
        // Without the name filter, names no longer match; without country, countries neither.
        home.findViewById(R.id.search_field_filter_name).performClick();
        assertEquals(Arrays.asList(none), names(propose("molo")));
        // With the name filter off, country still matches, hence six again.
        assertEquals(6, propose("italy").size());
        home.findViewById(R.id.search_field_filter_country).performClick();
        assertEquals(Arrays.asList(none), names(propose("italy")));
        // With only the city filter left, "palermo" still finds six.
        assertEquals(6, propose("palermo").size());
        home.findViewById(R.id.search_field_filter_city).performClick();
        assertEquals(Arrays.asList(none), names(propose("palermo")));
        // Only the name filter: every word must be in the name, text or an event.
        home.findViewById(R.id.search_field_filter_name).performClick();
        assertEquals(Arrays.asList("Trattoria del Molo"), names(propose("molo")));
        assertEquals(Arrays.asList(none), names(propose("molo palermo")));
        // Places of hidden categories are never proposed.
        home.findViewById(R.id.search_field_filter_city).performClick();
        ServerConnector.getInstance().categories.get("cat-culture").shown = false;
        // Hiding Culture in ServerConnector's categories removes its two places: four of the six
        // remain.
        assertEquals(4, propose("palermo").size());
        // Only the addresses that match the city are kept.
        propose("monreale");
        ListView proposals = home.findViewById(R.id.search_proposals_list);
        proposals.performItemClick(proposals.getChildAt(0), 0, 0);
        // Picking the Monreale proposal keeps only the address in that city on the map, MERCATO_2.
        assertOnMap(Arrays.asList(MERCATO_2));
    }

    /** Whether the tutorial was among the screens started (all are taken). */
    private boolean startedTutorial() {
        // Drains every started intent of the current home, so a later check starts empty; a screen
        // that is not the tutorial does not end the loop.
        boolean started = false;
        for (Intent intent; (intent = shadowOf(home).getNextStartedActivity()) != null; )
            started |= intent.getComponent() != null && intent.getComponent().getClassName().equals(TutorialActivity.class.getName());
        return started;
    }

    /** Moves the map back to the start's view. */
    private void overview() {
        // The same centre as the start camera checked in the location test, at zoom 11, where
        // every place shows.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.125067, 13.356593), 11));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The simulated fix goes to the registered listeners, and idle runs what they post on the
        // main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The strip's rows: place name and the row's address. */
    private List<String> rows() {
        // getResultIndex picks which of the row's place addresses to print, so a place with two
        // addresses gives two distinct rows.
        HomeActivity.ResultAdapter adapter = (HomeActivity.ResultAdapter) ((TwoWayView) home.findViewById(R.id.search_results_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getResult(i).name + ", " + adapter.getResult(i).addresses.get(adapter.getResultIndex(i)).address);
        return rows;
    }

    /** The rows of every marker on screen, tapped one by one; then a tap beside them. */
    private List<String> placesOnMap() {
        List<String> rows = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            tap(marker);
            rows.addAll(rows());
        }
        // The final tap clears the strip, so the next read does not start with rows from the last
        // marker.
        tap(1, 1);
        return sorted(rows);
    }

    private void assertOnMap(List<String> expected) throws Exception {
        try {
            // Marker rebuilds and taps land asynchronously, so the comparison is retried until it
            // holds or waitFor times out.
            waitFor("the places on the map", () -> expected.equals(placesOnMap()));
        } catch (AssertionError e) {
            // On a timeout, one more comparison reports the difference; if that one passes after
            // all, the timeout is still thrown.
            assertEquals(expected, placesOnMap());
            throw e;
        }
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        // A row without ", " is kept whole.
        for (String row : rows)
            names.add(row.split(", ")[0]);
        return names;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list, so the caller's list changes too.
        Collections.sort(list);
        return list;
    }

    private List<Boolean> selection(RecyclerView list) {
        // Idles first so the RecyclerView has laid out its rows; only rows that have a child view
        // are read.
        idle();
        List<Boolean> selection = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            selection.add(list.getChildAt(i).isSelected());
        return selection;
    }
}
