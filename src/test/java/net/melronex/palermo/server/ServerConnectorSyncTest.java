/*
 * Drives ServerConnector's syncData, login and restoreCache against the gateway that
 * GatewayTestBase provides. It then checks CacheDatabase, the connector's in-memory maps
 * (userIndex, categories, currentUser) and the "database" preferences. Each call reports through a
 * callback; answer() turns that into an {error, result} pair and waits for it. Between syncs,
 * tests change the gateway's records while holding its monitor, and delete() writes a record's
 * deleted form. The sync that follows then shows how the app handles changes, deletions and
 * newer_than.
 */
package net.melronex.palermo.server;

import android.content.Context;
import android.content.SharedPreferences;

import net.melronex.appcore.api.ApiClient;
import net.melronex.palermo.GatewayTestBase;
import net.melronex.palermo.R;
import net.melronex.palermo.cache.CacheDatabase;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.Content;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.*;

/** syncData against the gateway: deletions, newer_than, the logged-in owner; restoreCache's result. */
public class ServerConnectorSyncTest extends GatewayTestBase {

    /**
     * The callback may run on another thread: AtomicReference makes its pair visible here, and
     * waitFor polls until the pair is set. A successful sync answers {null, true}; an error
     * message, when there is one, comes first.
     */
    private Object[] answer(Consumer<ServerConnector.ResultCallback> call) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((error, result) -> answer.set(new Object[] {error, result}));
        waitFor("the answer", () -> answer.get() != null);
        return answer.get();
    }

    /**
     * ask is passed to syncData. As laterSyncAsksOnlyForNewerRecords shows, true asks only for
     * records newer than the last request and false fetches everything again.
     */
    private Object[] sync(boolean ask) throws Exception {
        return answer(callback -> ServerConnector.getInstance().syncData(app, ask, callback));
    }

    private Object[] restore() throws Exception {
        return answer(callback -> ServerConnector.getInstance().restoreCache(app, callback));
    }

    /**
     * Replaces the record with its deleted form dated now, so it is newer than any earlier
     * request; an extra keeps its user_uid. The uid must already be in records, because has() is
     * called on records.get(uid).
     */
    private void delete(Map<String, JSONObject> records, String uid) throws Exception {
        synchronized (gateway) {
            JSONObject deleted = new JSONObject().put("uid", uid).put("deleted", 1).put("last_modified", ApiClient.dateFormat.format(new Date()));
            records.put(uid, records.get(uid).has("user_uid") ? deleted.put("user_uid", records.get(uid).get("user_uid")) : deleted);
        }
    }

    private CacheDatabase db() {
        return CacheDatabase.getInstance(app);
    }

    /**
     * Collects the uids of the extras currently in the cache.
     */
    private List<String> extraUids() {
        List<String> uids = new ArrayList<>();
        for (Content extra : db().getExtras())
            uids.add(extra.uid);
        return uids;
    }

    /**
     * The preferences where the tests below find last_request and locale.
     */
    private SharedPreferences database() {
        return app.getSharedPreferences("database", Context.MODE_PRIVATE);
    }

    @Test
    public void recordsDeletedOnTheGatewayLeaveTheCache() throws Exception {
        // The first sync fills the cache, so the deletions below have something to remove.
        assertArrayEquals(new Object[] {null, true}, sync(true));
        delete(gateway.places, "place-teatro");
        delete(gateway.extras, "extra-albergo-photo");
        delete(gateway.categories, "cat-hotel");

        // The second sync drops the deleted place, extra and category, and removes the place from
        // userIndex. place-albergo survives the loss of its photo extra, and so does its video
        // extra.
        assertArrayEquals(new Object[] {null, true}, sync(true));
        assertNull(db().getUser("place-teatro"));
        assertNotNull(db().getUser("place-albergo"));
        assertFalse(extraUids().contains("extra-albergo-photo"));
        assertTrue(extraUids().contains("extra-albergo-video"));
        assertFalse(db().getCategories().containsKey("cat-hotel"));
        assertFalse(ServerConnector.getInstance().userIndex.containsKey("place-teatro"));
    }

    @Test
    public void laterSyncAsksOnlyForNewerRecords() throws Exception {
        synchronized (gateway) {
            // Gives place-mercato an old date, so its later name change stays older than
            // newer_than.
            gateway.places.get("place-mercato").put("last_modified", "2020-01-01 00:00:00");
        }
        sync(true);
        String now = ApiClient.dateFormat.format(new Date());
        synchronized (gateway) {
            // Changed without a newer date: not sent again
            gateway.places.get("place-mercato").put("name", "Mercato Nuovo");
            // place-teatro and cat-food get the current date, so the asking sync fetches them.
            gateway.places.get("place-teatro").put("name", "Teatro Grande").put("last_modified", now);
            gateway.categories.get("cat-food").put("name", "Food").put("last_modified", now);
        }
        // A category the user hid stays hidden
        ServerConnector.getInstance().categories.get("cat-food").shown = false;

        sync(true);
        assertEquals("Mercato Vecchio", db().getUser("place-mercato").name);
        assertEquals("Teatro Grande", db().getUser("place-teatro").name);
        Category food = db().getCategories().get("cat-food");
        assertEquals("Food", food.name);
        // The category's new name arrives, but the shown flag set on the connector's copy before
        // the sync is kept.
        assertFalse(food.shown);
        // Without asking, everything comes again
        sync(false);
        // Mercato Nuovo arrives only now, once newer_than is not sent.
        assertEquals("Mercato Nuovo", db().getUser("place-mercato").name);
    }

    @Test
    public void ownPlaceAndExtrasStayWhateverTheServerSays() throws Exception {
        // Logs in as the owner of place-molo, the currentUser checked at the end.
        assertArrayEquals(new Object[] {null, true},
                answer(callback -> ServerConnector.getInstance().login(app, "owner@example.com", "secret", callback)));
        String now = ApiClient.dateFormat.format(new Date());
        synchronized (gateway) {
            // Places without coordinates are left out, except the owner's own
            gateway.places.get("place-molo").put("name", "Molo Nuovo").put("latitude", 0).put("longitude", 0).put("last_modified", now);
            // place-caffe keeps its date but loses its coordinates.
            gateway.places.get("place-caffe").put("latitude", 0).put("longitude", 0);
        }
        sync(true);
        assertEquals("Molo Nuovo", db().getUser("place-molo").name);
        // place-caffe, with zero coordinates and not the logged-in owner's place, stays out of the
        // cache.
        assertNull(db().getUser("place-caffe"));

        // Deletes the owner's place and one of its extras, alongside another place and its extra.
        delete(gateway.places, "place-molo");
        delete(gateway.extras, "extra-molo-photo");
        delete(gateway.places, "place-teatro");
        delete(gateway.extras, "extra-teatro-photo");
        assertArrayEquals(new Object[] {null, true}, sync(true));
        // The owner's deleted records stay in the cache, and currentUser still holds four
        // contents; the other place and its extra are gone.
        assertNotNull(db().getUser("place-molo"));
        assertTrue(extraUids().contains("extra-molo-photo"));
        assertNull(db().getUser("place-teatro"));
        assertFalse(extraUids().contains("extra-teatro-photo"));
        assertEquals("place-molo", ServerConnector.getInstance().currentUser.uid);
        assertEquals(4, ServerConnector.getInstance().currentUser.contents.size());
    }

    @Test
    public void restoreCacheReportsItsResult() throws Exception {
        // Before any sync, restoring the cache answers DB_OK with no error.
        assertArrayEquals(new Object[] {null, ServerConnector.SyncStatus.DB_OK}, restore());

        String dead;
        // Binds a free port and closes it straight away, leaving an address where nothing listens,
        // so the sync's request cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings.edit().putString("server_url", dead).commit();
        assertArrayEquals(new Object[] {app.getString(R.string.connector_requestError), null}, sync(true));
        // A failed sync leaves last_request unwritten.
        assertFalse(database().contains("last_request"));

        settings.edit().putString("server_url", gateway.address()).commit();
        assertArrayEquals(new Object[] {null, true}, sync(true));
        // The result waits for every category icon
        assertEquals(4, ServerConnector.getInstance().categories.size());
        for (Category category : ServerConnector.getInstance().categories.values())
            assertNotNull(category.name, category.bitmap);
        // and for an icon that is no picture (which a device decodes to nothing)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Robolectric otherwise decodes any bytes into some bitmap; with false, the mp4 data gives
        // null.
        synchronized (gateway) {
            gateway.categories.get("cat-hotel").put("icon_url", "files/video-harbour.mp4");
        }
        // sync(false) is needed because cat-hotel's date did not change. The sync still succeeds,
        // with a null bitmap.
        assertArrayEquals(new Object[] {null, true}, sync(false));
        assertNull(ServerConnector.getInstance().categories.get("cat-hotel").bitmap);
        // and for a slow icon, until it ends
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // A listening socket that accepts the icon request and never answers it. setSoTimeout
        // bounds accept to 20 seconds in case the app never asks.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            synchronized (gateway) {
                gateway.categories.get("cat-food").put("icon_url", "http://127.0.0.1:" + slow.getLocalPort() + "/food.png");
            }
            ServerConnector.getInstance().syncData(app, false, (error, result) -> answer.set(new Object[] {error, result}));
            slow.setSoTimeout(20000);
            // While the connection stays open for half a second, no answer may arrive. Closing the
            // socket ends the icon request, and only then does the sync report success.
            try (Socket icon = slow.accept()) {
                Thread.sleep(500);
                assertNull(answer.get());
            }
        }
        waitFor("the answer", () -> answer.get() != null);
        assertArrayEquals(new Object[] {null, true}, answer.get());

        // Another device language clears the cache
        database().edit().putString("locale", "xx").commit();
        // A stored "xx" differs from the running locale, so restoreCache answers db_cacheCleared
        // with DB_RESET. It also removes last_request and locale and leaves no place in the cache.
        assertArrayEquals(new Object[] {app.getString(R.string.db_cacheCleared), ServerConnector.SyncStatus.DB_RESET}, restore());
        assertFalse(database().contains("last_request"));
        assertFalse(database().contains("locale"));
        assertTrue(db().searchUsers(null).isEmpty());
    }
}
