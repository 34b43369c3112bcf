/*
 * Tests CacheDatabase's saving, search and removal for categories, places (stored as users) and
 * extras. Each test builds model objects with small factories, saves them with a removal list as
 * the second argument, then reads them back through getCategories, searchUsers, getUser and
 * getExtras. openDatabase calls GatewayTestBase.newProcess before fetching the instance, and the
 * exact counts asserted rely on no records surviving from another test.
 */
package net.melronex.palermo.cache;

import net.melronex.palermo.GatewayTestBase;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Place;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

/** CacheDatabase: saving (insert or replace), search, removal lists. */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {
    /**
     * Fetched in openDatabase; every test reads and writes through this one handle.
     */
    private CacheDatabase db;

    @Before
    public void openDatabase() throws Exception {
        GatewayTestBase.newProcess();
        db = CacheDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // Copies into an ArrayList, since Arrays.asList returns a fixed-size list of another type.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Category category(String uid, String name, int sortingId, boolean shown) {
        Category category = new Category();
        category.uid = uid;
        category.name = name;
        category.sortingId = sortingId;
        category.shown = shown;
        // Every category gets the same icon and date, so the replace check can compare them
        // against constants.
        category.iconUrl = "icon.png";
        category.lastModified = new Date(5000);
        return category;
    }

    private static Place place(String uid, String name, String text) {
        Place place = new Place();
        place.uid = uid;
        place.name = name;
        place.text = text;
        place.lastModified = new Date(7000);
        return place;
    }

    private static Content extra(String uid, String userUid, String type, String content) throws Exception {
        // Builds JSON with single-quoted strings, which org.json's lenient parser accepts; content
        // is spliced in raw, so callers pass a JSON array or the literal null.
        return Content.fromJson(new JSONObject("{uid:'" + uid + "', user_uid:'" + userUid + "', type:'" + type
                + "', quantity:1, created_time:'2024-01-01 00:00:00', last_modified:'2024-01-02 00:00:00',"
                + " valid_through:'2099-01-01 00:00:00', content:" + content + "}"));
    }

    private List<String> names(String search) {
        List<String> names = new ArrayList<>();
        // The asserted lists show results come back sorted by name, and a null search returns
        // every place.
        for (Place place : db.searchUsers(search))
            names.add(place.name);
        return names;
    }

    private List<String> extraUids() {
        List<String> uids = new ArrayList<>();
        for (Content extra : db.getExtras())
            uids.add(extra.uid);
        return uids;
    }

    @Test
    public void savingReplacesRecordsOfTheSameUid() throws Exception {
        db.saveCategories(list(category("c1", "Food", 2, true), category("c2", "Hotels", 1, true)), null);
        // Replaces c1 wholesale: name, sorting id and shown take the new values while c2 is
        // untouched, so the count stays 2.
        db.saveCategories(list(category("c1", "Food and drink", 3, false)), new ArrayList<String>());
        assertEquals(2, db.getCategories().size());
        Category food = db.getCategories().get("c1");
        assertEquals("Food and drink 3 false icon.png", food.name + " " + food.sortingId + " " + food.shown + " " + food.iconUrl);
        assertEquals(new Date(5000), food.lastModified);
        assertTrue(db.getCategories().get("c2").shown);

        Place molo = place("p1", "Molo", "Fish");
        molo.imageUrls = list("a.png", "b.png");
        molo.liked = true;
        molo.numLikes = 5;
        molo.latitude = 38.1;
        molo.longitude = 13.3;
        molo.categoryId = "c1";
        molo.city = "Palermo";
        db.saveUsers(list(molo, place("p2", "Teatro", "Plays")), null);
        molo.name = "Molo Vecchio";
        // Saving the same uid again with a changed name replaces p1 instead of adding a row.
        db.saveUsers(list(molo), null);
        assertEquals(Arrays.asList("Molo Vecchio", "Teatro"), names(null));
        Place saved = db.getUser("p1");
        // Every stored field round-trips, including the image url list and both coordinates.
        assertEquals("[a.png, b.png] true 5 38.1 13.3 c1 Palermo Fish", saved.imageUrls + " " + saved.liked + " " + saved.numLikes
                + " " + saved.latitude + " " + saved.longitude + " " + saved.categoryId + " " + saved.city + " " + saved.text);
        assertEquals(new Date(7000), saved.lastModified);
        // p2 was built without images or a like, so it reads back as null and false.
        assertEquals("null false", db.getUser("p2").imageUrls + " " + db.getUser("p2").liked);

        db.saveExtras(list(extra("e1", "p1", "photo", "[{image_url:'a.png'}]"), extra("e2", "p1", "event", "[{title:'Jazz'}]")), null);
        db.saveExtras(list(extra("e1", "p1", "photo", "[{image_url:'c.png', deleted:true}]")), null);
        ArrayList<Content> extras = db.getExtras();
        // Order comes from the database, not from save order: e2 is listed before e1 although e1
        // was saved first.
        assertEquals(Arrays.asList("e2", "e1"), extraUids());
        assertEquals("Jazz", extras.get(0).events.get(0).title);
        Content photo = extras.get(1);
        // The re-saved e1 carries only the new array's url and deleted flag, and its type reads
        // back as PHOTO.
        assertEquals("PHOTO p1 [c.png] [true]", photo.type + " " + photo.userUid + " " + photo.photoUrls + " " + photo.deletedFlags);
    }

    @Test
    public void searchMatchesAnyWordInNameTextOrEvents() throws Exception {
        Place bar = place("p3", "Bar d'Oro", "Coffee");
        bar.address = "Via Roma 1";
        bar.city = "Palermo";
        bar.latitude = 38.1;
        db.saveUsers(list(place("p1", "Trattoria del Molo", "Fish"), place("p2", "Teatro", "Plays and concerts"), bar,
                place("p4", "Albergo", "Rooms")), null);
        db.saveExtras(list(extra("e1", "p4", "event", "[{title:'Jazz night'}]"), extra("e2", "p4", "photo", "[{image_url:'jazz.png'}]"),
                extra("e3", "p1", "photo", "[{image_url:'opera.png'}]")), null);

        assertEquals(Arrays.asList("Albergo", "Bar d'Oro", "Teatro", "Trattoria del Molo"), names(null));
        // Commas split the search into words matched regardless of case; a place matches if any
        // word hits, so molo finds Trattoria del Molo by name and CONCERTS finds Teatro by text.
        assertEquals(Arrays.asList("Teatro", "Trattoria del Molo"), names("molo,CONCERTS"));
        // Spaces around each word are ignored.
        assertEquals(Arrays.asList("Teatro", "Trattoria del Molo"), names(" molo,  concerts"));
        // Event titles are searched: jazz finds Albergo through its Jazz night event.
        assertEquals(Collections.singletonList("Albergo"), names("jazz"));
        assertEquals(Collections.singletonList("Albergo"), names("albergo"));
        // opera appears only in a photo url of p1, and photo urls are not searched, so nothing
        // matches.
        assertEquals(Collections.emptyList(), names("opera"));
        // A term containing an apostrophe still matches.
        assertEquals(Collections.singletonList("Bar d'Oro"), names("d'Oro"));

        Place found = db.searchUsers("Bar").get(0);
        // The found place carries one address entry built from its address, city and latitude.
        assertEquals(1, found.addresses.size());
        assertEquals("Via Roma 1 Palermo 38.1", found.addresses.get(0).address + " " + found.addresses.get(0).city + " " + found.addresses.get(0).latitude);
        assertEquals("p3", db.getUser("p3").uid);
        // Unknown and null uids both give null.
        assertNull(db.getUser("p9"));
        assertNull(db.getUser(null));
    }

    @Test
    public void removalListsDeleteOnlyTheirUids() throws Exception {
        db.saveCategories(list(category("c1", "Food", 1, true), category("c2", "Hotels", 2, true), category("c3", "Shops", 3, true)), null);
        // The unknown uid c9 in the removal list is harmless: c1 and c3 go and c2 stays.
        db.saveCategories(new ArrayList<Category>(), list("c1", "c3", "c9"));
        assertEquals(Collections.singleton("c2"), db.getCategories().keySet());

        db.saveUsers(list(place("p1", "Molo", ""), place("p2", "Teatro", ""), place("p3", "Mercato", "")), null);
        // Saved and removed in one call: removed
        db.saveUsers(list(place("p4", "Albergo", "")), list("p1", "p4"));
        // p1 and p4 are both gone, leaving Mercato and Teatro in name order.
        assertEquals(Arrays.asList("Mercato", "Teatro"), names(null));

        // A content of null still stores the extra; only uids matter for removal.
        db.saveExtras(list(extra("e1", "p2", "photo", "null"), extra("e2", "p2", "photo", "null"), extra("e3", "p3", "photo", "null")), null);
        db.saveExtras(new ArrayList<Content>(), list("e2"));
        // After e2 is removed, e3 is listed before e1 although e1 was saved first.
        assertEquals(Arrays.asList("e3", "e1"), extraUids());

        // Empty saves with empty or null removal lists change nothing, so the counts stay at 1
        // category, 2 places and 2 extras.
        db.saveCategories(new ArrayList<Category>(), new ArrayList<String>());
        db.saveUsers(new ArrayList<Place>(), null);
        db.saveExtras(new ArrayList<Content>(), new ArrayList<String>());
        assertEquals("1 2 2", db.getCategories().size() + " " + db.searchUsers(null).size() + " " + db.getExtras().size());
    }
}
