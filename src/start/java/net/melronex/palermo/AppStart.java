/*
 * Runs as a Robolectric JUnit test. It starts GatewayServer from a seed file, writes the gateway's
 * address into the app's "settings" preferences as server_url, and launches the package's launch
 * activity. It then drives the main looper until the "database" preferences hold a last_request
 * time or 30 s have passed. Finally it prints the visible texts and the map's marker count and
 * saves a PNG of the decor view. The gateway is stopped in a finally block even when a step
 * throws.
 */
package net.melronex.palermo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.gateway.GatewayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Starts the gateway stand-in from its seed on 127.0.0.1, points the
 * app's server setting at it, launches the manifest's MAIN/LAUNCHER activity, lets the first sync finish,
 * prints the texts on screen and writes a screenshot to target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The seed path can be overridden with the gateway.seed system property.
        GatewayServer gateway = GatewayServer.start(new File(System.getProperty("gateway.seed", "stubs/gateway/seed.json")), 0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // commit, unlike apply, writes synchronously, so the value is stored before the
            // activity is built.
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("server_url", gateway.address()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the manifest's launch intent, so the test follows whichever
            // activity is declared there.
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();

            // Let the first sync finish: it stores the time of the last request, then the screen fills in.
            long end = System.currentTimeMillis() + 30000, synced = 0;
            // The loop ends 30 s after start, or 3 s after last_request was first seen non-zero,
            // whichever comes first. If it appears at 4 s the loop stops near 7 s; if it never
            // appears, at 30 s.
            while (System.currentTimeMillis() < end && (synced == 0 || System.currentTimeMillis() < synced + 3000)) {
                // Each pass runs the queued main-thread tasks so posted callbacks reach the UI,
                // and the 50 ms sleep gives other threads time to post them.
                shadowOf(Looper.getMainLooper()).idle();
                if (synced == 0 && app.getSharedPreferences("database", Context.MODE_PRIVATE).getLong("last_request", 0) != 0)
                    synced = System.currentTimeMillis();
                Thread.sleep(50);
            }
            System.out.println(synced == 0 ? "The first sync did not finish." : "The first sync finished.");

            View map = activity.findViewById(R.id.mapview);
            // The marker count is printed only when the view is a MapView and its callback runs
            // during the idle call that follows.
            if (map instanceof MapView)
                ((MapView) map).getMapAsync(mapboxMap -> System.out.println(mapboxMap.getMarkers().size() + " markers on the map"));
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("Texts on screen of " + main.getSimpleName() + ":");
            printTexts(root);
            // The bitmap uses the decor view's laid-out size, which the w360dp-h640dp-xhdpi
            // qualifiers fix. At xhdpi the 360 dp width is 720 px.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Written under project.build.directory, or under target when that property is unset.
            File png = new File(System.getProperty("project.build.directory", "target"), "start-screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            gateway.stop();
        }
    }

    private static void printTexts(View view) {
        // Views that are not VISIBLE are skipped together with all their children, so only text
        // that can be seen is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
