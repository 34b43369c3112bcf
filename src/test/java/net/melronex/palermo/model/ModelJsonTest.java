/*
 * Feeds lenient JSON literals with unquoted keys and single-quoted strings, which org.json
 * accepts, to Address, Category, Content, Event, Offer and Place. For each parser it pins down the
 * required fields, the defaults and how a bad record is refused: some parsers return null, others
 * return an object whose fields stay null. Expected dates come from date(), and Content records
 * start from extra(), which a test then breaks one field at a time. Output is compared as exact
 * JSON text, so the tests also fix which keys toJson and encodeContent leave out and the order
 * they write them in.
 */
package net.melronex.palermo.model;

import net.melronex.appcore.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.*;

/** What the model records' fromJson keep, default and refuse, and what toJson writes. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {
    /**
     * Two timestamps in the text form ApiClient.dateFormat reads. D2 is later than D1, so a test
     * can tell created and last-modified (D1) from valid-through (D2).
     */
    private static final String D1 = "2024-05-06 07:08:09", D2 = "2024-06-01 19:00:00";

    /**
     * org.json reads the lenient literals used throughout: unquoted keys and single-quoted
     * strings.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Expected dates go through the same ApiClient.dateFormat as the record text, so a comparison
     * holds whatever time zone that formatter uses. An unparsable text throws ParseException and
     * fails the test.
     */
    private static Date date(String text) throws Exception {
        return ApiClient.dateFormat.parse(text);
    }

    /**
     * Builds a content record with every field fromJson needs. The type is quoted here, but
     * content is spliced in as raw JSON, so callers pass "null", "'a.png'" or an array literal.
     */
    private static JSONObject extra(String type, int quantity, String content) throws Exception {
        return json("{uid:'x1', user_uid:'p1', type:'" + type + "', quantity:" + quantity + ", created_time:'" + D1
                + "', last_modified:'" + D1 + "', valid_through:'" + D2 + "', content:" + content + "}");
    }

    @Test
    public void addressNeedsCoordinatesAndDropsEmptyTexts() throws Exception {
        // A latitude alone, or a longitude of JSON null, still yields an object, only with address
        // left null, so callers must check the fields rather than the result.
        assertNull(Address.fromJson(json("{address:'Via Roma 1', latitude:38.1}")).address);
        assertNull(Address.fromJson(json("{address:'Via Roma 1', latitude:38.1, longitude:null}")).address);

        // An empty city and a JSON-null country both come out as null.
        Address address = Address.fromJson(json("{address:'Via Roma 1', city:'', country:null, latitude:38.1, longitude:13.3}"));
        assertEquals("Via Roma 1 null null 38.1 13.3", address.address + " " + address.city + " " + address.country + " "
                + address.latitude + " " + address.longitude);
        // toJson writes only the non-null fields, in the order address, latitude, longitude, so
        // the null city and country leave no key.
        assertEquals("{\"address\":\"Via Roma 1\",\"latitude\":38.1,\"longitude\":13.3}", address.toJson().toString());
    }

    @Test
    public void categoryNeedsItsFieldsAndReadsShownAsBooleanOrNumber() throws Exception {
        // base is left open, so each case appends its own fields and the closing brace.
        String base = "{uid:'c1', name:'Food', icon_url:'i.png', image_url:'m.png', last_modified:'" + D1 + "'";
        // is_shown:2 reads as true and is_shown:0 as false, while Event reads published:2 as
        // false.
        Category category = Category.fromJson(json(base + ", is_shown:2, sorting_id:3}"));
        assertEquals("c1 Food i.png m.png true 3", category.uid + " " + category.name + " " + category.iconUrl + " "
                + category.imageUrl + " " + category.shown + " " + category.sortingId);
        assertEquals(date(D1), category.lastModified);
        assertTrue(Category.fromJson(json(base + ", is_shown:true}")).shown);
        assertFalse(Category.fromJson(json(base + ", is_shown:0}")).shown);
        // Without is_shown and sorting_id, the defaults are false and 0.
        category = Category.fromJson(json(base + "}"));
        assertEquals("false 0", category.shown + " " + category.sortingId);
        // A missing image_url leaves iconUrl null even though icon_url is given: the record comes
        // back unfilled rather than as null.
        assertNull(Category.fromJson(json("{uid:'c1', name:'Food', icon_url:'i.png', last_modified:'" + D1 + "'}")).iconUrl);
        // An unparsable last_modified gives a null date, not a refused record.
        assertNull(Category.fromJson(json(base.replace(D1, "today") + "}")).lastModified);
    }

    @Test
    public void contentRefusesIncompleteRecords() throws Exception {
        // content:null still sizes the per-slot lists by quantity, giving two null photo URLs and
        // two false deletion flags.
        JSONObject record = extra("photo", 2, "null");
        Content content = Content.fromJson(record);
        // The lower-case type text becomes a value that prints as PHOTO.
        assertEquals("PHOTO x1 p1 2", content.type + " " + content.uid + " " + content.userUid + " " + content.quantity);
        assertEquals(Arrays.asList(date(D1), date(D1), date(D2)), Arrays.asList(content.created, content.lastModified, content.validThrough));
        assertEquals(Arrays.asList(null, null), content.photoUrls);
        assertEquals(Arrays.asList(false, false), content.deletedFlags);

        // From here on, each record lacks one thing fromJson needs, and unlike Address or Category
        // the whole result is null. The cases are no type, an unreadable last_modified, content
        // given as a string instead of an array, and a type it does not know.
        record.remove("type");
        assertNull(Content.fromJson(record));
        assertNull(Content.fromJson(extra("photo", 2, "null").put("last_modified", "May 6")));
        assertNull(Content.fromJson(extra("photo", 2, "'a.png'")));
        assertNull(Content.fromJson(extra("banner", 2, "null")));
    }

    @Test
    public void contentAddressesAndEventsFillEverySlot() throws Exception {
        // quantity is 3 but there are only two items, and the second is not an object; the list
        // still gets three Address slots.
        Content content = Content.fromJson(extra("address", 3, "[{address:'Via Roma 1', latitude:38.1, longitude:13.3}, 'x']"));
        assertEquals(3, content.addresses.size());
        // encodeContent writes quantity slots, not the list's size. The removed third slot comes
        // out as JSON null, and the slot built from 'x' is an address with only zero coordinates.
        content.addresses.remove(2);
        assertEquals("[{\"address\":\"Via Roma 1\",\"latitude\":38.1,\"longitude\":13.3},{\"latitude\":0,\"longitude\":0},null]",
                content.encodeContent().toString());

        // Two slots but one event: the second slot is an Event with no title.
        content = Content.fromJson(extra("event", 2, "[{title:'Jazz', start_date:'" + D2 + "', published:1}]"));
        assertEquals(2, content.events.size());
        assertEquals("Jazz", content.events.get(0).title);
        assertNull(content.events.get(1).title);
        // toJson writes the type back in lower case. Reading that output again keeps the start
        // date and turns published:1 into true.
        JSONObject out = content.toJson();
        assertEquals("event", out.getString("type"));
        Content copy = Content.fromJson(out);
        assertEquals(date(D2), copy.events.get(0).startDate);
        assertTrue(copy.events.get(0).published);
    }

    @Test
    public void contentPhotosAndVideoKeepTheirDeletionFlags() throws Exception {
        // Four slots from three items: deleted:1 and deleted:true both set the flag, while the
        // null item and the missing fourth slot stay unflagged.
        Content photos = Content.fromJson(extra("photo", 4, "[{image_url:'a.png', deleted:1}, null, {deleted:true}]"));
        assertEquals(Arrays.asList("a.png", null, null, null), photos.photoUrls);
        assertEquals(Arrays.asList(true, false, true, false), photos.deletedFlags);
        // Flags are edited in place. encodeContent writes image_url only when it is set and
        // deleted only when it is true. So slot 0 loses its flag, slot 1 is {}, and slot 3, which
        // never had an item, gets {"deleted":true}.
        photos.deletedFlags.set(0, false);
        photos.deletedFlags.set(3, true);
        assertEquals("[{\"image_url\":\"a.png\"},{},{\"deleted\":true},{\"deleted\":true}]", photos.encodeContent().toString());

        // quantity 30 still gives one slot: the encoded array holds a single object with all three
        // keys.
        Content video = Content.fromJson(extra("video", 30, "[{video_url:'v.mp4', image_url:'v.png', deleted:true}]"));
        assertEquals("v.mp4 v.png", video.videoUrl + " " + video.videoImageUrl);
        assertEquals("[{\"video_url\":\"v.mp4\",\"image_url\":\"v.png\",\"deleted\":true}]", video.encodeContent().toString());
        // Only a single object is a video
        video = Content.fromJson(extra("video", 1, "[{video_url:'v.mp4'}, {video_url:'w.mp4'}]"));
        // With two objects neither one is taken, leaving one unflagged, empty slot.
        assertNull(video.videoUrl);
        assertEquals(Collections.singletonList(false), video.deletedFlags);
        assertEquals("[{}]", video.encodeContent().toString());
    }

    @Test
    public void eventReadsOptionalFieldsAndOmitsNullDates() throws Exception {
        // Missing fields stay null and toJson leaves them out. published defaults to false and is
        // written even then.
        assertEquals("{\"published\":false}", Event.fromJson(json("{}")).toJson().toString());
        // published accepts true and 1, and reads 2 as false, the opposite of Category's is_shown.
        assertTrue(Event.fromJson(json("{published:true}")).published);
        assertTrue(Event.fromJson(json("{published:1}")).published);
        assertFalse(Event.fromJson(json("{published:2}")).published);
        assertNull(Event.fromJson(json("{start_date:'soon'}")).startDate);
        // end_date is JSON null. toJson below writes neither it nor last_modified, though
        // last_modified was read. The key order publish_date, start_date, published, image_url,
        // text, title is part of the expected text.
        Event event = Event.fromJson(json("{title:'Jazz', text:'Live', image_url:'j.png', publish_date:'" + D1 + "', start_date:'"
                + D2 + "', end_date:null, last_modified:'" + D1 + "', published:true}"));
        assertEquals(date(D1), event.lastModified);
        assertEquals("{\"publish_date\":\"" + D1 + "\",\"start_date\":\"" + D2 + "\",\"published\":true,"
                + "\"image_url\":\"j.png\",\"text\":\"Live\",\"title\":\"Jazz\"}", event.toJson().toString());
        // Without a start date: first among events of the same state
        Event undated = Event.fromJson(json("{published:true}"));
        // Both events are published, so only the start date decides: the undated one compares
        // lower, and both directions agree.
        assertTrue(undated.compareTo(event) < 0 && event.compareTo(undated) > 0);

    }

    @Test
    public void offerNeedsAllFields() throws Exception {
        // base has no type field, so a record built from base alone shows that type is required.
        String base = "{uid:'o1', title:'One photo', price:300, validity:'1m'";
        Offer photo = Offer.fromJson(json(base + ", type:'photo'}"));
        assertEquals("PHOTO 300 o1 One photo 1m", photo.type + " " + photo.price + " " + photo.uid + " " + photo.title + " " + photo.validity);
        assertNull(Offer.fromJson(json(base + "}")));
        // price must be a number: 'cheap' refuses the whole record.
        assertNull(Offer.fromJson(json("{uid:'o1', title:'One photo', price:'cheap', validity:'1m', type:'photo'}")));
        // An unknown type is kept as a null type rather than refused, unlike Content.fromJson.
        Offer unknown = Offer.fromJson(json(base + ", type:'banner'}"));
        assertNull(unknown.type);
        assertTrue(unknown.compareTo(photo) > 0 && photo.compareTo(unknown) < 0);   // sorts last

    }

    @Test
    public void placeNeedsNameUidAndDateAndDefaultsTheRest() throws Exception {
        // Only uid, name and last_modified are given here.
        String base = "{uid:'p1', name:'Molo', last_modified:'" + D1 + "'";
        Place place = Place.fromJson(json(base + "}"));
        assertEquals(date(D1), place.lastModified);
        // The concatenation being "" proves every text field defaults to the empty string; a null
        // would print as "null".
        assertEquals("", place.address + place.city + place.country + place.email + place.facebook + place.iconUrl + place.imageUrl
                + place.nickname + place.openingDays + place.openingHours + place.phone + place.text + place.website + place.youtube);
        // The non-text fields default to null, 0.0, false and 0.
        assertEquals("null null 0.0 0.0 false false 0", place.categoryId + " " + place.imageUrls + " " + place.latitude + " "
                + place.longitude + " " + place.liked + " " + place.passwordChangeRequest + " " + place.numLikes);
        assertNull(Place.fromJson(json("{uid:'p1', last_modified:'" + D1 + "'}")));
        assertNull(Place.fromJson(json("{uid:'p1', name:'Molo', last_modified:'today'}")));

        // like:1 and password_change_request:true read as true, and the empty entry of image_urls
        // is dropped.
        place = Place.fromJson(json(base + ", like:1, password_change_request:true, num_likes:4, latitude:38.1,"
                + " longitude:13.3, category_id:'c1', image_urls:['a.png', '', 'b.png']}"));
        assertEquals("true true 4 [a.png, b.png]", place.liked + " " + place.passwordChangeRequest + " " + place.numLikes + " " + place.imageUrls);
        // like:2 and password_change_request:0 read as false. An image_urls list holding only
        // empty entries becomes null rather than an empty list.
        place = Place.fromJson(json(base + ", like:2, password_change_request:0, image_urls:['']}"));
        assertEquals("false false null", place.liked + " " + place.passwordChangeRequest + " " + place.imageUrls);
        // image_urls given as a plain string instead of an array is ignored.
        assertNull(Place.fromJson(json(base + ", image_urls:'a.png'}")).imageUrls);

        place = Place.fromJson(json(base + ", latitude:38.1, longitude:13.3, category_id:'c1', image_urls:['a.png', 'b.png']}"));
        // toJson writes last_modified back in the D1 text form, so the output parses again into an
        // equal place.
        JSONObject out = place.toJson();
        assertEquals(D1, out.getString("last_modified"));
        Place copy = Place.fromJson(out);
        assertEquals("p1 Molo c1 38.1 13.3 [a.png, b.png]", copy.uid + " " + copy.name + " " + copy.categoryId + " "
                + copy.latitude + " " + copy.longitude + " " + copy.imageUrls);
        // A null lastModified and a null imageUrls leave their keys out of the output.
        place.lastModified = null;
        place.imageUrls = null;
        out = place.toJson();
        assertFalse(out.has("last_modified"));
        assertFalse(out.has("image_urls"));
    }
}
