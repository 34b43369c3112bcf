package net.melronex.palermo;

import android.content.Context;
import android.os.Looper;

import net.melronex.palermo.cache.CacheDatabase;
import net.melronex.palermo.server.ServerConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the gateway stand-in from its seed for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class GatewayTestBase {
    protected GatewayServer gateway;
    protected Context app;

    @Before
    public void startGateway() throws Exception {
        // The app's singletons outlive a test in Robolectric's sandbox: start each test afresh.
        for (Class<?> type : new Class<?>[] {ServerConnector.class, CacheDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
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
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
