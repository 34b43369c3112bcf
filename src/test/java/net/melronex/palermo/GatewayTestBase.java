package net.melronex.palermo;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import net.melronex.palermo.cache.CacheDatabase;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.HomeActivity;
import net.melronex.palermo.ui.activity.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the gateway stand-in from its seed for each test and points the app at it; the steps a
 * user takes through the app's own controls, shared by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class GatewayTestBase {
    protected GatewayServer gateway;
    protected Context app;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;
    protected MapboxMap map;
    protected MenuActivity menu;

    /** The app's singletons outlive a test in Robolectric's sandbox: this stands for a new process. */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {ServerConnector.class, CacheDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startGateway() throws Exception {
        newProcess();
        gateway = GatewayServer.start(new File(System.getProperty("gateway.seed")), 0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", gateway.address()).commit();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher (or a link) does and waits for the first sync's markers. */
    protected void startHome(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        trackFocus();
        map = map();
        waitFor("the markers", () -> !map.getMarkers().isEmpty() && home.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /** Robolectric's Activity.getCurrentFocus() answers only what was set: keep it on the focused view. */
    protected void trackFocus() {
        HomeActivity activity = home;
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(now));
    }

    protected MapboxMap map() {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) home.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Types the query into the home screen's search field and returns the proposal rows once the search is done. */
    protected List<String> propose(String query) throws Exception {
        ((EditText) home.findViewById(R.id.search_field)).setText(query);
        ListView list = home.findViewById(R.id.search_proposals_list);
        waitFor("the proposals", () -> list.getAdapter().getView(0, null, list)
                .findViewById(R.id.search_proposals_list_item_activity_indicator).getVisibility() == View.GONE);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.search_proposals_list_item_title)));
        return rows;
    }

    protected void tap(float x, float y) {
        View view = home.findViewById(R.id.mapview);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the marker where the map shows it. */
    protected void tap(Marker marker) {
        PointF point = map.getProjection().toScreenLocation(marker.getPosition());
        tap(point.x, point.y);
    }

    /** Starts the app (unless it runs) and opens the menu with the home screen's menu button. */
    protected MenuActivity menu() throws Exception {
        if (home == null)
            startHome(new Intent());
        home.findViewById(R.id.menu_button).performClick();
        menu = Robolectric.buildActivity(MenuActivity.class, started(home, MenuActivity.class)).setup().get();
        idle();
        return menu;
    }

    /** Logs in through the menu's login page and waits for the view shown then. */
    protected MenuActivity loggedIn(String email, String password, int shownId) throws Exception {
        menu();
        click(menu, R.string.menu_login);
        ((EditText) menu.findViewById(R.id.login_email)).setText(email);
        ((EditText) menu.findViewById(R.id.login_password)).setText(password);
        menu.findViewById(R.id.login_button).performClick();
        waitFor("the screen after login", () -> menu.findViewById(shownId) != null);
        return menu;
    }

    /** The menu page on top (the page it replaced may still be sliding out). */
    protected Fragment top() {
        return menu.getFragmentManager().findFragmentById(R.id.menu_fragment);
    }

    protected View view(int id) {
        return top().getView().findViewById(id);
    }

    protected void waitForPage(Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
    }

    /** The next screen of that type that the activity started (the ones started before it are passed). */
    protected Intent started(Activity activity, Class<?> type) throws Exception {
        Intent[] found = {null};
        waitFor(type.getSimpleName(), () -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        // The ones started before it are older: they are passed, with their requests for a result
        while (shadowOf(activity).getNextStartedActivity() != null || shadowOf(activity).getNextStartedActivityForResult() != null)
            ;
        return found[0];
    }

    /** The shown view whose text or description is the given text, or null. */
    protected static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Clicks the shown control labelled with that string and runs what it posts. */
    protected void click(View root, int label) {
        View view = find(root, app.getString(label));
        assertNotNull(app.getString(label), view);
        assertTrue(app.getString(label), view.performClick());
        idle();
    }

    protected void click(Activity activity, int label) {
        click(activity.getWindow().getDecorView(), label);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The latest dialog, once it shows that message. */
    protected Dialog dialog(String message) throws Exception {
        try {
            waitFor("a dialog: " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && message.equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))));
        } catch (AssertionError e) {
            assertEquals(message, text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
            throw e;
        }
        return ShadowDialog.getLatestDialog();
    }

    protected Dialog dialog(int message) throws Exception {
        return dialog(app.getString(message));
    }

    /** Presses a button of the latest dialog; the dialog hands the click on through the main looper. */
    protected static void press(int which) {
        ShadowDialog.getLatestDialog().findViewById(which == BUTTON_POSITIVE ? android.R.id.button1
                : which == BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3).performClick();
        idle();
    }
}
