/*
 * Exercises the owner's create-page form end to end: logging in, opening the form, editing the
 * name, category, images, addresses, photos, videos, events and opening times, and submitting. The
 * camera, gallery and geocoder are faked. Camera and gallery answers go through the activity's
 * result queue and the content resolver, and addresses come from a Geocoder shadow fed through a
 * static list. locate() records the location request in a field that commit() later answers, so a
 * commit must always follow its locate. waitForForm() waits both for the form fragment and for its
 * loader threads to settle before any field is read.
 */
package net.melronex.palermo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.mapbox.mapboxsdk.maps.MapView;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.CreatePageLocationActivity;
import net.melronex.palermo.ui.activity.TermsActivity;
import net.melronex.palermo.ui.createpage.CategoryPickerFragment;
import net.melronex.palermo.ui.createpage.CreatePageEventFragment;
import net.melronex.palermo.ui.createpage.CreatePageFragment;
import net.melronex.palermo.ui.createpage.CreatePageVideoFragment;
import net.melronex.palermo.ui.createpage.EventsFragment;
import net.melronex.palermo.ui.createpage.ImagePickerFragment;
import net.melronex.palermo.ui.createpage.MenuFragment;
import net.melronex.palermo.ui.createpage.PhotoDetailFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageJobsTest extends GatewayTestBase {
    /**
     * Set by locate() and read by commit() to deliver the answer to the same request.
     */
    private ShadowActivity.IntentForResult location;

    /** A geocoder that answers with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Shared between a test and the shadow: set before the lookup runs; null gives the code no
         * result list.
         */
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max, so a reverse lookup returns whatever the test last
            // fed in.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return found;
        }
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String shown(int id) {
        return text(view(id));
    }

    /** Clicks the control of the menu page labelled with string label. */
    private void click(int label) {
        // Looks the label up in the top fragment's view, so it reaches only the page on top.
        click(top().getView(), label);
    }

    /**
     * Waits for the form fragment, then for its background work to end.
     */
    private void waitForForm() throws Exception {
        waitForPage(CreatePageFragment.class);
        // The form reads the stored page on a thread of its own
        waitFor("page details", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getState() != Thread.State.WAITING
                && (e.getKey().getName().startsWith("Thread-") && e.getValue().length == 0 || Arrays.toString(e.getValue()).contains("ServerConnector$"))));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The resource id the tile's drawable was created from, so placeholders can be compared with
     * R.drawable ids.
     */
    private static int resId(View view) {
        return shadowOf(((LoadingImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Photos are told apart by bitmap width, since each test image has its own width (8, 4, 6 and
     * 7 pixels).
     */
    private static int width(View view) {
        return ((BitmapDrawable) ((LoadingImageView) view).getDrawable()).getBitmap().getWidth();
    }

    /** After the start's sync the owner logs in through the menu and opens "create page". */
    private void openPage() throws Exception {
        // The storage and camera permissions that the photo and video tests use are granted before
        // the page opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        loggedIn("owner@example.com", "secret", R.id.logged_in_text);
        // loggedIn leaves the logged-in page on top, so one back reaches the menu.
        back();
        waitForPage(MenuFragment.class);
        click(R.string.menu_createPage);
        waitForForm();
    }

    /** The page's back button (Robolectric makes Activity.onBackPressed a plain finish). */
    private void back() {
        click(R.string.menu_back);
    }

    /** Back from the changed form: discard. */
    private void discard() throws Exception {
        back();
        // Only a changed form asks to discard; the positive button drops the changes and returns
        // to the menu.
        dialog(R.string.dialog_discardPageChanges);
        press(BUTTON_POSITIVE);
        waitForPage(MenuFragment.class);
    }

    private ShadowActivity.IntentForResult started() {
        // Pops one entry from the plain queue of started activities and then returns the next
        // activity started for a result, together with its request.
        shadowOf(menu).getNextStartedActivity();
        return shadowOf(menu).getNextStartedActivityForResult();
    }

    /** The gallery or camera answers with data. */
    private void answer(String action, Uri data) {
        ShadowActivity.IntentForResult started = started();
        // Asserts the action first, so an answer never reaches the wrong kind of request.
        assertEquals(action, started.intent.getAction());
        shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(data));
    }

    /** The camera writes the photo where it is told and answers with no intent. */
    private void shoot(byte[] photo) {
        Intent camera = started().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo bytes are registered at the output Uri before the result arrives, so reading
        // that Uri when the result is handled finds them.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(photo));
        shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A file as the gallery gives it: a content Uri whose _data column names the file. */
    private Uri picked(String name, byte[] data) throws IOException {
        // The bytes are really written to the cache directory, because the cursor hands out the
        // file's path.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        Uri uri = Uri.parse("content://gallery.example/" + name);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList("_data"));
        cursor.setResults(new Object[][] {{file.getAbsolutePath()}});
        // Both a cursor with the path and an input stream are registered, so the Uri can be read
        // by path or by stream.
        shadowOf(app.getContentResolver()).setCursor(uri, cursor);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    /** A PNG of random pixels, so that it does not compress. */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeding with the width gives the same pixels for the same size on every run.
        Random random = new Random(width);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The checks name what is missing, in order; category picker; main image taken; terms link. */
    @Test
    public void editPageChecksWhatIsMissing() throws Exception {
        // The form should then show its image button and report the missing category first.
        synchronized (gateway) {   // a new business: no category and no main image yet
            gateway.places.get("place-molo").put("image_url", "").remove("category_id");
        }
        openPage();
        assertEquals("Trattoria del Molo", shown(R.id.page_name));
        assertEquals(View.VISIBLE, view(R.id.page_imageButton).getVisibility());
        // The checks come in this order: category, name, main image, address, privacy, terms.
        submitExpecting(R.string.page_errorCategory);

        view(R.id.page_categoryButton).performClick();
        waitForPage(CategoryPickerFragment.class);
        ViewGroup rows = (ViewGroup) view(R.id.category_picker_holder);
        // Row 1 of the picker is Culture; picking it returns to the form with the category button
        // hidden.
        assertEquals("Culture", text(rows.getChildAt(1).findViewById(R.id.category_name)));
        rows.getChildAt(1).performClick();
        waitForForm();
        assertEquals(View.GONE, view(R.id.page_categoryButton).getVisibility());
        // Emptying the name makes the name error come next.
        type(R.id.page_name, "");
        submitExpecting(R.string.page_errorName);
        type(R.id.page_name, "Trattoria al Molo");
        submitExpecting(R.string.page_errorImage);

        view(R.id.page_imageHolder).performClick();
        waitForPage(ImagePickerFragment.class);
        view(R.id.image_picker_button).performClick();
        dialog(R.string.dialog_takeOrPickPhoto);
        press(BUTTON_POSITIVE);   // take a photo
        shoot(png(8, 6));
        waitForForm();
        assertEquals(View.GONE, view(R.id.page_imageButton).getVisibility());
        assertEquals(8, width(view(R.id.page_image)));

        // A further address with a place but without a city
        view(R.id.page_address_next).performClick();
        // Moves to the next address slot, which holds Via della Marina 20; emptying its city makes
        // that address incomplete.
        EditText city = (EditText) addressPage("Via della Marina 20").findViewById(R.id.page_city_field);
        city.setText("");
        submitExpecting(R.string.page_errorAddress);
        city.setText("Palermo");
        submitExpecting(R.string.page_errorPrivacy);
        view(R.id.page_privacy).performClick();
        submitExpecting(R.string.page_errorTerms);
        view(R.id.page_terms_link).performClick();
        // The terms link starts TermsActivity.
        assertEquals(TermsActivity.class.getName(), started().intent.getComponent().getClassName());
    }

    /** Back leaves an unchanged page (a new one without category too); Discard puts the stored page back; picks outlive a sub-page. */
    @Test
    public void backDiscardAndSubPagesKeepThePage() throws Exception {
        synchronized (gateway) {   // a new business: no category yet
            gateway.places.get("place-molo").remove("category_id");
        }
        openPage();
        // An unchanged page, even one without a category, leaves with no dialog.
        back();
        assertNull(dialog());
        waitForPage(MenuFragment.class);
        click(R.string.menu_createPage);
        waitForForm();
        type(R.id.page_name, "Trattoria Nuova");
        discard();
        click(R.string.menu_createPage);
        waitForForm();
        // After a discard the reopened form shows the stored name again.
        assertEquals("Trattoria del Molo", shown(R.id.page_name));

        // Days are picker values (1 is Monday, 5 is Friday) and times are hour and minute; all of
        // them must survive the trip to the category picker.
        pick(R.id.page_openingDays_from, 1);
        pick(R.id.page_openingDays_to, 5);
        pick(R.id.page_openingHours_from_1, 8, 0);
        pick(R.id.page_openingHours_to_1, 14, 0);
        view(R.id.page_categoryButton).performClick();
        waitForPage(CategoryPickerFragment.class);
        ((ViewGroup) view(R.id.category_picker_holder)).getChildAt(1).performClick();
        waitForForm();
        assertEquals("Monday Friday 8:00 14:00", shown(R.id.page_openingDays_from) + " " + shown(R.id.page_openingDays_to) + " "
                + shown(R.id.page_openingHours_from_1) + " " + shown(R.id.page_openingHours_to_1));
    }

    private void submitExpecting(int error) throws Exception {
        view(R.id.page_submit).performClick();
        // The dialog is dismissed, so the next step starts from the bare form.
        dialog(error).dismiss();
    }

    /** The address pager's page showing street ("" for a slot without a place). */
    private View addressPage(String street) {
        // Returns the first pager child whose street field shows street; "" finds an empty slot,
        // and no match fails the test.
        ViewGroup pager = (ViewGroup) view(R.id.page_address);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (street.equals(text(pager.getChildAt(i).findViewById(R.id.page_address_field))))
                return pager.getChildAt(i);
        throw new AssertionError("No address page " + street);
    }

    private static List<Address> geocoded(String street) {
        // One Italian address on Piazza-style street plus house number 5 in Palermo, which the
        // form shows as "<street> 5" with a hint of the coordinates to six decimals.
        Address address = new Address(Locale.ITALY);
        address.setThoroughfare(street);
        address.setSubThoroughfare("5");
        address.setLocality("Palermo");
        address.setCountryName("Italy");
        address.setLatitude(38.1175);
        address.setLongitude(13.3695);
        return Collections.singletonList(address);
    }

    /** The location screen started for address extraIndex/addressIndex, asking how to find the place. */
    private CreatePageLocationActivity locate(int extraIndex, int addressIndex) throws Exception {
        location = started();
        // The default 9 appears in no call, so a missing extra fails the assertion; the main
        // address is (-1, -1) and the later slot here is (3, 1).
        assertEquals(extraIndex, location.intent.getIntExtra("extra_index", 9));
        assertEquals(addressIndex, location.intent.getIntExtra("address_index", 9));
        // The screen opens by asking whether to compute coordinates from an address.
        CreatePageLocationActivity screen = Robolectric.buildActivity(CreatePageLocationActivity.class, location.intent).setup().get();
        dialog(R.string.dialog_calculateCoordinatesFromAddress);
        return screen;
    }

    private static void touch(View view, float x, float y, long hold) {
        // Sends down, advances the main looper's clock by hold milliseconds, then sends up at the
        // same point; hold 0 is a tap, while the long-press timeout plus 100 is a long press.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the marker at (x, y), then its info window, which commits; returns the window's text. */
    private String commit(CreatePageLocationActivity screen, float x, float y) {
        MapView map = (MapView) screen.findViewById(R.id.page_map);
        touch(map, x, y, 0);
        // The info window is the map's first child and must be visible after the tap on the
        // marker.
        TextView info = (TextView) map.getChildAt(0);
        assertEquals(View.VISIBLE, info.getVisibility());
        String shown = text(info);
        // Clicking the window commits and finishes the screen.
        info.performClick();
        assertTrue(screen.isFinishing());
        // The menu then receives a cancelled answer to the request locate() recorded, after which
        // the form is idled.
        shadowOf(menu).receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        idle();
        return shown;
    }

    /** Pager; the location screen finds an address or takes a long press; the info window commits the geocoded place. */
    @Test
    @Config(shadows = FedGeocoder.class)
    public void pageAddressesArePickedOnTheMap() throws Exception {
        // Fed before the page opens, so the first lookup already finds Piazza Marina.
        FedGeocoder.found = geocoded("Piazza Marina");
        openPage();
        View prev = view(R.id.page_address_prev), next = view(R.id.page_address_next);
        // Two nexts reach the last slot, where prev shows and next is hidden.
        next.performClick();
        next.performClick();
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        EditText street = (EditText) addressPage("").findViewById(R.id.page_address_field);
        // An empty slot shows the placeholder as its hint.
        assertEquals(app.getString(R.string.page_addressPlaceholder), street.getHint().toString());
        street.performClick();
        CreatePageLocationActivity screen = locate(3, 1);
        press(BUTTON_POSITIVE);   // from an address
        ((EditText) screen.findViewById(R.id.page_text)).setText("Piazza Marina, Palermo");
        find(screen.getWindow().getDecorView(), app.getString(R.string.map_location_search)).performClick();
        MapView map = (MapView) screen.findViewById(R.id.page_map);
        commit(screen, map.getWidth() / 2f, map.getHeight() / 2f);   // the marker sits in the middle
        View found = addressPage("Piazza Marina 5");
        assertEquals("Italy", text(found.findViewById(R.id.page_country_field)));
        // The extra slot now shows the country, and the coordinates 38.1175 and 13.3695 as its
        // hint.
        assertEquals("38.117500, 13.369500", ((EditText) found.findViewById(R.id.page_address_field)).getHint().toString());

        // Two prevs return to the main address.
        prev.performClick();
        prev.performClick();
        view(R.id.page_reveal_address_button).performClick();
        screen = locate(-1, -1);
        press(BUTTON_NEGATIVE);   // long-press the map instead
        // On the long-press route the text field is prefilled with the main street.
        assertEquals("Via del Molo 1", text(screen.findViewById(R.id.page_text)));
        // Changed before the long press, so the reverse lookup for the pressed point returns Via
        // Roma.
        FedGeocoder.found = geocoded("Via Roma");
        touch(screen.findViewById(R.id.page_map), 100, 120, ViewConfiguration.getLongPressTimeout() + 100);
        String shown = commit(screen, 100, 120);
        // The window's last line invites a click to use the coordinates; its first line is the
        // coordinates that become the field's hint.
        assertTrue(shown.endsWith("\n" + app.getString(R.string.map_clickToUseCoordinates)));
        View main = addressPage("Via Roma 5");
        assertEquals(shown.split("\n")[0], ((EditText) main.findViewById(R.id.page_address_field)).getHint().toString());

        // With no geocoding service (null) the search reopens the field and a commit keeps the coordinates
        FedGeocoder.found = null;
        view(R.id.page_reveal_address_button).performClick();
        screen = locate(-1, -1);
        press(BUTTON_POSITIVE);
        click(screen, R.string.map_location_search);
        // With a null result the search leaves the text field open for another try.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.page_text_holder).getVisibility());
        click(screen, R.string.label_cancel);
        touch(screen.findViewById(R.id.page_map), 150, 200, ViewConfiguration.getLongPressTimeout() + 100);
        shown = commit(screen, 150, 200);
        // The main street stays Via Roma 5, while its hint takes the new coordinates.
        assertEquals(shown.split("\n")[0], ((EditText) addressPage("Via Roma 5").findViewById(R.id.page_address_field)).getHint().toString());
    }

    /** A photo slot picked, taken, removed; a stored photo removed after two confirmations. */
    @Test
    public void pagePhotosArePickedTakenAndRemoved() throws Exception {
        openPage();
        ViewGroup gallery = (ViewGroup) view(R.id.page_gallery);
        gallery.getChildAt(0).performClick();
        waitForPage(PhotoDetailFragment.class);
        ViewGroup tiles = (ViewGroup) view(R.id.page_content_holder);
        // The tiles for the three photo slots are labelled with position and expiry.
        assertEquals("Photo 3 of 3, valid until Dec 31, 2099", text(tiles.getChildAt(2).findViewById(R.id.menu_createPage_photo_block_text)));
        View first = tiles.getChildAt(0).findViewById(R.id.menu_createPage_photo_block_image);
        View third = tiles.getChildAt(2).findViewById(R.id.menu_createPage_photo_block_image);
        third.performClick();
        // In the photo dialog the neutral button picks from the gallery, positive takes a photo
        // and negative removes it.
        press(BUTTON_NEUTRAL);   // gallery
        answer(Intent.ACTION_PICK, picked("a.png", png(4, 3)));
        assertEquals(4, width(third));
        third.performClick();
        press(BUTTON_POSITIVE);   // take a photo
        shoot(png(6, 3));
        assertEquals(6, width(third));
        third.performClick();
        press(BUTTON_NEGATIVE);   // remove
        // Removing a new photo puts the empty placeholder back.
        assertEquals(R.drawable.no_image, resId(third));

        // The first tile is a stored photo: removing it needs two confirmations and leaves the
        // deleted placeholder.
        first.performClick();
        dialog(R.string.dialog_deletePhoto);
        press(BUTTON_POSITIVE);
        dialog(R.string.dialog_deletePhotoConfirm);
        press(BUTTON_POSITIVE);
        assertEquals(R.drawable.no_image_deleted, resId(first));
        // A deleted photo then answers a click with a dialog only.
        first.performClick();
        dialog(R.string.dialog_deletedPhoto);
        back();
        waitForForm();
        gallery = (ViewGroup) view(R.id.page_gallery);
        // The form's gallery shows the same deleted placeholder after back.
        assertEquals(R.drawable.no_image_deleted, resId(gallery.getChildAt(0).findViewById(R.id.create_page_gallery_picture)));
    }

    /** Adds an empty ten-second video slot, opens the page's videos; returns that slot's tile. */
    private View openVideos() throws Exception {
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);   // bound to an earlier test's activity
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");   // a device FFmpegAndroid supports
        synchronized (gateway) {
            // A ten-second video slot with no content, so the page gains an empty slot at the head
            // of its video tiles.
            gateway.extras.put("extra-molo-video2", new JSONObject("{uid: extra-molo-video2, user_uid: place-molo, type: video,"
                    + " quantity: 10, valid_through: '2099-12-31 23:59:59', content: [], created_time: '2024-01-01 00:00:00',"
                    + " last_modified: '2024-01-01 00:00:00'}"));
        }
        openPage();
        ((ViewGroup) view(R.id.page_videos)).getChildAt(0).performClick();
        waitForPage(CreatePageVideoFragment.class);
        ViewGroup tiles = (ViewGroup) view(R.id.page_content_holder);
        // The slot's quantity of 10 shows as "up to 10 seconds".
        assertEquals("Video of up to 10 seconds, valid until Dec 31, 2099", text(tiles.getChildAt(0).findViewById(R.id.menu_createPage_video_block_text)));
        return tiles.getChildAt(0).findViewById(R.id.menu_createPage_video_block_image);
    }

    /** Picks from the gallery a clip of the given length. */
    private void pickVideo(View tile, int millis) throws IOException {
        tile.performClick();
        press(BUTTON_NEUTRAL);
        String name = "clip" + millis + ".mp4";
        // The clip file is 64 zero bytes; only its duration metadata matters here.
        Uri clip = picked(name, new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("file://" + new File(app.getCacheDir(), name)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        answer(Intent.ACTION_PICK, clip);
    }

    /** Recording cancelled; a picked clip goes to conversion, which fails here (no runnable ffmpeg); a stored video removed. */
    @Test
    public void pageVideosArePickedConvertedAndRemoved() throws Exception {
        View empty = openVideos();
        empty.performClick();
        dialog(R.string.dialog_takeOrPickVideo);
        press(BUTTON_POSITIVE);   // record
        Intent record = started().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // A cancelled recording leaves the slot empty.
        shadowOf(menu).receiveResult(record, Activity.RESULT_CANCELED, null);

        // 4000 ms fits into the ten-second slot, so the clip goes on to conversion with the
        // loading overlay up.
        pickVideo(empty, 4000);
        View loading = menu.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(app.getString(R.string.menu_createPage_video_converting), text(loading.findViewById(R.id.loading_message)));
        // Conversion ends when the overlay is hidden again.
        waitFor("conversion outcome", () -> loading.getVisibility() == View.GONE);
        assertTrue(dialog().isShowing());   // ffmpeg's output
        dialog().dismiss();
        empty.performClick();   // the clip was not kept
        dialog(R.string.dialog_takeOrPickVideo);
        dialog().dismiss();

        // Tile 1 is a stored video; like a photo it needs two confirmations and then shows a
        // deleted placeholder.
        View stored = ((ViewGroup) view(R.id.page_content_holder)).getChildAt(1).findViewById(R.id.menu_createPage_video_block_image);
        stored.performClick();
        dialog(R.string.dialog_deleteVideo);
        press(BUTTON_POSITIVE);
        dialog(R.string.dialog_deleteVideoConfirm);
        press(BUTTON_POSITIVE);
        assertEquals(R.drawable.no_video_deleted, resId(stored));
        stored.performClick();
        dialog(R.string.dialog_deletedVideo);
    }

    /** The list shows every slot; an empty one gets title, text, start date; back asks before discarding. */
    @Test
    public void pageEventSlotIsEdited() throws Exception {
        openPage();
        view(R.id.page_eventsButton).performClick();
        waitForPage(EventsFragment.class);
        ViewGroup rows = (ViewGroup) view(R.id.events_holder);
        // Row 0 is the stored event and row 2 an empty slot showing default title and dates.
        assertEquals("Fish week", text(rows.getChildAt(0).findViewById(R.id.event_title)));
        assertEquals("New event", text(rows.getChildAt(2).findViewById(R.id.event_title)));
        assertEquals("No date - No date", text(rows.getChildAt(2).findViewById(R.id.event_date)));
        rows.getChildAt(2).performClick();
        waitForPage(CreatePageEventFragment.class);
        TextView label = (TextView) view(R.id.event_text_label);
        // The text label is red while the event text is empty and turns white once text is typed.
        assertEquals(Color.RED, label.getCurrentTextColor());
        type(R.id.event_title, "Cooking class");
        type(R.id.event_text, "Pasta by hand.");
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        ((View) view(R.id.event_date_start).getParent()).performClick();
        ((DatePicker) shadowOf(dialog()).getView()).updateDate(2030, Calendar.MARCH, 15);
        press(BUTTON_POSITIVE);
        assertEquals("Mar 15, 2030", shown(R.id.event_date_start));
        view(R.id.event_image).performClick();
        press(BUTTON_POSITIVE);   // take a photo
        shoot(png(7, 5));
        // The event photo is 7 pixels wide.
        assertEquals(7, width(view(R.id.event_image)));
        back();
        waitForPage(EventsFragment.class);
        rows = (ViewGroup) view(R.id.events_holder);
        assertEquals("Cooking class", text(rows.getChildAt(2).findViewById(R.id.event_title)));
        // Back to the list shows the edited title and the start date with the end still unset.
        assertEquals("Mar 15, 2030 - No date", text(rows.getChildAt(2).findViewById(R.id.event_date)));
        back();
        waitForForm();
        // The event changes make the form ask before leaving, hence discard.
        discard();
    }

    /** New name and main image sent; the image goes up in chunks with progress; resync; confirmation. */
    @Test
    public void submittedPageIsUploadedAndConfirmed() throws Exception {
        openPage();
        type(R.id.page_name, "Trattoria Nuova");
        view(R.id.page_imageHolder).performClick();
        waitForPage(ImagePickerFragment.class);
        // The image dialog here puts the gallery on the negative button.
        view(R.id.image_picker_image).performClick();
        press(BUTTON_NEGATIVE);   // gallery
        byte[] image = png(500, 500);         // some 15 chunks
        File main = new File(app.getCacheDir(), "main.png");
        Files.write(main.toPath(), image);
        answer(Intent.ACTION_PICK, Uri.fromFile(main));   // a gallery that gives the file itself
        waitForForm();
        // Privacy and terms are ticked so that every check passes.
        view(R.id.page_privacy).performClick();
        view(R.id.page_terms).performClick();
        view(R.id.page_submit).performClick();
        View loading = menu.findViewById(R.id.loading);
        TextView status = (TextView) loading.findViewById(R.id.loading_message);
        // Submitting shows the loading overlay with the submitting message.
        assertEquals(app.getString(R.string.message_submittingRequest), text(status));
        // Holding the server between two chunks shows the upload's progress
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            // Gives up after 20 seconds if the upload never starts.
            assertTrue("upload started", System.currentTimeMillis() < end);
            synchronized (gateway) {
                // Seen while holding the gateway's lock: once image_url has the upload prefix, the
                // server has begun storing the image.
                if (gateway.places.get("place-molo").optString("image_url").startsWith("files/upload-")) {
                    ProgressBar bar = (ProgressBar) loading.findViewById(R.id.loading_progress);
                    // Mid-upload the status names image 1 of 1 and the bar shows some progress,
                    // but below 1000.
                    waitFor("progress", () -> text(status).equals(app.getString(R.string.message_uploadingImage, 1, 1)) && bar.getProgress() > 0);
                    assertTrue(bar.getProgress() < 1000);
                    break;
                }
            }
        }
        ConfirmationActivity confirmed = Robolectric.buildActivity(ConfirmationActivity.class, started(menu, ConfirmationActivity.class)).setup().get();
        assertEquals(app.getString(R.string.menu_createPage_confirmation), text(confirmed.findViewById(R.id.confirmation_text)));
        assertTrue(menu.isFinishing());
        String imageUrl;
        synchronized (gateway) {
            assertEquals("Trattoria Nuova", gateway.places.get("place-molo").getString("name"));
            // The stored image_url is relative, so the gateway's address is put in front of it.
            imageUrl = gateway.address() + gateway.places.get("place-molo").getString("image_url");
        }
        File served = new File(app.getCacheDir(), "served.png");
        Files.copy(new URL(imageUrl).openStream(), served.toPath());
        // The served bytes must equal the picked PNG byte for byte.
        assertArrayEquals(image, Files.readAllBytes(served.toPath()));
        assertEquals(imageUrl, ServerConnector.getInstance().currentUser.imageUrl);   // resynced
        File[] open = new File("/proc/self/fd").listFiles();   // the picked file is closed again
        for (int i = 0; open != null && i < open.length; i++)
            assertNotEquals(main.getCanonicalPath(), open[i].getCanonicalPath());
    }

    private void pick(int button, int... values) {
        view(button).performClick();
        View wheel = shadowOf(dialog()).getView();
        // Time dialogs take an hour and a minute; any other dialog is a number picker that takes
        // only values[0].
        if (wheel instanceof TimePicker) {
            ((TimePicker) wheel).setHour(values[0]);
            ((TimePicker) wheel).setMinute(values[1]);
        } else
            ((NumberPicker) wheel).setValue(values[0]);
        press(BUTTON_POSITIVE);
    }

    /** What the form writes into the page (the submit checks stop at privacy). */
    private Place written() throws Exception {
        submitExpecting(R.string.page_errorPrivacy);
        // The submit stops at the privacy check, which still leaves the form's fields written to
        // the current user.
        return ServerConnector.getInstance().currentUser;
    }

    /** Leaves the form for a sub-page and comes back: the form is built again from the page. */
    private void reopen() throws Exception {
        view(R.id.page_eventsButton).performClick();
        waitForPage(EventsFragment.class);
        back();
        waitForForm();
    }

    /** Rules: opening days and hours written (one day, only the second period, from-to, two periods, format_time) and read back. */
    @Test
    public void openingDaysAndHoursAreWrittenAndReadBack() throws Exception {
        synchronized (gateway) {
            // Starts from no stored days or hours.
            gateway.places.get("place-molo").put("opening_days", "").put("opening_hours", "");
        }
        openPage();
        String choose = app.getString(R.string.menu_createPage_choose);
        pick(R.id.page_openingHours_from_2, 19, 0);
        pick(R.id.page_openingHours_to_2, 23, 30);
        // This "to" has no "from", so the first period stays out of the written text.
        pick(R.id.page_openingHours_to_1, 11, 0);   // a "to" without its "from" makes no period
        pick(R.id.page_openingDays_to, 1);
        Place page = written();
        // Only an end day was picked, so a single day is written; the one period written is the
        // second.
        assertEquals("Opening days\n{Monday}", page.openingDays);
        assertEquals("Opening hours\nfrom {19:00} to {23:30}", page.openingHours);

        reopen();   // the only period comes back as the first
        assertEquals("19:00", shown(R.id.page_openingHours_from_1));
        assertEquals("23:30", shown(R.id.page_openingHours_to_1));
        assertEquals(choose, shown(R.id.page_openingHours_from_2));
        // The single day comes back in the "from" picker, leaving "to" unset.
        assertEquals("Monday", shown(R.id.page_openingDays_from));
        assertEquals(choose, shown(R.id.page_openingDays_to));
        // 7:05 is written as {7:05}: no leading zero on the hour, two digits for the minutes.
        pick(R.id.page_openingHours_from_2, 7, 5);
        pick(R.id.page_openingHours_to_2, 9, 0);
        pick(R.id.page_openingDays_to, 5);
        page = written();
        assertEquals("Opening days\nfrom {Monday} to {Friday}", page.openingDays);
        // Two periods are written one per line, in picker order.
        assertEquals("Opening hours\nfrom {19:00} to {23:30}\nfrom {7:05} to {9:00}", page.openingHours);

        reopen();
        assertEquals("19:00", shown(R.id.page_openingHours_from_1));
        assertEquals("7:05", shown(R.id.page_openingHours_from_2));
        assertEquals("9:00", shown(R.id.page_openingHours_to_2));
        assertEquals("Friday", shown(R.id.page_openingDays_to));
    }

    /** Rule: saved 12-hour times read back noon as 12 and midnight as 0. */
    @Test
    public void twelveHourNoonAndMidnightAreReadBack() throws Exception {
        synchronized (gateway) {
            // Stored 12-hour times in both "PM" and "a.m." forms.
            gateway.places.get("place-molo").put("opening_hours", "Opening hours\nfrom {12:00 PM} to {12:30 a.m.}");
        }
        openPage();
        // 12:00 PM reads back as 12:00, and 12:30 a.m. as 0:30.
        assertEquals("12:00 0:30", shown(R.id.page_openingHours_from_1) + " " + shown(R.id.page_openingHours_to_1));
    }

    /** Rule: a clip longer than the slot's seconds is refused with the message. */
    @Test
    public void videoLongerThanTheSlotIsRefused() throws Exception {
        View empty = openVideos();
        View loading = menu.findViewById(R.id.loading);
        // 10001 ms is one millisecond over the ten-second slot.
        pickVideo(empty, 10001);
        dialog(R.string.menu_createPage_video_videoTooLong);
        // The clip is refused before conversion, so the loading overlay is hidden.
        assertEquals(View.GONE, loading.getVisibility());
    }
}
