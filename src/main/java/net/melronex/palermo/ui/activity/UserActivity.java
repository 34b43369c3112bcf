/*
 * Shows a detail screen for the place stored as selectedUser in the ServerConnector singleton: a
 * header image and icon, title, category, description, like counter, photo and video galleries, an
 * address pager tied to a map, opening times and contact buttons. onCreate builds all of it once.
 * It first collects picture and video lists from the place and its contents, and the three inner
 * pager adapters and two click listeners then read those shared lists. A global layout listener
 * sizes the header image, map and galleries from their measured widths. The remaining methods
 * handle taps such as dialing, opening links, sharing the header image and toggling the like. They
 * also forward the activity lifecycle to the MapView and return the chosen address index through
 * setResult(100).
 */
package net.melronex.palermo.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.CustomVideoView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Address;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Event;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.ui.view.LoadingView;

public class UserActivity extends BaseActivity {

    /* fields */
    private Place user;
    /**
     * Screen density factor from the display metrics. The layout listener uses it to turn dp
     * amounts such as 200, 300, 150 and 5 into pixels.
     */
    private float density;
    private LoadingView loadingView;
    private LoadingImageView mainImage;
    private LinearLayout holderLayout;
    private MapView mapView;
    private MapboxMap map;
    private ViewPager photoGallery;
    private ViewPager videoGallery;
    /**
     * Index 0 holds the header image URL, which onCreate adds even when it is empty; imageUrls and
     * photo contents follow it. pictureDates grows in step with this list, so index i of both
     * lists describes the same picture.
     */
    private ArrayList<String> pictureUrls;
    private ArrayList<Date> pictureDates;
    private TextView descriptionText;
    /**
     * videoUrls, videoPictureUrls and videoDates are appended together in onCreate, so one index
     * selects a video, its cover image and its date.
     */
    private ArrayList<String> videoUrls;
    private ArrayList<String> videoPictureUrls;
    private ArrayList<Date> videoDates;
    /**
     * Assigned only when the place has at least one video; otherwise it stays null, which is why
     * onBackPressed and onCloseClick test it before touching the player views.
     */
    private CustomVideoView videoView;
    private FrameLayout videoHolder;
    private MediaController mediaController;
    private ViewPager addressGallery;
    private AddressPagerAdapter addressAdapter;
    /**
     * MediaStore entry created by onShareClick for the shared image. It is deleted and reset to
     * null when the share chooser returns with request code 13.
     */
    private Uri shareUri;

    /* on picture click */
    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        // The tapped view's tag is its index into pictureUrls. The header image uses tag 0 and
        // gallery pages use position + 1, so the slider opens on the same picture.
        @Override
        public void onClick(View view) {
            int index = (int)view.getTag();
            Intent i = new Intent(UserActivity.this, PictureSliderActivity.class);
            i.putExtra("index", index);
            // Only the date of the tapped picture is passed along, not the whole date list.
            i.putExtra("last_modified", pictureDates.get(index));
            i.putExtra("style", PictureSliderActivity.SlideTheme.DARK);
            // The full URL array is passed so the slider can page through every picture, starting
            // at the given index.
            i.putExtra("urls", pictureUrls.toArray(new String[0]));
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.none);
        }
    };

    /* on video click */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        // The tag holds the page position, which is the same index into videoUrls.
        @Override
        public void onClick(View view) {
            Log.d(UserActivity.class.getName(), "Playing video: " + Uri.parse(
                    videoUrls.get((int)view.getTag())).toString());
            // The scrolling content is hidden while the player fills the screen; onBackPressed and
            // the error listener swap the views back.
            holderLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoHolder.setVisibility(View.VISIBLE);
            // VideoView draws on a SurfaceView, and placing its surface on top keeps the video
            // from being covered by the window's other views.
            videoView.setZOrderOnTop(true);
            videoView.setVideoURI(Uri.parse(videoUrls.get((int)view.getTag())));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // setVideoURI prepares the media asynchronously, so playback starts only once
                    // the player reports it is prepared.
                    videoView.start();
                }
            });
        }
    };

    /* show heart counter */
    public void refreshHeart() {
        // The heart is fully opaque only when a user is logged in and the place is liked;
        // otherwise it is drawn at half alpha. onCreate calls this, and so does a successful like
        // toggle.
        findViewById(R.id.user_heartHolder).setVisibility(View.VISIBLE);
        ImageView heartImage = (ImageView)findViewById(R.id.user_heart);
        ((TextView)findViewById(R.id.user_heart_counter)).setText(String.valueOf(user.numLikes));
        heartImage.setAlpha(ServerConnector.getInstance().currentUser != null && user.liked ? 1 : .5f);
    }

    /* on activity result */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 13 belongs to the share chooser. The temporary MediaStore image is removed
        // whatever result code comes back.
        if (requestCode == 13 && shareUri != null) {
            getContentResolver().delete(shareUri, null, null);
            shareUri = null;
        }
    }

    /* on next address */
    public void onAddressNext(View view) {
        // Moves at most to the last page. The page change listener then updates the arrows and
        // moves the map.
        if (addressGallery.getCurrentItem() < addressAdapter.getCount() - 1)
            addressGallery.setCurrentItem(addressGallery.getCurrentItem() + 1, true);
    }

    /* on prev address */
    public void onAddressPrev(View view) {
        // Stops at the first page, the mirror of onAddressNext.
        if (addressGallery.getCurrentItem() > 0)
            addressGallery.setCurrentItem(addressGallery.getCurrentItem() - 1, true);
    }

    /* on back press */
    @Override
    public void onBackPressed() {
        // While the player is showing, Back only closes it and returns to the content. A second
        // press leaves the screen.
        if (videoView != null && videoHolder.getVisibility() != View.GONE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            videoHolder.setVisibility(View.GONE);
            holderLayout.setVisibility(View.VISIBLE);
            return;
        } else if (videoView != null) {
            // When the player is already hidden, playback is still stopped before the activity
            // finishes.
            videoView.stopPlayback();
        }
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    /* on close click */
    public void onCloseClick(View view) {
        // Ignored while the player is visible, so Back is the only way out of a video. onCreate
        // also calls this with null when no place is selected; videoView is still null then, so
        // the screen finishes at once.
        if (videoView != null && videoHolder.getVisibility() == View.VISIBLE) {
            return;
        }
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    /* on contact click */
    public void onContactClick(View view) {

        /* landline */
        if (view.getId() == R.id.user_landline) {
            // The number is shown in a confirmation dialog first. ACTION_DIAL only opens the
            // dialer with the number filled in and does not place the call.
            final String phone = user.phone;
            new android.support.v7.app.AlertDialog.Builder(UserActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.dialog_confirmPhone), phone))
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phone));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null).show();

        /* facebook, website or youtube */
        } else if (view.getId() == R.id.user_facebook ||
                   view.getId() == R.id.user_website ||
                   view.getId() == R.id.user_youtube) {
            // Picks the stored URL by button id; the website and YouTube buttons share one
            // confirmation dialog.
            final String url = view.getId() == R.id.user_facebook ? user.facebook :
                view.getId() == R.id.user_website ? user.website : user.youtube;
            new android.support.v7.app.AlertDialog.Builder(UserActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.dialog_confirmWebsite), url))
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(String.format("%s%s", url.
                                    startsWith("http") ? "" : "http://", url)));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null).show();

        /* email */
        } else if (view.getId() == R.id.user_email) {
            // The email button opens the in-app contact screen instead of a mail app.
            startActivity(new Intent(this, UserContactActivity.class));
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /* on create */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // Read once here; the layout listener relies on it.
        density = getResources().getDisplayMetrics().density;
        loadingView = (LoadingView)findViewById(R.id.user_loading);
        // When no place is selected, the else branch at the end closes the screen without building
        // anything.
        user = ServerConnector.getInstance().selectedUser;

        if (user != null) {
            holderLayout = (LinearLayout)findViewById(R.id.user_holder);
            ((FrameLayout.LayoutParams)holderLayout.getLayoutParams()).topMargin = getTopOffset();
            final ScrollView scrollView = (ScrollView)findViewById(R.id.user_scroll);
            final LoadingImageView mainImageView = (LoadingImageView)findViewById(R.id.user_image);
            mainImage = mainImageView;
            final FrameLayout.LayoutParams mainImageParams =
                (FrameLayout.LayoutParams)mainImageView.getLayoutParams();

            // A non-empty URL is loaded and center-cropped; otherwise a placeholder is shown. Both
            // branches keep the click listener, so the slider opens even on the placeholder.
            if (user.imageUrl.length() > 0) {
                mainImageView.loadImage(user.imageUrl, user.lastModified);
                mainImageView.setOnClickListener(pictureClickListener);
                mainImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mainImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_image));
                mainImageView.setOnClickListener(pictureClickListener);
            }

            // Tag 0 matches index 0 of pictureUrls, where the header image URL is added just
            // below.
            mainImageView.setTag(0);
            pictureUrls = new ArrayList<>();
            pictureDates = new ArrayList<>();
            videoUrls = new ArrayList<>();
            videoPictureUrls = new ArrayList<>();
            videoDates = new ArrayList<>();
            pictureUrls.add(user.imageUrl);
            pictureDates.add(user.lastModified);

            // Extra images carry the place's own lastModified date, because they have no date of
            // their own.
            if (user.imageUrls != null && user.imageUrls.size() > 0) {
                for (String url : user.imageUrls) {
                    pictureUrls.add(url);
                    pictureDates.add(user.lastModified);
                }
            }

            // With no category id there is no lookup, and the subtitle is left empty below.
            Category category = user.categoryId == null ? null :
                    ServerConnector.getInstance().categories.get(user.categoryId);

            // Icon priority is the place's own icon, then the category image, and finally a plain
            // color drawable when neither exists.
            if (user.iconUrl.length() > 0)
                ((LoadingImageView)findViewById(R.id.user_icon)).
                        loadImage(user.iconUrl, user.lastModified);
            else if (category == null || category.imageUrl == null)
                ((LoadingImageView)findViewById(R.id.user_icon)).
                        setImageDrawable(new ColorDrawable(0xffffff));
            else ((LoadingImageView)findViewById(R.id.user_icon)).
                        loadImage(category.imageUrl, category.lastModified);

            ((TextView)findViewById(R.id.user_title)).setText(user.name);
            ((TextView)findViewById(R.id.user_subtitle)).
                    setText(category == null ? "" : category.name);
            descriptionText = ((TextView)findViewById(R.id.user_text));
            descriptionText.setText(user.text);
            // Called before any like toggle so the counter shows the current numLikes.
            refreshHeart();
            // Becomes true once any of the first content.quantity events of an EVENT content is
            // published, has a publish date before now and an end date after now. After that,
            // later EVENT contents are skipped.
            boolean eventFound = false;

            for (Content content : user.contents) {

                if (content.type == Content.ContentType.EVENT && !eventFound) {
                    // Bounded by both quantity and list size, so a quantity larger than the list
                    // does not index past its end.
                    for (int j = 0; j < content.quantity && j < content.events.size(); j++) {
                        Event event = content.events.get(j);

                        if (event.published && event.publishDate.compareTo(new Date()) < 0 &&
                                event.endDate.compareTo(new Date()) > 0) eventFound = true;
                    }

                } else if (content.type == Content.ContentType.PHOTO) {
                    for (int j = 0; j < content.photoUrls.size(); j++) {
                        String url = content.photoUrls.get(j);

                        // Null or empty photo URLs are skipped, so only loadable entries enter
                        // pictureUrls beyond index 0, and both lists stay the same length.
                        if (url != null && !url.isEmpty()) {
                            pictureUrls.add(url);
                            pictureDates.add(content.lastModified);
                        }
                    }

                } else if (content.type == Content.ContentType.VIDEO) {
                    // The cover image URL may be null; VideoPagerAdapter then shows no image for
                    // that page.
                    if (content.videoUrl != null && !content.videoUrl.isEmpty()) {
                        videoUrls.add(content.videoUrl);
                        videoPictureUrls.add(content.videoImageUrl);
                        videoDates.add(content.lastModified);
                    }
                }
            }

            // The events icon and button appear only when a running event was found above.
            findViewById(R.id.user_event_icon).setVisibility(eventFound ? View.VISIBLE : View.GONE);
            findViewById(R.id.user_event_button).setVisibility(eventFound ? View.VISIBLE : View.GONE);
            photoGallery = (ViewPager)findViewById(R.id.page_gallery);
            final LinearLayout.LayoutParams pictureGalleryParams =
                (LinearLayout.LayoutParams)photoGallery.getLayoutParams();

            // More than one entry is needed because index 0 is already shown as the header;
            // PicturePagerAdapter shows size - 1 pages. When the gallery is removed, its null
            // parent tells the layout listener to skip it.
            if (pictureUrls.size() > 1) {
                photoGallery.setClipChildren(false);
                photoGallery.setClipToPadding(false);
                photoGallery.setOffscreenPageLimit(2);
                photoGallery.setAdapter(new PicturePagerAdapter(this));
                photoGallery.setCurrentItem(0);
                photoGallery.getAdapter().notifyDataSetChanged();
            } else {
                ((ViewGroup)photoGallery.getParent()).removeView(photoGallery);
            }

            videoGallery = (ViewPager)findViewById(R.id.page_video_gallery);
            final LinearLayout.LayoutParams videoGalleryParams =
                (LinearLayout.LayoutParams)videoGallery.getLayoutParams();

            // The player views and the error listener are set up only when there is at least one
            // video, which is why videoView stays null otherwise.
            if (videoUrls.size() > 0) {
                videoGallery.setClipChildren(false);
                videoGallery.setClipToPadding(false);
                videoGallery.setOffscreenPageLimit(2);
                videoGallery.setAdapter(new VideoPagerAdapter(this));
                videoGallery.setCurrentItem(0);
                videoGallery.getAdapter().notifyDataSetChanged();
                videoHolder = (FrameLayout)findViewById(R.id.user_video_holder);
                videoView = (CustomVideoView)findViewById(R.id.user_video_view);
                // On a playback error the content is shown again. Returning false lets VideoView
                // apply its default error handling as well.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        videoView.setVisibility(View.GONE);
                        videoHolder.setVisibility(View.GONE);
                        holderLayout.setVisibility(View.VISIBLE);
                        return false;
                    }
                });

                mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
            } else {
                ((ViewGroup)videoGallery.getParent()).removeView(videoGallery);
            }

            final FrameLayout mapHolder = (FrameLayout)findViewById(R.id.user_map_holder);
            final LinearLayout.LayoutParams mapHolderParams =
                (LinearLayout.LayoutParams)mapHolder.getLayoutParams();
            // The pager shows one page per entry in user.addresses.
            addressAdapter = new AddressPagerAdapter(this);
            addressGallery = (ViewPager)findViewById(R.id.user_addresses);
            addressGallery.setAdapter(addressAdapter);
            final ImageButton prevButton = (ImageButton)findViewById(R.id.user_address_prev);
            final ImageButton nextButton = (ImageButton)findViewById(R.id.user_address_next);

            addressGallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // With a single address the arrows were set to GONE during setup and are left
                    // alone here.
                    if (user.addresses.size() > 1) {
                        prevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                        nextButton.setVisibility(position < addressAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                    }

                    // The map moves only once onMapReady has stored it; before that, onMapReady
                    // itself centers on the current page.
                    Address address = user.addresses.get(position);

                    if (map != null) {
                        // Zoom level 11 matches the one onMapReady uses.
                        map.easeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.latitude,
                                address.longitude), 11));
                    }
                }
            });

            // onLocationClick stores this index, so reopening the screen restores the chosen
            // address. Values outside 0..size-1 are ignored and the pager stays on page 0.
            int index = ServerConnector.getInstance().selectedIndex;

            if (index >= 0 && index < user.addresses.size())
                addressGallery.setCurrentItem(index);

            // Page 0 fires no page-selection event, so the initial arrow state is set here
            // directly.
            if (user.addresses.size() > 1) {
                prevButton.setVisibility(addressGallery.getCurrentItem() > 0 ?
                        View.VISIBLE : View.INVISIBLE);
                nextButton.setVisibility(addressGallery.getCurrentItem() <
                        addressAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            mapView = (MapView)findViewById(R.id.user_map);
            // MapView needs the activity lifecycle forwarded; onStart, onResume, onPause, onStop
            // and onDestroy below pass on the matching calls.
            mapView.onCreate(savedInstanceState);

            mapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    // Centers on whatever address the pager shows when the map becomes ready. It
                    // keeps the map so later page changes can move the camera.
                    Address address = user.addresses.get(addressGallery.getCurrentItem());
                    map = mapboxMap;
                    map.easeCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(address.latitude, address.longitude), 11));
                    // Keeps the horizontal scroll and returns the scroll view to its top.
                    scrollView.scrollTo(scrollView.getScrollX(), 0);
                }
            });

            Button btn = (Button)findViewById(R.id.user_opening_days);
            ViewGroup vg = (ViewGroup)btn.getParent();

            // Empty opening days remove the button. Text outside curly braces becomes bold 12sp
            // sans-serif, and the braces are stripped from what is shown.
            if (user.openingDays.length() > 0) {
                String text = user.openingDays;

                if (text.indexOf('{') != -1) {
                    SpannableString ss = new SpannableString(text.replaceAll("\\{", "").
                        replaceAll("\\}", ""));
                    int lastPos = 0, curPos = 0;

                    // Each pass removes one brace pair from text, so every new '{' position is
                    // already an index into the brace-free string ss.
                    while ((lastPos = text.indexOf('{')) != -1) {
                        // The span covers the stretch from the end of the previous brace group up
                        // to this '{'.
                        ss.setSpan(new AbsoluteSizeSpan(12, true), curPos, lastPos, 0);
                        ss.setSpan(new TypefaceSpan("sans-serif"), curPos, lastPos, 0);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), curPos, lastPos, 0);
                        // One is subtracted because the '{' before it disappears from ss. For
                        // "A{x}B{y}", with ss "AxBy", the first pass styles [0,1) "A" and sets
                        // curPos 2; the second styles [2,3) "B" and sets curPos 4.
                        curPos = text.indexOf('}', lastPos) - 1;
                        text = text.replaceFirst("\\}", "").replaceFirst("\\{", "");
                    }

                    // Styles the text after the last '}'. For "A{x}B" the tail [2,3) "B" is
                    // styled; when the text ends with '}', curPos equals the length and nothing
                    // more is styled.
                    if (curPos < text.length()) {
                        ss.setSpan(new AbsoluteSizeSpan(12, true), curPos, text.length(), 0);
                        ss.setSpan(new TypefaceSpan("sans-serif"), curPos, text.length(), 0);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), curPos, text.length(), 0);
                    }

                    btn.setText(ss);

                } else {
                    btn.setText(text);
                }

            } else vg.removeView(btn);

            btn = (Button)findViewById(R.id.user_opening_hours);
            vg = (ViewGroup)btn.getParent();

            // Opening hours use the same brace markup and styling as opening days above.
            if (user.openingHours.length() > 0) {
                String text = user.openingHours;

                if (text.indexOf('{') != -1) {
                    SpannableString ss = new SpannableString(text.replaceAll("\\{", "").
                            replaceAll("\\}", ""));
                    int lastPos = 0, curPos = 0;

                    while ((lastPos = text.indexOf('{')) != -1) {
                        ss.setSpan(new AbsoluteSizeSpan(12, true), curPos, lastPos, 0);
                        ss.setSpan(new TypefaceSpan("sans-serif"), curPos, lastPos, 0);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), curPos, lastPos, 0);
                        curPos = text.indexOf('}', lastPos) - 1;
                        text = text.replaceFirst("\\}", "").replaceFirst("\\{", "");
                    }

                    if (curPos < text.length()) {
                        ss.setSpan(new AbsoluteSizeSpan(12, true), curPos, text.length(), 0);
                        ss.setSpan(new TypefaceSpan("sans-serif"), curPos, text.length(), 0);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), curPos, text.length(), 0);
                    }

                    btn.setText(ss);

                } else {
                    btn.setText(text);
                }

            } else vg.removeView(btn);

            btn = (Button)findViewById(R.id.user_landline);
            vg = (ViewGroup)btn.getParent();

            // Contact buttons whose field is empty are removed, so onContactClick only ever sees
            // buttons with a value.
            if (user.phone.length() == 0) vg.removeView(btn);

            btn = (Button)findViewById(R.id.user_email);
            vg = (ViewGroup)btn.getParent();

            if (user.email.length() == 0) vg.removeView(btn);

            btn = (Button)findViewById(R.id.user_facebook);
            vg = (ViewGroup)btn.getParent();

            if (user.facebook.length() == 0) vg.removeView(btn);

            btn = (Button)findViewById(R.id.user_website);
            vg = (ViewGroup)btn.getParent();

            if (user.website.length() == 0) vg.removeView(btn);

            btn = (Button)findViewById(R.id.user_youtube);
            vg = (ViewGroup)btn.getParent();

            if (user.youtube.length() == 0) vg.removeView(btn);

            findViewById(R.id.user_share).setVisibility(View.VISIBLE);

            // Runs on every layout pass. Each size is written only when it differs from the
            // measured value, so the requestLayout it triggers stops repeating once the sizes
            // settle.
            holderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new
                    ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The header height is its width clamped to the range 200dp to 300dp. At
                    // density 2 and width 720px this gives min(max(400, 720), 600) = 600px.
                    int size = (int)Math.min(Math.max(200 * density, mainImageView.getMeasuredWidth()),
                            300 * density);

                    if (mainImageView.getMeasuredHeight() != size) {
                        mainImageParams.height = size;
                        mainImageView.requestLayout();
                    }

                    if (mapHolderParams != null) {
                        // The map takes 9/16 of its width, capped at 150dp, with integer division
                        // first. At width 1080px, 1080 / 16 = 67 and 67 * 9 = 603; at density 3
                        // the cap of 450 wins.
                        size = (int)Math.min(150 * density, mapHolder.getMeasuredWidth() / 16 * 9);

                        if (mapHolder.getMeasuredHeight() != size) {
                            mapHolderParams.height = size;
                            mapHolder.requestLayout();
                        }
                    }

                    // A null parent means onCreate removed the gallery.
                    if (photoGallery.getParent() != null) {
                        // Side padding lines the pages up with the description column, shifted 5dp
                        // outward; clipping was turned off so neighbouring pages show in the
                        // padding.
                        int padding = (int)(((ViewGroup)descriptionText.getParent()).getLeft() -
                                5 * density);

                        if (photoGallery.getPaddingLeft() != padding)
                            photoGallery.setPadding(padding, 0, padding, 0);

                        // The height is capped at half the holder. With more than two pictures the
                        // divisor is 32 because pages are half width; an inner width of 1000px
                        // then gives 1000 / 32 = 31 and 31 * 9 = 279.
                        size = (int) Math.min(holderLayout.getMeasuredHeight() * .5,
                                (photoGallery.getMeasuredWidth() - padding * 2) /
                                        (pictureUrls.size() > 2 ? 32 : 16) * 9);

                        if (photoGallery.getMeasuredHeight() != size) {
                            pictureGalleryParams.height = size;
                            photoGallery.requestLayout();
                        }
                    }

                    if (videoGallery.getParent() != null) {
                        int padding = (int)(((ViewGroup)descriptionText.getParent()).getLeft() -
                                5 * density);

                        if (videoGallery.getPaddingLeft() != padding)
                            videoGallery.setPadding(padding, 0, padding, 0);

                        // Video pages are always full width, so the plain 16:9 ratio applies.
                        size = (int)Math.min(holderLayout.getMeasuredHeight() * .5,
                                (videoGallery.getMeasuredWidth() - padding * 2) / 16 * 9);

                        if (videoGallery.getMeasuredHeight() != size) {
                            videoGalleryParams.height = size;
                            videoGallery.requestLayout();
                        }
                    }
                }
            });

        } else {
            // Nothing was set up, so the screen closes straight away.
            onCloseClick(null);
        }
    }

    /* on destroy */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a place onCreate closed the screen at once and set up none of this
        if (user == null)
            return;
        mapView.onDestroy();
        // Lets the header image release what it holds.
        mainImage.release();
        pictureUrls.clear();
        videoUrls.clear();

        // Setting the adapter again makes the ViewPager call destroyItem on its current pages,
        // which clears their drawables.
        if (photoGallery != null && photoGallery.getAdapter() != null)
            photoGallery.setAdapter(photoGallery.getAdapter());

        if (videoGallery != null && videoGallery.getAdapter() != null)
            videoGallery.setAdapter(videoGallery.getAdapter());

        System.gc();
    }

    /* on directions click */
    public void onDirectionsClick(View view) {
        Address address = user.addresses.get(addressGallery.getCurrentItem());
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is. %f
        // gives six decimals, so the pair looks like 1.500000,2.250000.
        String url = String.format(Locale.ENGLISH, "%f,%f", address.latitude, address.longitude);
        // The same coordinate pair serves as both the route destination and the map center.
        url = String.format("https://www.google.com/maps/dir//%s/@%s", url, url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /* on events click */
    public void onEventsClick(View view) {
       startActivity(new Intent(this, UserEventsActivity.class));
       overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /* on heart click */
    public void onHeartClick(View view) {
        // The overlay stays up until the callback. The request asks for the opposite of the
        // current liked state.
        loadingView.show(R.string.user_updating_like);
        ServerConnector.getInstance().setLiked(this, user, !user.liked,
                new ServerConnector.ResultCallback<Boolean>() {

            @Override
            public void onResult(final String message, final Boolean result) {
                // The callback is posted to the UI thread before the views are touched.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadingView.hide();

                        // Success requires a null message and a true result; refreshHeart then
                        // reads user's fields again. Any other outcome shows the message in a
                        // dialog.
                        if (message == null && result != null && result) {
                            refreshHeart();
                        } else {
                            new android.support.v7.app.AlertDialog.Builder(UserActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setNeutralButton(R.string.label_ok, null)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /* on location click */
    public void onLocationClick(View view) {
        // Stores the shown address so the caller can use it after result code 100. onCreate also
        // reads it when this screen opens again.
        ServerConnector.getInstance().selectedIndex = addressGallery.getCurrentItem();
        setResult(100);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    /* on low memory */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /* on pause */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /* on permission request */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 120 matches the request in onShareClick. On a grant the share is retried; the view
        // argument is unused there.
        if (requestCode == 120 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onShareClick(null);
    }

    /* on resume */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /* on share click */
    public void onShareClick(View view) {
        // The image is written to MediaStore below, so the storage permission is checked first.
        // When it is missing, an explanation dialog asks for it and the share ends here;
        // onRequestPermissionsResult resumes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).
                    setMessage(R.string.share_storagePermission).
                    setNegativeButton(R.string.label_cancel, null).
                    setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(UserActivity.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
                        }
                    }).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        /* share message; */
        String text = getString(R.string.share_text, user.name);
        // The shared link carries the place uid and the device's language code.
        String uri = "http://www.app.example/app/city/qr/?" + user.uid +
                "&lang=" + Locale.getDefault().getLanguage();

        try {
            Bitmap bitmap = null;
            // A BitmapDrawable gives its bitmap directly. Any other drawable is drawn onto a new
            // ARGB bitmap of its intrinsic size, or 1x1 when it reports none, as a ColorDrawable
            // does with -1.
            Drawable drawable = mainImage.getDrawable();

            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);
                if (bitmapDrawable.getBitmap() != null) bitmap = bitmapDrawable.getBitmap();
            } else {
                if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                else bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            // insertImage stores the bitmap with the share text as its title and the link as its
            // description, and returns a content URI string. The URI is kept in shareUri so
            // onActivityResult can delete the entry.
            if (bitmap != null) intent.putExtra(Intent.EXTRA_STREAM, shareUri = Uri.parse(MediaStore.Images.Media.
                    insertImage(getContentResolver(), bitmap, text, uri)));

        } catch (NullPointerException e) {
            // A null drawable, or a null string from insertImage handed to Uri.parse, ends up
            // here; the share then goes on with text only.
            Log.e(UserActivity.class.getName(), "Unable to get bitmap: " + e.toString(), e);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, text);
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + getString(R.string.share_textClick) + "\n" + uri);
        intent.setType("text/plain");
        // Lets the receiving app read the attached image URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 13 leads to onActivityResult, which removes the temporary image.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 13);
    }

    /* on start */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /* on stop */
    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /* on text click */
    public void onTextClick(View view) {
        // Toggles the description between three lines and unlimited lines.
        descriptionText.setMaxLines(descriptionText.getMaxLines() == 3 ?
                Integer.MAX_VALUE : 3);
    }

    /* video pager adapter */
    public class VideoPagerAdapter extends PagerAdapter {
        /**
         * Pages over videoUrls; each page shows a cover image that starts playback through
         * videoClickListener.
         */
        private Context context;
        private LayoutInflater inflater;

        public VideoPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return videoUrls.size();
        }

        @Override
        public float getPageWidth(int position) {
            return 1.f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.view_create_page_gallery_video, container, false);

            if (itemView != null) {
                LoadingImageView imageView =
                    (LoadingImageView)itemView.findViewById(R.id.create_page_video_picture);
                imageView.setOnClickListener(videoClickListener);
                // The tag is the index that videoClickListener uses to pick the URL.
                imageView.setTag(position);

                if (imageView != null) {
                    String url = videoPictureUrls.get(position);

                    // A missing cover URL leaves the page image empty instead of showing a
                    // placeholder.
                    if (url != null && !url.isEmpty())
                        imageView.loadImage(url, videoDates.get(position));
                    else imageView.setImageDrawable(null);
                }

                container.addView(itemView);
            }

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the drawable before removal lets the image memory be reclaimed, both for
            // swiped-away pages and in onDestroy.
            if (object instanceof ViewGroup) {
                LoadingImageView imageView =
                    (LoadingImageView)((ViewGroup)object).findViewById(R.id.create_page_video_picture);

                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }

            container.removeView((View)object);
        }
    }

    /* picture pager adapter */
    public class PicturePagerAdapter extends PagerAdapter {
        /**
         * Pages over pictureUrls from index 1 on, because index 0 is already shown as the header
         * image.
         */
        private Context context;
        private LayoutInflater inflater;

        public PicturePagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // onCreate attaches this adapter only when pictureUrls has more than one entry, so the
            // count is at least 1 then.
            return pictureUrls.size() - 1;
        }

        @Override
        public float getPageWidth(int position) {
            // With more than two pictures each page takes half the width, so two sit side by side.
            // With exactly two, the single gallery page fills the width.
            return pictureUrls.size() > 2 ? .5f: 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.view_create_page_gallery_picture, container, false);

            if (itemView != null) {
                LoadingImageView imageView =
                    (LoadingImageView)itemView.findViewById(R.id.create_page_gallery_picture);
                imageView.setOnClickListener(pictureClickListener);
                // Offset by one so pictureClickListener opens the slider on the matching entry of
                // pictureUrls.
                imageView.setTag(position + 1);

                if (imageView != null) {
                    String url = pictureUrls.get(position + 1);

                    if (url != null && !url.isEmpty()) {
                        // URLs starting with "http" are loaded remotely with their date; anything
                        // else is parsed as a local URI and decoded through loadScaledBitmap with
                        // 1024 as its size argument.
                        if (url.startsWith("http"))
                            imageView.loadImage(url, pictureDates.get(position + 1));
                        else imageView.setImageBitmap(ServerConnector.getInstance().
                                loadScaledBitmap(UserActivity.this, Uri.parse(url), 1024));
                    } else imageView.setImageDrawable(ContextCompat.
                            getDrawable(UserActivity.this, R.drawable.no_image));
                }

                container.addView(itemView);
            }

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ViewGroup) {
                LoadingImageView imageView =
                    (LoadingImageView)((ViewGroup)object).findViewById(R.id.create_page_gallery_picture);

                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }

            container.removeView((View)object);
        }
    }

    /* address pager adapter */
    public class AddressPagerAdapter extends PagerAdapter {
        /**
         * One page per entry in user.addresses; onAddressNext and onAddressPrev move through them.
         */
        private Context context;
        private LayoutInflater inflater;

        public AddressPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return user.addresses.size();
        }

        @Override
        public float getPageWidth(int position) {
            return 1.f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.view_address, container, false);

            if (itemView != null) {
                Address address = user.addresses.get(position);
                TextView addressText = ((TextView)itemView.findViewById(R.id.user_address_text));
                TextView titleText = ((TextView)itemView.findViewById(R.id.user_address_title));

                // An address without text shows its latitude and longitude instead, formatted with
                // the default locale and six decimals.
                if (address == null || address.address == null || address.address.length() <= 0) {
                    titleText.setText(R.string.user_coordinates);
                    addressText.setText(String.format(Locale.getDefault(), "%s: %f\n%s: %f",
                            getString(R.string.user_coordinates_latitude), address.latitude,
                            getString(R.string.user_coordinates_longitude), address.longitude));
                } else {
                    // When text exists, it is shown under the address title.
                    addressText.setText(address.address);
                    titleText.setText(R.string.map_address_title);
                }

                container.addView(itemView);
            }

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Address pages hold no images, so removing the view is enough.
            container.removeView((View)object);
        }
    }
}
