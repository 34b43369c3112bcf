/*
 * Edits the page held by ServerConnector as currentUser: onCreateView fills the form from it,
 * loads a second stored copy for comparison, splits the page's contents into address, photo and
 * video lists shown in ViewPagers, and parses the brace-marked opening days and hours back into
 * picker state. Edits land in the shared page object, partly through text watchers and dialog
 * callbacks and partly through syncPageFromViews, which writes the text fields and rebuilds the
 * opening strings in the same brace format. canGoBack compares the page with the stored copy and
 * offers to discard changes. The submit click validates the page and hands it, with the indexes of
 * changed contents, to the host activity.
 */
package net.melronex.palermo.ui.createpage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.model.Address;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.CreatePageLocationActivity;
import net.melronex.palermo.ui.activity.MenuActivity;
import net.melronex.palermo.ui.activity.TermsActivity;

/**
 * The fragment is its own click listener for the submit button, its own editor-action listener for
 * the phone and link fields, and the host's back handler through canGoBack.
 */
public class CreatePageFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, MenuActivity.BackHandler {

    /**
     * The host activity, used for navigation, dialogs, activity results with listeners, clearing
     * focus and submitting.
     */
    private MenuActivity menuActivity;
    /**
     * editedPage is the same object as ServerConnector's currentUser, so every edit here changes
     * that shared page at once. originalPage stays null until the asynchronous load in
     * onCreateView calls back.
     */
    private Place editedPage, originalPage;
    /**
     * Kept so that syncPageFromViews and the submit check can read views after onCreateView
     * returns; it is null until the first onCreateView, which onDestroyView checks.
     */
    private View rootView;

    /**
     * addressList index 0 is a copy of the page's own address fields. Later entries are the
     * Address objects held in editedPage.contents, so editing them edits the contents directly.
     */
    private ArrayList<Address> addressList;
    /**
     * Both map a position in addressList to where that address lives in editedPage.contents: the
     * content's index and the index inside its addresses list. Position 0 maps to -1 in both. The
     * two values are passed as extras to the location screen.
     */
    private SparseIntArray addressEntryIndexes, addressItemIndexes;
    /**
     * The three photo lists are parallel: the same index gives a photo's path, its deleted flag
     * and the date used as its cache version.
     */
    private ArrayList<String> photoPaths;
    private ArrayList<Boolean> photoDeletedFlags;
    private ArrayList<Date> photoDates;
    /**
     * The video lists feed VideoPagerAdapter, which reads path, deleted flag and date at the same
     * pager position.
     */
    private ArrayList<String> videoPaths;
    private ArrayList<Date> videoDates;
    private ArrayList<Boolean> videoDeletedFlags;

    /**
     * Shared by the reveal button and by the address fields of an address that has no location, so
     * both open the location screen for the page the pager currently shows.
     */
    private OnClickListener addressClickListener;

    /**
     * Indexes into weekdayNames. syncPageFromViews treats 0 as no day chosen and only writes days
     * greater than 0.
     */
    private int openingDayFrom, openingDayTo;
    private String[] weekdayNames;
    /**
     * Each picker is created once and reused by every dialog, so it must be detached from the
     * previous dialog's view tree before it is set as a new dialog's view.
     */
    private NumberPicker dayPicker;
    private TimePicker timePicker;
    /**
     * Only the from values start at -1, which syncPageFromViews reads as an unset period; the to
     * values start at 0.
     */
    private int fromHour1 = -1, fromHour2 = -1, fromMinute1 = -1, fromMinute2 = -1, toHour1, toHour2, toMinute1, toMinute2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.fragment_menu_create_page, container, false);

        MenuActivity activity = (MenuActivity)getActivity();
        menuActivity = (MenuActivity)getActivity();

        // Not a copy: the form edits this shared object directly, and canGoBack puts originalPage
        // back in its place when the user discards changes.
        editedPage = ServerConnector.getInstance().currentUser;

        // The callback ignores errorMessage and only stores the result. Until it arrives,
        // canGoBack lets back proceed and the submit click treats every content as changed.
        ServerConnector.getInstance().loadUserDetails(activity, editedPage.uid, new ServerConnector.ResultCallback<Place>() {
            @Override
            public void onResult(String errorMessage, Place result) {
                originalPage = result;
            }
        });

        rootView = root;

        ((TextView) root.findViewById(R.id.page_title)).setText(R.string.menu_createPage_title);

        // Colors the subtitle from just after the first period through the second. For example, in
        // "Abc. Def. Ghi" the periods sit at 3 and 8, so the span covers indexes 4 to 8, " Def.".
        // With fewer than two periods setText is skipped and the view keeps its layout text.
        TextView description = (TextView) root.findViewById(R.id.page_description);
        String descriptionText = getString(R.string.menu_createPage_subtitle);
        SpannableString spannableString = new SpannableString(descriptionText);
        int firstPeriod = descriptionText.indexOf(".");
        int secondPeriod = descriptionText.indexOf(".", firstPeriod + 1);
        if (firstPeriod != -1 && secondPeriod != -1) {
            spannableString.setSpan(new ForegroundColorSpan(0xFFFF0000), firstPeriod + 1,
                    secondPeriod + 1, 0);
            description.setText(spannableString);
        }

        ((TextView) root.findViewById(R.id.page_name)).setText(editedPage.name);
        ((TextView) root.findViewById(R.id.page_text)).setText(editedPage.text == null ?
                "" : editedPage.text);
        ((TextView) root.findViewById(R.id.page_phone)).setText(editedPage.phone == null ?
                "" : editedPage.phone);
        ((TextView) root.findViewById(R.id.page_facebook)).setText(editedPage.facebook == null ?
                "" : editedPage.facebook);
        ((TextView) root.findViewById(R.id.page_website)).setText(editedPage.website == null ?
                "" : editedPage.website);
        ((TextView) root.findViewById(R.id.page_youtube)).setText(editedPage.youtube == null ?
                "" : editedPage.youtube);

        ((TextView) root.findViewById(R.id.page_phone)).setOnEditorActionListener(this);
        ((TextView) root.findViewById(R.id.page_facebook)).setOnEditorActionListener(this);
        ((TextView) root.findViewById(R.id.page_website)).setOnEditorActionListener(this);
        ((TextView) root.findViewById(R.id.page_youtube)).setOnEditorActionListener(this);

        final LinearLayout contentHolder = (LinearLayout) root.findViewById(R.id.page_content_holder);
        final LoadingImageView categoryImage = (LoadingImageView) root.findViewById(R.id.page_categoryImage);
        final Button categoryButton = (Button) root.findViewById(R.id.page_categoryButton);
        // A page with no category, or with an id missing from the loaded categories map, gets a
        // placeholder and keeps its button. A known category shows its image, loaded with
        // lastModified as the version, and the button is hidden.
        if (editedPage.categoryId == null || !ServerConnector.getInstance().categories.containsKey(editedPage.categoryId)) {
            categoryImage.setImageDrawable(new ColorDrawable(0xFFFFFF));
            categoryImage.setBackgroundColor(0x80FFFFFF);
        } else {
            Category category = ServerConnector.getInstance().categories.get(editedPage.categoryId);
            categoryImage.loadImage(category.imageUrl, category.lastModified);
            categoryButton.setVisibility(View.GONE);
            categoryImage.setBackgroundColor(0xFFFFFF);
        }
        // Both the image and the button open the category picker; whatever it chooses appears when
        // this view is rebuilt from editedPage.
        OnClickListener categoryClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuActivity.showFragment(new CategoryPickerFragment());
            }
        };
        categoryImage.setOnClickListener(categoryClickListener);
        categoryButton.setOnClickListener(categoryClickListener);

        final FrameLayout imageHolder = (FrameLayout) root.findViewById(R.id.page_imageHolder);
        LoadingImageView imageView = (LoadingImageView) root.findViewById(R.id.page_image);
        Button imageButton = (Button) root.findViewById(R.id.page_imageButton);
        ImageView.ScaleType scaleType;
        // A null or empty imageUrl shows a placeholder, centered inside. A URL starting with
        // "http" is loaded remotely. Any other value is parsed as a local Uri and decoded by
        // loadScaledBitmap with 2048 as the size argument. Once an image exists the button is
        // hidden and the image is cropped to fill.
        if (editedPage.imageUrl == null || editedPage.imageUrl.length() == 0) {
            imageView.setImageDrawable(new ColorDrawable(0xFFFFFF));
            scaleType = ImageView.ScaleType.CENTER_INSIDE;
        } else {
            imageButton.setVisibility(View.GONE);
            if (editedPage.imageUrl.startsWith("http")) {
                imageView.loadImage(editedPage.imageUrl, editedPage.lastModified);
            } else {
                imageView.setImageDrawable(new BitmapDrawable(getResources(),
                        ServerConnector.getInstance().loadScaledBitmap(menuActivity,
                                Uri.parse(editedPage.imageUrl), 2048)));
            }
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        imageView.setScaleType(scaleType);
        // The whole holder, not only the image, opens the image picker.
        imageHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menuActivity.showFragment(new ImagePickerFragment());
            }
        });

        // Index 0 is the page's main address; the others come from the address contents
        addressList = new ArrayList<>();
        addressEntryIndexes = new SparseIntArray();
        addressItemIndexes = new SparseIntArray();
        // Entry 0 is a fresh Address copied from the page's own fields, so writing to it does not
        // change editedPage. The text watchers and the location result handler copy values across
        // by hand for this entry.
        Address mainAddress = new Address();
        mainAddress.longitude = editedPage.longitude;
        mainAddress.latitude = editedPage.latitude;
        mainAddress.address = editedPage.address;
        mainAddress.city = editedPage.city;
        mainAddress.country = editedPage.country;
        addressList.add(mainAddress);
        addressEntryIndexes.put(0, -1);
        addressItemIndexes.put(0, -1);

        photoPaths = new ArrayList<>();
        photoDeletedFlags = new ArrayList<>();
        photoDates = new ArrayList<>();

        videoPaths = new ArrayList<>();
        videoDates = new ArrayList<>();
        videoDeletedFlags = new ArrayList<>();

        // A single pass over the contents sorts each entry by type. Addresses are appended with
        // their two indexes, events are only counted, each photo URL gets the content's
        // lastModified as its date, and each video content adds one preview URL.
        int countEvents = 0;
        for (int contentIndex = 0; contentIndex < editedPage.contents.size(); contentIndex++) {
            Content content = editedPage.contents.get(contentIndex);
            if (content.type == Content.ContentType.ADDRESS) {
                for (int addressIndex = 0; addressIndex < content.addresses.size(); addressIndex++) {
                    addressList.add(content.addresses.get(addressIndex));
                    // For example, contents [PHOTO, ADDRESS with two addresses] put those
                    // addresses at addressList positions 1 and 2, mapped to content index 1 and to
                    // address indexes 0 and 1.
                    addressEntryIndexes.put(addressList.size() - 1, contentIndex);
                    addressItemIndexes.put(addressList.size() - 1, addressIndex);
                }
            } else if (content.type == Content.ContentType.EVENT) {
                countEvents++;
            } else if (content.type == Content.ContentType.PHOTO) {
                photoPaths.addAll(content.photoUrls);
                photoDeletedFlags.addAll(content.deletedFlags);
                for (int i = 0; i < content.photoUrls.size(); i++) {
                    photoDates.add(content.lastModified);
                }
            } else if (content.type == Content.ContentType.VIDEO) {
                videoPaths.add(content.videoImageUrl);
                videoDates.add(content.lastModified);
                videoDeletedFlags.addAll(content.deletedFlags);
            }
        }

        final ViewPager galleryPager = (ViewPager) root.findViewById(R.id.page_gallery);
        final LinearLayout.LayoutParams galleryLayoutParams = (LinearLayout.LayoutParams) galleryPager.getLayoutParams();
        // The gallery is kept only when there is at least one photo. Otherwise the pager is
        // removed from the layout, and the layout listener skips it by checking getParent.
        if (photoPaths.size() > 0) {
            galleryPager.setClipChildren(false);
            galleryPager.setClipToPadding(false);
            // Clipping is turned off and two pages on each side are kept, so neighbouring pages
            // can show inside the padding that the layout listener sets.
            galleryPager.setOffscreenPageLimit(2);
            galleryPager.setAdapter(new PicturePagerAdapter(menuActivity));
            galleryPager.setCurrentItem(0);
            galleryPager.getAdapter().notifyDataSetChanged();
        } else {
            ((ViewGroup)galleryPager.getParent()).removeView(galleryPager);
        }

        final ViewPager videosPager = (ViewPager) root.findViewById(R.id.page_videos);
        final LinearLayout.LayoutParams videosLayoutParams = (LinearLayout.LayoutParams) videosPager.getLayoutParams();
        // The same setup as the gallery: the pager is kept only when there is at least one video
        // content.
        if (videoPaths.size() > 0) {
            videosPager.setClipChildren(false);
            videosPager.setClipToPadding(false);
            videosPager.setOffscreenPageLimit(2);
            videosPager.setAdapter(new VideoPagerAdapter(menuActivity));
            videosPager.setCurrentItem(0);
            videosPager.getAdapter().notifyDataSetChanged();
        } else {
            ((ViewGroup)videosPager.getParent()).removeView(videosPager);
        }

        Button eventsButton = (Button) root.findViewById(R.id.page_eventsButton);
        // The events button is shown only when at least one EVENT content exists; otherwise it is
        // removed from its parent.
        if (countEvents > 0) {
            eventsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuActivity.showFragment(new EventsFragment());
                }
            });
        } else {
            ((ViewGroup)eventsButton.getParent()).removeView(eventsButton);
        }

        final Button revealAddressButton = (Button) root.findViewById(R.id.page_reveal_address_button);
        final ViewPager addressPager = (ViewPager) root.findViewById(R.id.page_address);

        // Opens the location screen for the address on the current pager page and passes the
        // content and address indexes from the two maps.
        addressClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                menuActivity.clearFocus();

                Intent intent = new Intent(menuActivity, CreatePageLocationActivity.class);
                int currentItem = addressPager.getCurrentItem();
                intent.putExtra("extra_index", addressEntryIndexes.get(currentItem));
                intent.putExtra("address_index", addressItemIndexes.get(currentItem));
                menuActivity.startActivityForResultWithListener(intent, 0, new MenuActivity.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // The page is read again when the result arrives. Entry 0 is a copy, so it
                        // is refreshed from editedPage's fields. Other entries are the contents'
                        // own Address objects and need no copy.
                        int currentItem = addressPager.getCurrentItem();
                        if (currentItem == 0) {
                            Address mainAddress = addressList.get(0);
                            mainAddress.latitude = editedPage.latitude;
                            mainAddress.longitude = editedPage.longitude;
                            mainAddress.address = editedPage.address;
                            mainAddress.city = editedPage.city;
                            mainAddress.country = editedPage.country;
                            // The warning color is used only while the main address is shown and
                            // the page has no coordinates, which this code marks with latitude and
                            // longitude both 0.0.
                            revealAddressButton.setTextColor(addressPager.getCurrentItem() == 0 && editedPage.latitude == 0.0 && editedPage.longitude == 0.0 ? 0xFFEE000D : 0xFFFFFFFF);
                        }
                        // Setting the same adapter again makes the pager drop and rebuild its
                        // pages, so the fields show the new values. The current page is then
                        // restored because resetting the adapter moves the pager back to the
                        // start.
                        addressPager.setAdapter(addressPager.getAdapter());
                        addressPager.setCurrentItem(currentItem);
                    }
                });
                // Must come after the activity is started to replace its opening animation.
                menuActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
            }
        };

        revealAddressButton.setOnClickListener(addressClickListener);

        final ImageButton prevButton = (ImageButton) root.findViewById(R.id.page_address_prev);
        final ImageButton nextButton = (ImageButton) root.findViewById(R.id.page_address_next);

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arrows move one page at a time and do nothing at either end.
                if (addressPager.getCurrentItem() > 0) {
                    addressPager.setCurrentItem(addressPager.getCurrentItem() - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addressPager.getCurrentItem() < addressPager.getAdapter().getCount() - 1) {
                    addressPager.setCurrentItem(addressPager.getCurrentItem() + 1, true);
                }
            }
        });

        // onPageSelected keeps the arrow visibility and the reveal button color in line with the
        // page shown.
        ViewPager.OnPageChangeListener addressListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                prevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                nextButton.setVisibility(position < addressPager.getAdapter().getCount() - 1 ?
                        View.VISIBLE : View.INVISIBLE);
                revealAddressButton.setTextColor(position == 0 && editedPage.latitude == 0.0 && editedPage.longitude == 0.0 ?
                        0xFFEE000D : 0xFFFFFFFF);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };

        // onPageSelected is not called for the first page after setAdapter, so the same arrow and
        // color rules are applied once by hand right after.
        addressPager.addOnPageChangeListener(addressListener);
        addressPager.setAdapter(new AddressPagerAdapter(menuActivity));
        prevButton.setVisibility(addressPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(addressPager.getCurrentItem() < addressPager.getAdapter().getCount() - 1 ?
                View.VISIBLE : View.INVISIBLE);
        revealAddressButton.setTextColor(addressPager.getCurrentItem() == 0 && editedPage.latitude == 0.0 && editedPage.longitude == 0.0 ?
                0xFFEE000D : 0xFFFFFFFF);

        // The formatter indexes weekdayNames with picker values 0 to 7, so the array needs at
        // least eight entries or formatting throws ArrayIndexOutOfBoundsException.
        weekdayNames = getResources().getStringArray(R.array.weekdays);
        dayPicker = new NumberPicker(activity);
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return weekdayNames[value];
            }
        };
        // Blocks focus on the picker's inner text field, so the keyboard does not open and values
        // can only be picked, not typed.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setFormatter(formatter);
        dayPicker.setMaxValue(7);
        dayPicker.setMinValue(0);
        dayPicker.setWrapSelectorWheel(false);
        // Steps the picker once through its hidden method so the formatter is applied to the visible value
        try {
            Method method = dayPicker.getClass().getDeclaredMethod("changeValueByOne",
                    boolean.class);
            method.setAccessible(true);
            method.invoke(dayPicker, true);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException |
                InvocationTargetException e) {
            e.printStackTrace();
        }
        // One listener serves both day buttons and tells them apart by view id, both when
        // presetting the picker and when storing the OK result.
        OnClickListener dayClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                menuActivity.clearFocus();

                // A view can have only one parent, and the previous dialog may still hold the
                // picker.
                if (dayPicker.getParent() != null) {
                    ((ViewGroup)dayPicker.getParent()).removeView(dayPicker);
                }
                int id = v.getId();
                dayPicker.setValue(id == R.id.page_openingDays_from ? openingDayFrom : openingDayTo);
                new AlertDialog.Builder(menuActivity)
                        .setTitle(R.string.menu_createPage_openingDays_choose)
                        .setView(dayPicker)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int value = dayPicker.getValue();
                                if (v.getId() == R.id.page_openingDays_from) {
                                    openingDayFrom = value;
                                } else {
                                    openingDayTo = value;
                                }
                                ((Button) v).setText(weekdayNames[value]);
                            }
                        }).show();
            }
        };
        root.findViewById(R.id.page_openingDays_from).setOnClickListener(dayClickListener);
        root.findViewById(R.id.page_openingDays_to).setOnClickListener(dayClickListener);

        // The saved days may have been written in any language, so the "{day}" parts are
        // matched against the weekday names of every available locale
        String days = editedPage.openingDays;
        // The saved text is scanned once per available locale, with that locale's weekday names.
        // count starts again for each locale, so a later locale whose names also match writes the
        // same index again. The button shows the name in the current language.
        if (days != null && !days.isEmpty()) {
            for (Locale availableLocale : Locale.getAvailableLocales()) {
                Configuration configuration = new Configuration(getResources().getConfiguration());
                configuration.setLocale(availableLocale);
                Context configContext = menuActivity.createConfigurationContext(configuration);
                String[] localeWeekdays = configContext.getResources().getStringArray(R.array.weekdays);

                int startBraceIndex = -1, count = 0;
                // For example, "Opening days\nFrom {Monday} to {Friday}" checked with English
                // names sets openingDayFrom to the index of "Monday" and openingDayTo to that of
                // "Friday". count goes up for every closed brace pair, matched or not.
                while ((startBraceIndex = days.indexOf('{', startBraceIndex + 1)) > 0) {
                    int endBraceIndex = days.indexOf('}', startBraceIndex);
                    if (endBraceIndex != -1) {
                        String found = days.substring(startBraceIndex + 1, endBraceIndex);
                        for (int weekday = 0; weekday < localeWeekdays.length; weekday++) {
                            if (localeWeekdays[weekday].compareTo(found) == 0) {
                                switch (count) {
                                    case 0:
                                        openingDayFrom = weekday;
                                        ((Button) root.findViewById(R.id.page_openingDays_from)).setText(
                                                weekdayNames[openingDayFrom]);
                                        break;
                                    case 1:
                                        openingDayTo = weekday;
                                        ((Button) root.findViewById(R.id.page_openingDays_to)).setText(
                                                weekdayNames[openingDayTo]);
                                        break;
                                    // A third or later matched name is ignored; setting weekday to
                                    // the array length and the break below both end the name
                                    // search.
                                    default:
                                        weekday = localeWeekdays.length;
                                        break;
                                }
                                break;
                            }
                        }
                        count++;
                    }
                }
            }
        }

        // Reused across dialogs in the same way as the day picker.
        timePicker = new TimePicker(activity);
        OnClickListener timeClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                menuActivity.clearFocus();

                if (timePicker.getParent() != null) {
                    ((ViewGroup)timePicker.getParent()).removeView(timePicker);
                }

                // Loads the stored time of the tapped button. Math.max maps an unset -1 to 0, so
                // an unset time opens at 0:00.
                int currentHour = 0, currentMinute = 0;
                if (v.getId() == R.id.page_openingHours_from_1) {
                    currentHour = fromHour1;
                    currentMinute = fromMinute1;
                } else if (v.getId() == R.id.page_openingHours_from_2) {
                    currentHour = fromHour2;
                    currentMinute = fromMinute2;
                } else if (v.getId() == R.id.page_openingHours_to_1) {
                    currentHour = toHour1;
                    currentMinute = toMinute1;
                } else if (v.getId() == R.id.page_openingHours_to_2) {
                    currentHour = toHour2;
                    currentMinute = toMinute2;
                }
                // setHour and setMinute exist from API 23 (M); older devices use the older
                // setCurrentHour and setCurrentMinute calls.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    timePicker.setCurrentHour(Math.max(0, currentHour));
                    timePicker.setCurrentMinute(Math.max(0, currentMinute));
                } else {
                    timePicker.setHour(Math.max(0, currentHour));
                    timePicker.setMinute(Math.max(0, currentMinute));
                }
                new AlertDialog.Builder(menuActivity)
                        .setTitle(R.string.menu_createPage_openingHours_choose)
                        .setView(timePicker)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int hours, minutes;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    hours = timePicker.getCurrentHour();
                                } else {
                                    hours = timePicker.getHour();
                                }
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    minutes = timePicker.getCurrentMinute();
                                } else {
                                    minutes = timePicker.getMinute();
                                }
                                // Stores the picked time in the fields of the tapped button and
                                // shows it formatted with the format_time pattern in the default
                                // locale. Only hour and minute of today's calendar are set.
                                if (v.getId() == R.id.page_openingHours_from_1) {
                                    fromHour1 = hours;
                                    fromMinute1 = minutes;
                                } else if (v.getId() == R.id.page_openingHours_from_2) {
                                    fromHour2 = hours;
                                    fromMinute2 = minutes;
                                } else if (v.getId() == R.id.page_openingHours_to_1) {
                                    toHour1 = hours;
                                    toMinute1 = minutes;
                                } else if (v.getId() == R.id.page_openingHours_to_2) {
                                    toHour2 = hours;
                                    toMinute2 = minutes;
                                }
                                SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_time), Locale.getDefault());
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hours);
                                calendar.set(Calendar.MINUTE, minutes);
                                ((Button) v).setText(dateFormat.format(calendar.getTime()));
                            }
                        }).show();
            }
        };
        root.findViewById(R.id.page_openingHours_from_1).setOnClickListener(timeClickListener);
        root.findViewById(R.id.page_openingHours_from_2).setOnClickListener(timeClickListener);
        root.findViewById(R.id.page_openingHours_to_1).setOnClickListener(timeClickListener);
        root.findViewById(R.id.page_openingHours_to_2).setOnClickListener(timeClickListener);

        // Saved hours hold up to four "{h:mm}" times, optionally with an a.m./p.m. suffix
        String times = editedPage.openingHours;
        // Closed brace pairs are read in order, and each one with exactly one colon fills the next
        // slot.
        if (times != null && !times.isEmpty()) {
            int startBraceIndex = -1, count = 0;
            while ((startBraceIndex = times.indexOf('{', startBraceIndex + 1)) > 0) {
                int endBraceIndex = times.indexOf('}', startBraceIndex);
                if (endBraceIndex != -1) {
                    // Only parts with exactly one colon count toward the four slots. After the
                    // suffix is cut, both halves must be plain integers, or Integer.valueOf throws
                    // NumberFormatException. For example, "{9:30 p.m.}" gives hours 21 and minutes
                    // 30, "{9:30 AM}" gives 9 and 30, "{12:00 PM}" is noon and "{12:00 AM}" 0:00.
                    String[] hoursAndMinutes = times.substring(startBraceIndex + 1, endBraceIndex).split(":");
                    if (hoursAndMinutes.length == 2) {
                        int hours = Integer.valueOf(hoursAndMinutes[0]);
                        int suffixIndex = hoursAndMinutes[1].indexOf(" a.m.");
                        if (suffixIndex != -1) {
                            hoursAndMinutes[1] = hoursAndMinutes[1].substring(0, suffixIndex);
                            hours %= 12;
                        } else if ((suffixIndex = hoursAndMinutes[1].indexOf(" p.m.")) != -1) {
                            hoursAndMinutes[1] = hoursAndMinutes[1].substring(0, suffixIndex);
                            hours = hours % 12 + 12;
                        } else if ((suffixIndex = hoursAndMinutes[1].indexOf(" AM")) != -1) {
                            hoursAndMinutes[1] = hoursAndMinutes[1].substring(0, suffixIndex);
                            hours %= 12;
                        } else if ((suffixIndex = hoursAndMinutes[1].indexOf(" PM")) != -1) {
                            hoursAndMinutes[1] = hoursAndMinutes[1].substring(0, suffixIndex);
                            hours = hours % 12 + 12;
                        }
                        int minutes = Integer.valueOf(hoursAndMinutes[1]);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_time), Locale.getDefault());
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hours);
                        calendar.set(Calendar.MINUTE, minutes);

                        // The slot order from1, to1, from2, to2 matches the order in which
                        // syncPageFromViews writes the periods. A fifth or later time matches no
                        // case and is skipped.
                        switch (count) {
                            case 0:
                                fromHour1 = hours;
                                fromMinute1 = minutes;
                                ((Button) root.findViewById(R.id.page_openingHours_from_1)).setText(
                                        dateFormat.format(calendar.getTime()));
                                break;
                            case 1:
                                toHour1 = hours;
                                toMinute1 = minutes;
                                ((Button) root.findViewById(R.id.page_openingHours_to_1)).setText(
                                        dateFormat.format(calendar.getTime()));
                                break;
                            case 2:
                                fromHour2 = hours;
                                fromMinute2 = minutes;
                                ((Button) root.findViewById(R.id.page_openingHours_from_2)).setText(
                                        dateFormat.format(calendar.getTime()));
                                break;
                            case 3:
                                toHour2 = hours;
                                toMinute2 = minutes;
                                ((Button) root.findViewById(R.id.page_openingHours_to_2)).setText(
                                        dateFormat.format(calendar.getTime()));
                                break;
                        }
                        count++;
                    }
                }
            }
        }

        // The terms link opens the terms screen with the same slide-in animation as the location
        // screen.
        root.findViewById(R.id.page_terms_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menuActivity.clearFocus();
                menuActivity.startActivity(new Intent(menuActivity, TermsActivity.class));
                menuActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
            }
        });
        // The terms and privacy rows act as checkboxes through their selected state, which the
        // submit click reads.
        root.findViewById(R.id.page_terms).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
            }
        });
        root.findViewById(R.id.page_privacy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
            }
        });

        // Submit is handled by this fragment's onClick.
        root.findViewById(R.id.page_submit).setOnClickListener(this);

        // Runs after every layout pass. Each change is made only when the measured value differs
        // from the target, so once the sizes settle further passes change nothing.
        final float density = menuActivity.getResources().getDisplayMetrics().density;
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = root.getMeasuredHeight();
                // Integer division comes first. For example, a width of 1080 gives 1080 / 16 * 10
                // = 670. With a root height of 800 the cap is 560, so h = 560.
                int h = (int) Math.min(imageHolder.getMeasuredWidth() / 16 * 10, 0.7 * height);
                if (imageHolder.getMeasuredHeight() != h) {
                    imageHolder.getLayoutParams().height = h;
                    imageHolder.requestLayout();
                }
                if (galleryPager.getParent() != null) {
                    // Negative margins equal to the content column's left offset stretch the pager
                    // to the screen edges. Padding of that offset less 5dp puts the current page
                    // back in line. For example, an offset of 48 at density 3 gives padding 33.
                    int margin = contentHolder.getLeft(), padding = (int) (margin - 5 * density);
                    if (galleryPager.getLeft() != -margin) {
                        galleryLayoutParams.leftMargin = -margin;
                        galleryLayoutParams.rightMargin = -margin;
                        galleryPager.requestLayout();
                        galleryPager.getAdapter().notifyDataSetChanged();
                        galleryPager.setPadding(padding, 0, padding, 0);
                    }
                    // The gallery uses 32 instead of 16, so its height is half of a 16:9 height
                    // for that width. For example, width 1080 and padding 33 give (1080 - 66) / 32
                    // * 9 = 279, capped at half the root height.
                    h = (int) Math.min(0.5 * height, (galleryPager.getMeasuredWidth() - padding * 2) / 32 * 9);
                    if (galleryPager.getMeasuredHeight() != h) {
                        galleryLayoutParams.height = h;
                        galleryPager.requestLayout();
                    }
                }
                if (videosPager.getParent() != null) {
                    int margin = contentHolder.getLeft(), padding = (int) (margin - 5 * density);
                    if (videosPager.getLeft() != -margin) {
                        videosLayoutParams.leftMargin = -margin;
                        videosLayoutParams.rightMargin = -margin;
                        videosPager.requestLayout();
                        videosPager.getAdapter().notifyDataSetChanged();
                        videosPager.setPadding(padding, 0, padding, 0);
                    }
                    // Videos use the full 16:9 ratio. The same 1080 and 33 give 1014 / 16 * 9 =
                    // 567, capped at half the root height.
                    h = (int) Math.min(0.5 * height, (videosPager.getMeasuredWidth() - padding * 2) / 16 * 9);
                    if (videosPager.getMeasuredHeight() != h) {
                        videosLayoutParams.height = h;
                        videosPager.requestLayout();
                    }
                }
            }
        });

        return root;
    }

    /**
     * Address fields are not read here, because their text watchers write them as the user types.
     * Only the plain text fields and the opening days and hours are written back to editedPage.
     */
    public void syncPageFromViews() {
        editedPage.name = ((TextView) rootView.findViewById(R.id.page_name)).getText().toString();
        editedPage.text = ((TextView) rootView.findViewById(R.id.page_text)).getText().toString();
        editedPage.facebook = ((TextView) rootView.findViewById(R.id.page_facebook)).getText().toString();
        editedPage.website = ((TextView) rootView.findViewById(R.id.page_website)).getText().toString();
        editedPage.youtube = ((TextView) rootView.findViewById(R.id.page_youtube)).getText().toString();
        editedPage.phone = ((TextView) rootView.findViewById(R.id.page_phone)).getText().toString();
        // Two chosen days give the label and a line "from {day} to {day}". For example, indexes 1
        // and 5 write the names weekdayNames[1] and weekdayNames[5] in braces. One chosen day
        // gives the label and a single braced name. None gives null. onCreateView reads these
        // braces back.
        if (openingDayFrom > 0 && openingDayTo > 0) {
            editedPage.openingDays = String.format("%s\n%s {%s} %s {%s}",
                    getString(R.string.menu_createPage_openingDays),
                    getString(R.string.menu_createPage_openingDays_from),
                    weekdayNames[openingDayFrom], getString(R.string.menu_createPage_openingDays_to),
                    weekdayNames[openingDayTo]);
        } else if (openingDayFrom > 0 || openingDayTo > 0) {
            int day = openingDayFrom > 0 ? openingDayFrom : openingDayTo;
            editedPage.openingDays = String.format("%s\n{%s}",
                    getString(R.string.menu_createPage_openingDays), weekdayNames[day]);
        } else {
            editedPage.openingDays = null;
        }

        // A period is written only when both its from and to hours are above -1.
        if ((fromHour1 > -1 && toHour1 > -1) || (fromHour2 > -1 && toHour2 > -1)) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_time),
                    Locale.getDefault());

            String firstTimePeriod = null;
            if (fromHour1 > -1 && toHour1 > -1) {
                calendar.set(Calendar.HOUR_OF_DAY, fromHour1);
                calendar.set(Calendar.MINUTE, fromMinute1);
                String fromTime = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, toHour1);
                calendar.set(Calendar.MINUTE, toMinute1);
                String toTime = dateFormat.format(calendar.getTime());
                firstTimePeriod = String.format("%s {%s} %s {%s}",
                        getString(R.string.menu_createPage_openingHours_from),
                        fromTime, getString(R.string.menu_createPage_openingHours_to), toTime);
            }

            String secondTimePeriod = null;
            if (fromHour2 > -1 && toHour2 > -1) {
                calendar.set(Calendar.HOUR_OF_DAY, fromHour2);
                calendar.set(Calendar.MINUTE, fromMinute2);
                String fromTime = dateFormat.format(calendar.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, toHour2);
                calendar.set(Calendar.MINUTE, toMinute2);
                String toTime = dateFormat.format(calendar.getTime());
                secondTimePeriod = String.format("%s {%s} %s {%s}",
                        getString(R.string.menu_createPage_openingHours_from),
                        fromTime, getString(R.string.menu_createPage_openingHours_to), toTime);
            }

            // The first period goes on the line after the label, and a second period goes on a new
            // line only when both exist. When only the second is set it is written alone, so the
            // next parse loads it into slots from1 and to1. For example, with a pattern giving
            // "9:00", periods 9:00 to 12:00 and 14:00 to 18:00 become two "from {…} to {…}" lines.
            editedPage.openingHours = String.format("%s\n%s%s%s",
                    getString(R.string.menu_createPage_openingHours),
                    (firstTimePeriod != null ? firstTimePeriod : secondTimePeriod),
                    (firstTimePeriod != null && secondTimePeriod != null) ? "\n" : "",
                    (firstTimePeriod != null && secondTimePeriod != null) ? secondTimePeriod : "");
        } else {
            editedPage.openingHours = null;
        }
    }

    /**
     * The view is rebuilt from editedPage when the page comes back from a sub-page, so the picks
     * are kept there first.
     */
    @Override
    public void onDestroyView() {
        // rootView is null if no view was ever created, and then there is nothing to read back.
        if (rootView != null)
            syncPageFromViews();
        super.onDestroyView();
    }

    /**
     * Returns true to let back proceed. When something changed, it shows a discard dialog and
     * returns false, and only the dialog's positive button puts the stored copy back and pops the
     * fragment.
     */
    @Override
    public boolean canGoBack() {
        // Syncing first makes the comparison use the text currently on screen.
        syncPageFromViews();
        // Without the stored copy (not loaded yet, or not in the cache) there is nothing to
        // compare with or to put back, so back proceeds.
        if (originalPage == null)
            return true;
        // The category is null on a new page, and TextUtils.equals takes a null on either side.
        // Opening days and hours treat null and empty as equal: for example, edited null and
        // original "" count as unchanged.
        boolean noChanges = TextUtils.equals(editedPage.categoryId, originalPage.categoryId) &&
                TextUtils.equals(editedPage.name, originalPage.name) &&
                TextUtils.equals(editedPage.imageUrl, originalPage.imageUrl) &&
                TextUtils.equals(editedPage.text, originalPage.text) &&
                editedPage.latitude == originalPage.latitude &&
                editedPage.longitude == originalPage.longitude &&
                TextUtils.equals(editedPage.address, originalPage.address) &&
                TextUtils.equals(editedPage.city, originalPage.city) &&
                TextUtils.equals(editedPage.country, originalPage.country) &&
                !(editedPage.openingDays == null && originalPage.openingDays != null &&
                        originalPage.openingDays.length() > 0) &&
                !(editedPage.openingDays != null && editedPage.openingDays.length() > 0 &&
                        originalPage.openingDays == null) &&
                !(editedPage.openingDays != null && originalPage.openingDays != null &&
                        editedPage.openingDays.compareTo(originalPage.openingDays) != 0) &&
                !(editedPage.openingHours == null && originalPage.openingHours != null &&
                        originalPage.openingHours.length() > 0) &&
                !(editedPage.openingHours != null && editedPage.openingHours.length() > 0 &&
                        originalPage.openingHours == null) &&
                !(editedPage.openingHours != null && originalPage.openingHours != null &&
                        editedPage.openingHours.compareTo(originalPage.openingHours) != 0) &&
                TextUtils.equals(editedPage.phone, originalPage.phone) &&
                TextUtils.equals(editedPage.facebook, originalPage.facebook) &&
                TextUtils.equals(editedPage.website, originalPage.website) &&
                TextUtils.equals(editedPage.youtube, originalPage.youtube);

        // Contents are compared by their JSON text, each with the original at the same index. An
        // edited content beyond the original's size counts as a change.
        if (noChanges) {
            for (int i = 0; i < editedPage.contents.size(); i++) {
                if (!(i < originalPage.contents.size()) || editedPage.contents.get(i).toJson()
                        .toString().compareTo(originalPage.contents.get(i).toJson().toString()) != 0) {
                    noChanges = false;
                    break;
                }
            }
        }
        // While the dialog is open, back is held by returning false; Cancel leaves the edits as
        // they are.
        if (!noChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(menuActivity);
            builder.setTitle(R.string.app_name).setMessage(R.string.dialog_discardPageChanges).
                    setPositiveButton(R.string.label_discardChanges,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Swapping the stored copy in as currentUser drops every edit,
                                    // since editedPage is the object being replaced.
                                    ServerConnector.getInstance().currentUser = originalPage;
                                    menuActivity.popFragment();
                                }
                            }).setNegativeButton(R.string.label_cancel, null).show();
        }
        return noChanges;
    }

    /**
     * Done clears focus, which closes the editing, and consumes the event. Any other action
     * returns false so the default handling runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            menuActivity.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Clears focus and syncs first, so the checks see the latest text.
     */
    @Override
    public void onClick(View view) {
        menuActivity.clearFocus();
        syncPageFromViews();

        // An address with coordinates, meaning latitude or longitude is not 0.0, needs a city and
        // a country. Addresses at 0.0, 0.0 are skipped. break leaves only the inner loop, but once
        // the flag is true it stays true.
        boolean invalidAddresses = false;
        for (Content content : editedPage.contents) {
            if (content.type == Content.ContentType.ADDRESS && content.addresses != null) {
                for (Address address : content.addresses) {
                    if (address != null && (address.latitude != 0.0 || address.longitude != 0.0)) {
                        if (address.city == null || address.city.isEmpty() ||
                                address.country == null || address.country.isEmpty()) {
                            invalidAddresses = true;
                            break;
                        }
                    }
                }
            }
        }

        // The checks run in a fixed order and only the first failure is shown: category, name,
        // image, main coordinates or other addresses, privacy, then terms. 0 means every check
        // passed, since Android resource ids are never 0.
        int errorMessage = 0;
        if (editedPage.categoryId == null) {
            errorMessage = R.string.page_errorCategory;
        } else if (editedPage.name == null || editedPage.name.isEmpty()) {
            errorMessage = R.string.page_errorName;
        } else if (editedPage.imageUrl == null || editedPage.imageUrl.isEmpty()) {
            errorMessage = R.string.page_errorImage;
        } else if ((editedPage.latitude == 0.0 && editedPage.longitude == 0.0) ||
                invalidAddresses) {
            errorMessage = R.string.page_errorAddress;
        } else if (!rootView.findViewById(R.id.page_privacy).isSelected()) {
            errorMessage = R.string.page_errorPrivacy;
        } else if (!rootView.findViewById(R.id.page_terms).isSelected()) {
            errorMessage = R.string.page_errorTerms;
        } else {
            // Collects the indexes of contents whose JSON differs from the original, using the
            // same rule as canGoBack, or all of them while the original is not loaded. Only these
            // indexes are handed to submitPage.
            ArrayList<Integer> changedContents = new ArrayList<>();

            for (int i = 0; i < editedPage.contents.size(); i++) {
                if (originalPage == null || !(i < originalPage.contents.size()) ||
                        editedPage.contents.get(i).toJson().toString().compareTo(
                                originalPage.contents.get(i).toJson().toString()) != 0) {
                    changedContents.add(i);
                }
            }
            // Only on success is the page handed on; an error shows a dialog instead and submits
            // nothing.
            menuActivity.submitPage(editedPage, changedContents);
        }

        if (errorMessage != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(menuActivity);
            builder.setTitle(R.string.app_name).setMessage(errorMessage).
                    setNeutralButton(R.string.label_ok, null).show();
        }
    }

    /**
     * Gives one full-width page per addressList entry. Its fields write straight back into the
     * Address objects in that list.
     */
    public class AddressPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;

        public AddressPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, which destroyItem removes from the
            // container.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View v = inflater.inflate(R.layout.view_create_page_address, container, false);
            if (v != null) {
                Address address = addressList.get(position);
                final EditText addressField = (EditText) v.findViewById(R.id.page_address_field);
                final EditText cityField = (EditText) v.findViewById(R.id.page_city_field);
                final EditText countryField = (EditText) v.findViewById(R.id.page_country_field);
                String country = null;
                // The fields take one of three states. With a text address they are editable, and
                // the hint shows the coordinates. With no coordinates the fields cannot take focus
                // and open the location screen when tapped. With coordinates but no text address
                // they are editable, the address text is empty, and the coordinates show as the
                // hint.
                if (address.address != null && address.address.length() > 0) {
                    addressField.setOnClickListener(null);
                    addressField.setFocusable(true);
                    addressField.setFocusableInTouchMode(true);
                    addressField.setHint(String.format(menuActivity.getString(
                            R.string.page_coordinatesPlaceholder), address.latitude,
                            address.longitude));
                    addressField.setHintTextColor(0xFFFFFFFF);
                    addressField.setText(address.address);

                    cityField.setOnClickListener(null);
                    cityField.setFocusable(true);
                    cityField.setFocusableInTouchMode(true);
                    cityField.setText(address.city);

                    countryField.setOnClickListener(null);
                    countryField.setFocusable(true);
                    countryField.setFocusableInTouchMode(true);
                    country = address.country;
                } else if (address.latitude == 0.0 && address.longitude == 0.0) {
                    // No location yet: the fields open the location picker instead of being editable
                    addressField.setOnClickListener(addressClickListener);
                    addressField.setFocusable(false);
                    addressField.setFocusableInTouchMode(false);
                    addressField.setHint(R.string.page_addressPlaceholder);
                    addressField.setHintTextColor(0xFFFF0000);
                    addressField.setText("");

                    cityField.setOnClickListener(addressClickListener);
                    cityField.setFocusable(false);
                    cityField.setFocusableInTouchMode(false);
                    cityField.setText("");

                    countryField.setOnClickListener(addressClickListener);
                    countryField.setFocusable(false);
                    countryField.setFocusableInTouchMode(false);
                    country = "";
                } else {
                    addressField.setOnClickListener(null);
                    addressField.setFocusable(true);
                    addressField.setFocusableInTouchMode(true);
                    addressField.setHint(String.format(menuActivity.getString(
                            R.string.page_coordinatesPlaceholder), address.latitude,
                            address.longitude));
                    addressField.setHintTextColor(0xFFFFFFFF);
                    addressField.setText("");

                    cityField.setOnClickListener(null);
                    cityField.setFocusable(true);
                    cityField.setFocusableInTouchMode(true);
                    cityField.setText(address.city);

                    countryField.setOnClickListener(null);
                    countryField.setFocusable(true);
                    countryField.setFocusableInTouchMode(true);
                    country = address.country;
                }
                // The watchers are added only after the fields are filled, so setting the initial
                // text does not write back into the list.
                countryField.setText(country);
                addressField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // position is fixed when the page is built. Entry 0 also writes to
                        // editedPage, because it is a copy. Other entries are the contents' own
                        // Address objects, so writing them changes the contents directly.
                        addressList.get(position).address = s.toString();
                        if (position == 0) {
                            editedPage.address = s.toString();
                        }
                    }
                });
                cityField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        addressList.get(position).city = s.toString();
                        if (position == 0) {
                            editedPage.city = s.toString();
                        }
                    }
                });
                countryField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        addressList.get(position).country = s.toString();
                        if (position == 0) {
                            editedPage.country = s.toString();
                        }
                    }
                });

                // Done on the city or country field clears focus and consumes the event.
                TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            menuActivity.clearFocus();
                            return true;
                        }
                        return false;
                    }
                };
                cityField.setOnEditorActionListener(listener);
                countryField.setOnEditorActionListener(listener);

                container.addView(v);
            }
            return v;
        }
    }

    /**
     * Shows one page per photo path. Pages are half width when there are two or more, so two
     * photos show at once; a single photo takes the full width.
     */
    public class PicturePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;

        public PicturePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The image is cleared before the page is removed, so the view no longer holds its
            // bitmap.
            if (object instanceof ViewGroup) {
                LoadingImageView view = (LoadingImageView) ((ViewGroup)object).findViewById(R.id.create_page_gallery_picture);
                if (view != null) {
                    view.setImageDrawable(null);
                }
            }
            container.removeView((View) object);
        }

        @Override
        public float getPageWidth(int position) {
            return photoPaths.size() > 1 ? 0.5f : 1.0f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View v = inflater.inflate(R.layout.view_create_page_gallery_picture, container, false);
            if (v != null) {
                // Any page opens the same photo detail screen; the tapped position is not passed
                // along.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuActivity.showFragment(new PhotoDetailFragment());
                    }
                });
                LoadingImageView picture = (LoadingImageView) v.findViewById(R.id.create_page_gallery_picture);
                if (picture != null) {
                    String path = photoPaths.get(position);
                    // The deleted flag is checked before the path, so a deleted photo shows its
                    // marker even if it has a URL. An empty path shows a placeholder, an "http"
                    // path loads remotely with its date as the version, and anything else is
                    // decoded from a local Uri, scaled to the container's measured width.
                    if (photoDeletedFlags.get(position)) {
                        picture.setImageDrawable(ActivityCompat.getDrawable(menuActivity, R.drawable.no_image_deleted));
                    } else if (path == null || path.isEmpty()) {
                        picture.setImageDrawable(ActivityCompat.getDrawable(menuActivity, R.drawable.no_image));
                    } else if (path.startsWith("http")) {
                        picture.loadImage(path, photoDates.get(position));
                    } else {
                        picture.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(menuActivity, Uri.parse(path), container.getMeasuredWidth()));
                    }
                }
                container.addView(v);
            }
            return v;
        }
    }

    /**
     * Shows one full-width page per video preview image. It uses the same deleted, empty, remote
     * and local order as the photo pages.
     */
    public class VideoPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;

        public VideoPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return videoPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ViewGroup) {
                LoadingImageView view = (LoadingImageView) ((ViewGroup)object).findViewById(R.id.create_page_video_picture);
                if (view != null) {
                    view.setImageDrawable(null);
                }
            }
            container.removeView((View) object);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View v = inflater.inflate(R.layout.view_create_page_gallery_video, container, false);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuActivity.showFragment(new CreatePageVideoFragment());
                    }
                });
                LoadingImageView picture = (LoadingImageView) v.findViewById(R.id.create_page_video_picture);
                if (picture != null) {
                    String path = videoPaths.get(position);
                    // The play icon is hidden for deleted or empty entries and shown only when
                    // there is a preview to display.
                    if (videoDeletedFlags.get(position)) {
                        picture.setImageDrawable(ActivityCompat.getDrawable(menuActivity, R.drawable.no_video_deleted));
                        v.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                    } else if (path == null || path.isEmpty()) {
                        picture.setImageDrawable(ActivityCompat.getDrawable(menuActivity, R.drawable.no_video));
                        v.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                    } else {
                        v.findViewById(R.id.create_page_video_play).setVisibility(View.VISIBLE);
                        if (path.startsWith("http")) {
                            picture.loadImage(path, videoDates.get(position));
                        } else {
                            picture.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(menuActivity, Uri.parse("file:///" + path), container.getMeasuredWidth()));
                        }
                    }
                }
                container.addView(v);
            }
            return v;
        }
    }
}
