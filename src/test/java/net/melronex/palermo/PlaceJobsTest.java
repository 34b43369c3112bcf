/*
 * Robolectric tests that drive the place page through the app's own screens, against a test
 * gateway that holds places, extras (event lists), likes and sent messages as JSON. Each test
 * reaches the page through openPlace, which goes from the home screen's search to a map marker and
 * the result strip, then builds UserActivity from the intent the home screen started. Started
 * activities never run by themselves: a test takes the recorded intent from the starting
 * activity's shadow and builds the next screen from it. Gateway data is edited before a page opens
 * and read back afterwards, always inside synchronized (gateway).
 */
package net.melronex.palermo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.UserActivity;
import net.melronex.palermo.ui.activity.UserContactActivity;
import net.melronex.palermo.ui.activity.UserEventsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The place page and what starts from it. */
public class PlaceJobsTest extends GatewayTestBase {

    /** The page of a place with photos, a video, two addresses, hours, phone and site. */
    @Test
    public void placePage() throws Exception {
        // The query "molo" leads, through the first search proposal, to the place titled Trattoria
        // del Molo.
        UserActivity a = openPlace("molo");
        assertEquals("Trattoria del Molo", text(a, R.id.user_title));
        assertEquals("Food and drink", text(a, R.id.user_subtitle));
        assertEquals("Fish and pasta by the old harbour.", text(a, R.id.user_text));
        assertEquals("12", text(a, R.id.user_heart_counter));
        // The main image loads asynchronously, so waitFor polls until the LoadingImageView holds a
        // drawable instead of asserting at once.
        waitFor("main image", () -> ((LoadingImageView) a.findViewById(R.id.user_image)).getDrawable() != null);
        ViewPager photos = a.findViewById(R.id.page_gallery);
        // The gallery pager has two pages here, while the slider opened from it below gets three
        // addresses.
        assertEquals(2, photos.getAdapter().getCount());
        waitFor("gallery picture", () -> picture(photos, R.id.create_page_gallery_picture).getDrawable() != null);
        assertEquals("Opening days\nfrom Tuesday to Sunday", text(a, R.id.user_opening_days));
        assertEquals("Opening hours\nfrom 12:00 to 15:00\nfrom 19:00 to 23:00", text(a, R.id.user_opening_hours));
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_event_icon).getVisibility());
        // Facebook and YouTube views for a place without them are absent from the view tree, so
        // findViewById returns null rather than a hidden view.
        assertNull(a.findViewById(R.id.user_facebook));
        assertNull(a.findViewById(R.id.user_youtube));

        // Addresses with a small map that follows the pager
        ViewPager addresses = a.findViewById(R.id.user_addresses);
        assertEquals("Via del Molo 1", ((TextView) addresses.getChildAt(0).findViewById(R.id.user_address_text)).getText().toString());
        // On the first address the back arrow is INVISIBLE, keeping its space; a place checked in
        // placePageRules shows both arrows as GONE instead.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.user_address_prev).getVisibility());
        // camera waits for the map's callback, so each read gives the live camera: the first
        // address is centred at latitude 38.1231 with zoom 11.
        assertEquals(38.1231, camera(a).target.getLatitude(), 1e-6);
        assertEquals(11, camera(a).zoom, 1e-6);
        a.findViewById(R.id.user_address_next).performClick();
        // idle lets the pager's page change and the map's move finish before the new item and
        // camera are read.
        idle();
        assertEquals(1, addresses.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_address_prev).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.user_address_next).getVisibility());
        // The map followed the pager to the second address, latitude 38.1179.
        assertEquals(38.1179, camera(a).target.getLatitude(), 1e-6);
        click(a, R.string.user_directions);
        // The directions link uses the current (second) address: its coordinates are printed with
        // six decimals, 38.1179 as 38.117900, and appear twice, once as destination and once after
        // the @.
        assertEquals("https://www.google.com/maps/dir//38.117900,13.370100/@38.117900,13.370100",
                shadowOf(a).getNextStartedActivity().getDataString());

        // Call and link: a confirmation, nothing on cancel, the intent after OK
        a.findViewById(R.id.user_landline).performClick();
        dialog(app.getString(R.string.dialog_confirmPhone, "+39 091 000 0001"));
        press(BUTTON_NEGATIVE);
        // Cancelling the phone confirmation starts no activity at all.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.user_landline).performClick();
        dialog(app.getString(R.string.dialog_confirmPhone, "+39 091 000 0001"));
        press(BUTTON_POSITIVE);
        Intent dial = shadowOf(a).getNextStartedActivity();
        // The dial action, not a direct call, is expected; joining action and data string checks
        // both in one assertion.
        assertEquals(Intent.ACTION_DIAL + " tel:+39 091 000 0001", dial.getAction() + " " + dial.getDataString());
        a.findViewById(R.id.user_website).performClick();
        dialog(app.getString(R.string.dialog_confirmWebsite, "http://www.example.com/molo"));
        press(BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.example.com/molo", view.getAction() + " " + view.getDataString());
        a.findViewById(R.id.user_event_icon).performClick();
        // The event icon is visible for this place, and tapping it starts UserEventsActivity.
        assertEquals(UserEventsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** What a place lacks leaves the page; braces in the hours; links without http. */
    @Test
    public void placePageRules() throws Exception {
        // Gateway data is changed under the gateway's lock, the same lock the tests take when
        // reading it back.
        synchronized (gateway) {
            gateway.places.get("place-chiostro").put("website", "www.chiostro.example");
            // The theatre's events go to the cloister: one ended, one unpublished
            JSONObject events = gateway.extras.get("extra-teatro-event").put("user_uid", "place-chiostro");
            events.getJSONArray("content").getJSONObject(0).put("end_date", "2024-02-01 00:00:00");
        }
        UserActivity a = openPlace("chiostro");
        // Every view for a missing gallery, video, opening days, hours or social link is absent
        // from the page.
        for (int id : new int[] {R.id.page_gallery, R.id.page_video_gallery, R.id.user_opening_days,
                R.id.user_opening_hours, R.id.user_facebook, R.id.user_youtube})
            assertNull(a.findViewById(id));
        assertEquals(View.GONE, a.findViewById(R.id.user_event_icon).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.user_address_prev).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.user_address_next).getVisibility());
        a.findViewById(R.id.user_website).performClick();
        dialog(app.getString(R.string.dialog_confirmWebsite, "www.chiostro.example"));
        press(BUTTON_POSITIVE);
        assertEquals("http://www.chiostro.example", shadowOf(a).getNextStartedActivity().getDataString());

        // Text outside braces is bold, text inside plain
        Spanned days = (Spanned) ((TextView) openPlace("molo").findViewById(R.id.user_opening_days)).getText();
        StringBuilder bold = new StringBuilder();
        // Each bold span's text is collected in brackets so the single assertion shows where bold
        // starts and stops.
        for (StyleSpan span : days.getSpans(0, days.length(), StyleSpan.class))
            if (span.getStyle() == Typeface.BOLD)
                bold.append('[').append(days.subSequence(days.getSpanStart(span), days.getSpanEnd(span))).append(']');
        // Bold covers the label and "from " and " to ", while the day names were inside braces and
        // stay plain; the braces themselves are not in the shown text.
        assertEquals("[Opening days\nfrom ][ to ]", bold.toString());

        // Restored with no place chosen (its process was gone), the page closes at once
        newProcess();
        // Only create runs, with an intent that names no place; the page must finish during
        // create.
        ActivityController<UserActivity> restored = Robolectric.buildActivity(UserActivity.class).create();
        assertTrue(restored.get().isFinishing());
        // The restored activity is destroyed so it does not outlive the test.
        restored.destroy();
    }

    /** The slider from the place page, paging; the video plays its address; back closes it. */
    @Test
    public void pictureSliderAndVideo() throws Exception {
        UserActivity a = openPlace("molo");
        ViewPager photos = a.findViewById(R.id.page_gallery);
        // Tapping the first gallery picture starts the picture slider with the addresses and a
        // start index as extras.
        picture(photos, R.id.create_page_gallery_picture).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The first gallery page maps to slider index 1 of three, so the slider's list holds one
        // picture more than the gallery's two pages, at its front.
        assertEquals(1, intent.getIntExtra("index", -1));
        String[] urls = intent.getStringArrayExtra("urls");
        assertEquals(3, urls.length);
        // The addresses are absolute: the gateway's address followed by the picture's relative
        // file path.
        assertEquals(gateway.address() + "files/photo-sea.png", urls[0]);
        assertEquals(gateway.address() + "files/photo-sand.png", urls[2]);
        // setup runs create, start and resume on the slider, built from the very intent the place
        // page started.
        PictureSliderActivity slider = Robolectric.buildActivity(PictureSliderActivity.class, intent).setup().get();
        ViewPager pager = slider.findViewById(net.melronex.appcore.R.id.pager);
        LinearLayout dots = slider.findViewById(net.melronex.appcore.R.id.page_control);
        // One dot per picture; the current dot has alpha 1 and the others .6.
        assertEquals(3, dots.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, dots.getChildAt(1).getAlpha(), 0);
        pager.setCurrentItem(2);
        // idle lets the pager's listener update the dots before their alpha is read.
        idle();
        assertEquals(1f, dots.getChildAt(2).getAlpha(), 0);
        assertEquals(.6f, dots.getChildAt(1).getAlpha(), 1e-6);
        waitFor("slider picture", () -> slide(pager).getDrawable() != null);

        // Video
        picture(a.findViewById(R.id.page_video_gallery), R.id.create_page_video_picture).performClick();
        VideoView video = a.findViewById(R.id.user_video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_video_holder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.user_holder).getVisibility());
        // The video's address is the gateway's address plus the video file's path.
        assertEquals(gateway.address() + "files/video-harbour.mp4", shadowOf(video).getVideoURIString());
        // The first back press only closes the video and brings the page back; the second finishes
        // the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.user_video_holder).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_holder).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Share a place (storage permission asked first), with its text, link and picture, deleted after sharing. */
    @Test
    public void sharePlace() throws Exception {
        UserActivity a = openPlace("molo");
        // The share is triggered only after the main image has loaded, since the shared picture is
        // a stored image.
        waitFor("main image", () -> ((LoadingImageView) a.findViewById(R.id.user_image)).getDrawable() != null);
        a.findViewById(R.id.user_share).performClick();
        // A dialog explains the storage permission before the system request is made.
        dialog(R.string.share_storagePermission);
        press(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The request code 120 must be passed back unchanged in onRequestPermissionsResult for the
        // page to go on sharing.
        assertEquals(120, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(a).getNextStartedActivity(); // the system's permission screen
        // Robolectric does not deliver permission results by itself, so the test grants the
        // permission and then calls the callback with PERMISSION_GRANTED.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(120, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The chooser is started for a result with code 13, the same code the app share uses, and
        // wraps the actual send intent.
        assertEquals(13, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Discover Trattoria del Molo", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with a link carrying the place id and the language.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/?place-molo&lang=en"));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(picture), String.valueOf(picture).startsWith("content://media/"));
        // Returning the chooser's result makes the page delete exactly the one picture it shared,
        // and no other URI.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(picture), shadowOf(app.getContentResolver()).getDeletedUris());
    }

    /** Share the app from the menu (asked first) and from the info page (at once). */
    @Test
    public void shareApp() throws Exception {
        menu();
        click(menu, R.string.menu_share);
        // Sharing from the menu starts nothing until the confirmation dialog is accepted.
        assertNull(shadowOf(menu).getNextStartedActivity());
        Dialog asked = dialog(R.string.dialog_share);
        press(BUTTON_POSITIVE);
        assertShareApp(menu);
        click(menu, R.string.menu_info);
        click(menu, R.string.menu_share);
        // From the info page no new dialog appears, as the latest dialog is still the earlier one,
        // and the chooser starts directly.
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertShareApp(menu);
    }

    /** Like only when logged in; the heart and the server's count follow. */
    @Test
    public void likePlace() throws Exception {
        // The theatre starts with 30 likes.
        UserActivity a = openPlace("teatro");
        View heart = a.findViewById(R.id.user_heartHolder);
        heart.performClick();
        // A visitor who is not logged in gets a login hint; the neutral button closes it and the
        // counter stays at 30.
        dialog(R.string.user_loginToLike);
        press(BUTTON_NEUTRAL);
        assertEquals("30", text(a, R.id.user_heart_counter));
        loggedIn("owner@example.com", "secret", R.id.logged_in_text);
        heart.performClick();
        // The like goes to the gateway and back, so the test waits for the counter to reach 31.
        waitFor("like", () -> "31".equals(text(a, R.id.user_heart_counter)));
        // A liked heart is fully opaque; an unliked one has alpha .5.
        assertEquals(1f, a.findViewById(R.id.user_heart).getAlpha(), 0);
        synchronized (gateway) {
            // The gateway's own count moved too, so the page shows the server's number and not
            // only a local one.
            assertEquals(31, gateway.places.get("place-teatro").getInt("num_likes"));
        }
        // A second tap on the heart takes the like back, both on the page and on the gateway.
        heart.performClick();
        waitFor("unlike", () -> "30".equals(text(a, R.id.user_heart_counter)));
        assertEquals(.5f, a.findViewById(R.id.user_heart).getAlpha(), 0);
        synchronized (gateway) {
            assertEquals(30, gateway.places.get("place-teatro").getInt("num_likes"));
        }
    }

    /** The contact form's checks, the sent message on the server, the confirmation. */
    @Test
    public void contactPlace() throws Exception {
        UserActivity a = openPlace("molo");
        a.findViewById(R.id.user_email).performClick();
        // started gives the intent the place page started for the contact screen, which is then
        // built and resumed.
        UserContactActivity c = Robolectric.buildActivity(UserContactActivity.class, started(a, UserContactActivity.class)).setup().get();
        assertEquals("Write to Trattoria del Molo", text(c, R.id.contact_title));
        // The form checks the subject, then the message, then the email, each missing or bad field
        // with its own dialog closed by the neutral button.
        click(c, R.string.user_contact_send);
        dialog(R.string.credits_form_enterSubject);
        press(BUTTON_NEUTRAL);
        ((TextView) c.findViewById(R.id.contact_subject)).setText("Table for four");
        click(c, R.string.user_contact_send);
        dialog(R.string.credits_form_enterMessage);
        press(BUTTON_NEUTRAL);
        ((TextView) c.findViewById(R.id.contact_text)).setText("Saturday at eight, please.");
        ((TextView) c.findViewById(R.id.contact_email)).setText("anna@");
        click(c, R.string.user_contact_send);
        dialog(R.string.credits_form_enterValidEmail);
        press(BUTTON_NEUTRAL);
        synchronized (gateway) {
            // No failed check sent anything to the gateway.
            assertEquals(0, gateway.messages.size());
        }
        ((TextView) c.findViewById(R.id.contact_email)).setText("anna@example.com");
        click(c, R.string.user_contact_send);
        // peek leaves the confirmation's intent in the queue, so it can still be taken below to
        // build ConfirmationActivity.
        waitFor("confirmation", () -> shadowOf(c).peekNextStartedActivity() != null);
        // The form closes itself once the message is sent.
        assertTrue(c.isFinishing());
        synchronized (gateway) {
            assertEquals(1, gateway.messages.size());
            JSONObject message = gateway.messages.get(0);
            assertEquals("contact_request", message.getString("cmd"));
            // The message is addressed by the place's id, the query with a "place-" prefix.
            assertEquals("place-molo", message.getString("user_id"));
            JSONObject request = message.getJSONObject("request");
            assertEquals("Table for four", request.getString("subject"));
            assertEquals("Saturday at eight, please.", request.getString("text"));
            assertEquals("anna@example.com", request.getString("email"));
        }
        Activity done = Robolectric.buildActivity(ConfirmationActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.user_contact_confirmation), text(done, R.id.confirmation_text));
    }

    /** Running published events only, sorted by start; a tap opens its picture. */
    @Test
    public void placeEvents() throws Exception {
        synchronized (gateway) {
            JSONObject extra = gateway.extras.get("extra-teatro-event");
            JSONArray content = extra.getJSONArray("content");
            // Autumn tour's start is set to its end, making it a one-day event that has not ended.
            content.put(event("Autumn tour", "2025-10-01 10:00:00", "2099-10-30 18:00:00", true).put("start_date", "2099-10-30 18:00:00"));
            // Next year has an end still to come but a publish date not reached yet, so the list
            // leaves it out; Ended is left out for its past end.
            content.put(event("Next year", "2099-01-01 00:00:00", "2099-12-01 00:00:00", true));
            content.put(event("Ended", "2020-01-01 00:00:00", "2020-02-01 00:00:00", true));
            // The later event first: the list sorts them
            Object first = content.get(0);
            content.put(0, content.get(2));
            content.put(2, first);
            extra.put("quantity", 5);
        }
        UserActivity a = openPlace("teatro");
        a.findViewById(R.id.user_event_button).performClick();
        UserEventsActivity e = Robolectric.buildActivity(UserEventsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // idle lets the event list load before its rows are counted.
        idle();
        assertEquals("Teatro Piccolo", text(e, R.id.events_title));
        ListView list = e.findViewById(R.id.events_list);
        // Only two of the events are running and published, and the list orders them by start
        // whatever their order on the gateway.
        assertEquals(2, list.getChildCount());
        assertEquals("Summer concerts", ((TextView) list.getChildAt(0).findViewById(R.id.event_title)).getText().toString());
        assertEquals("Autumn tour", ((TextView) list.getChildAt(1).findViewById(R.id.event_title)).getText().toString());
        // A one-day event shows its date once
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2099, 9, 30).getTime()), text(list.getChildAt(1).findViewById(R.id.event_date)));
        waitFor("event picture", () -> ((LoadingImageView) list.getChildAt(0).findViewById(R.id.event_image)).getDrawable() != null);
        // Tapping an event opens the slider with just that event's picture.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(e).getNextStartedActivity();
        assertEquals(PictureSliderActivity.class.getName(), intent.getComponent().getClassName());
        PictureSliderActivity slider = Robolectric.buildActivity(PictureSliderActivity.class, intent).setup().get();
        ViewPager pager = slider.findViewById(net.melronex.appcore.R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        // A single picture gets no page control dots at all.
        assertNull(slider.findViewById(net.melronex.appcore.R.id.page_control));
        waitFor("slider picture", () -> slide(pager).getDrawable() != null);
    }

    // Helpers

    /** Opens the place's page as a visitor does: the home screen's search, its proposal, its first marker, then the row. */
    private UserActivity openPlace(String query) throws Exception {
        // The home screen starts from an empty intent, as on a plain launch.
        startHome(new Intent());
        home.findViewById(R.id.search_button).performClick();
        // The first proposal reads "name, ..." and only the part before the first ", " is kept to
        // match the result row.
        String name = propose(query).get(0).split(", ")[0];
        ListView proposals = home.findViewById(R.id.search_proposals_list);
        proposals.performItemClick(proposals.getChildAt(0), 0, 0);
        TwoWayView strip = home.findViewById(R.id.search_results_list);
        // The marker tap is repeated inside the wait until the strip's first row shows the place's
        // name, as markers and rows appear only after the search results arrive.
        waitFor("the place's marker", () -> {
            tap(map.getMarkers().get(0));
            return strip.getChildCount() > 0 && name.equals(text(strip.getChildAt(0).findViewById(R.id.search_results_list_item_title)));
        });
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        // The place page is built from the intent the home screen started for UserActivity, then
        // idle lets it load its data.
        UserActivity a = Robolectric.buildActivity(UserActivity.class, started(home, UserActivity.class)).setup().get();
        idle();
        return a;
    }

    /**
     * Builds an event whose text equals its title and whose start equals its publish date; callers
     * that need another start override start_date afterwards.
     */
    private static JSONObject event(String title, String publish, String end, boolean published) throws Exception {
        return new JSONObject().put("title", title).put("text", title).put("image_url", "files/photo-night.png")
                .put("publish_date", publish).put("start_date", publish).put("end_date", end).put("published", published);
    }

    /**
     * Reads the map's camera through getMapAsync; the callback fills the AtomicReference and
     * waitFor holds until it is set, so every call sees the current position.
     */
    private CameraPosition camera(Activity a) throws Exception {
        AtomicReference<CameraPosition> camera = new AtomicReference<>();
        ((MapView) a.findViewById(R.id.user_map)).getMapAsync(map -> camera.set(map.getCameraPosition()));
        waitFor("map", () -> camera.get() != null);
        return camera.get();
    }

    private static LoadingImageView slide(ViewPager pager) {
        // The slider's picture is taken from the pager's first child view.
        return picture(pager, net.melronex.appcore.R.id.picture_slider_picture);
    }

    private static LoadingImageView picture(ViewPager pager, int id) {
        // Looks the picture view up in the pager's first child, which is enough when only the
        // first page is needed.
        return (LoadingImageView) pager.getChildAt(0).findViewById(id);
    }

    private void assertShareApp(Activity m) {
        // The app share is started for a result with code 13, as a chooser around a send intent.
        ShadowActivity.IntentForResult chooser = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(13, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text starts with the same sentence as the subject, followed by a line break
        // and more text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_app_text) + "\n"));
    }
}
