/*
 * Edits one event of one content entry that belongs to the current user's Place. The fragment
 * reads a content index and an event index from its arguments and checks them. It then binds the
 * event's title, text, image and three dates to views. Text watchers and the date dialogs write
 * straight into the shared Event object, so every edit changes the model held in ServerConnector's
 * currentUser with no separate save step here. Tapping the image opens a pick-or-capture dialog,
 * and MenuActivity hands the result back to onActivityResult, which stores the URI and shows a
 * scaled bitmap. Published events are read-only: the text fields cannot take focus and the date
 * rows get no click handlers.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Event;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.ui.activity.MenuActivity;

public class CreatePageEventFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    /**
     * Cast from getActivity in onCreateView. It is used to build dialogs, route activity results
     * back to this fragment and load bitmaps.
     */
    private MenuActivity activity;
    /**
     * The current user's Place from ServerConnector. Its contents list is indexed by the
     * "extra_index" argument, and edits below change it in place.
     */
    private Place document;
    /**
     * The Content whose events list holds the edited event. It is left null when the arguments
     * fail validation.
     */
    private Content content;
    /**
     * Position of the edited event in content.events, read from "event_index". onActivityResult
     * uses it to decide which event receives a newly chosen image.
     */
    private int eventIndex;
    /**
     * Kept as a field so that onActivityResult can replace the drawable after the picker or camera
     * returns.
     */
    private LoadingImageView imageView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a non-null data URI changes anything. A cancel leaves both imageUrl
        // and the shown image as they were. requestCode is not checked because this fragment only
        // ever starts requests with code 1.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                Uri imageUri = data.getData();
                // The URI string becomes imageUrl. A content URI does not start with "http", so
                // the next onCreateView treats it as local and decodes it with loadScaledBitmap
                // instead of loadImage.
                content.events.get(eventIndex).imageUrl = imageUri.toString();
                // The bitmap is scaled against the image view's measured width at the moment the
                // result arrives.
                imageView.setImageDrawable(new BitmapDrawable(getResources(), ServerConnector.getInstance().loadScaledBitmap(activity, imageUri, imageView.getMeasuredWidth())));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the image view registers this listener. Both dialog buttons start an activity with
        // request code 1 through MenuActivity, which calls onActivityResult on this fragment when
        // it finishes.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_takeOrPickPhoto)
                .setNegativeButton(R.string.dialog_pickPhoto, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pick from gallery
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // ACTION_PICK on the external images collection returns the chosen item's
                        // content URI in the result's data.
                        activity.startActivityForResultWithListener(intent, 1, CreatePageEventFragment.this);
                    }
                })
                .setPositiveButton(R.string.dialog_takePhoto, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // take new using camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera result goes through the same onActivityResult. If the
                        // returned intent carries no data URI, nothing is stored.
                        activity.startActivityForResultWithListener(intent, 1, CreatePageEventFragment.this);
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // manager attaches the view.
        View view = inflater.inflate(R.layout.fragment_menu_create_page_event, container, false);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.page_scrollView);
        // The hosting activity must be a MenuActivity, or this cast throws ClassCastException.
        this.activity = (MenuActivity) getActivity();
        document = ServerConnector.getInstance().currentUser;

        final Bundle args = this.getArguments();
        // Missing keys read as -1. The conditions short-circuit in order, and content and
        // eventIndex are assigned inside them, so eventIndex is checked against content.events only
        // after content is known to be non-null.
        if ((args == null) || (args.getInt("extra_index", -1) == -1) || (args.getInt("extra_index") >= document.contents.size()) || ((content = document.contents.get(args.getInt("extra_index"))) == null) || ((eventIndex = args.getInt("event_index", -1)) == -1) || (eventIndex >= content.events.size())) {
            // content may already have been assigned before a later check failed, so it is reset
            // before leaving.
            content = null;
            // The fragment is popped, but the inflated view is still returned below with no data
            // bound to it.
            this.activity.popFragment();
        } else {
            // display page content
            final Event event = content.events.get(eventIndex);
            // This label signals whether the event text is empty: it turns red at length 0 and
            // white otherwise (see the text watcher).
            final TextView eventTextLabel = (TextView) view.findViewById(R.id.event_text_label);
            final EditText eventTextView = (EditText) view.findViewById(R.id.event_text);
            final EditText eventTitleView = (EditText) view.findViewById(R.id.event_title);
            // Every change to the title is copied into event.title as typed. Nothing is validated,
            // so an empty title is stored as "".
            eventTitleView.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    event.title = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Example: deleting the last character leaves length 0, so the label turns red; typing
            // one character turns it white again.
            eventTextView.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    event.text = s.toString();
                    eventTextLabel.setTextColor(event.text.length() > 0 ? Color.WHITE : Color.RED);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // The listeners are added before setText, so setText fires them once. That sets the
            // label colour at start, and a null text or title comes back from the watcher as "" in
            // the event.
            eventTextView.setText(event.text == null ? "" : event.text);
            eventTitleView.setText(event.title == null ? "" : event.title);

            // Published events keep their watchers, but the fields can no longer take focus, so
            // the keyboard cannot edit them.
            if (event.published) {
                eventTextView.setFocusable(false);
                eventTextView.setFocusableInTouchMode(false);
                eventTitleView.setFocusable(false);
                eventTitleView.setFocusableInTouchMode(false);
            }

            // load img
            imageView = (LoadingImageView) view.findViewById(R.id.event_image);
            imageView.setOnClickListener(this);
            // A null or empty imageUrl falls through to the placeholder drawable.
            if ((event.imageUrl != null) && (event.imageUrl.length() > 0)) {
                // Any value starting with "http" (so also "https") is treated as remote and loaded
                // with lastModified. Anything else, such as a content URI from the picker, is
                // parsed and decoded locally.
                if (event.imageUrl.startsWith("http")) {
                    imageView.loadImage(event.imageUrl, event.lastModified);
                } else {
                    imageView.setImageDrawable(new BitmapDrawable(getResources(), ServerConnector.getInstance().loadScaledBitmap(this.activity, Uri.parse(event.imageUrl), imageView.getMeasuredWidth())));
                }
            } else {
                imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this.activity, R.drawable.no_image));
            }

            // This params object is changed in place in the layout listener. The cast requires the
            // image's parent to be a LinearLayout.
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Height is min(width / 5 * 2, half the scroll view height), using integer
                    // division. Example: width 1080 gives 216 * 2 = 432; a scroll height of 1500
                    // gives 750; so the height is 432.
                    int imageHeight = (int) Math.min(imageView.getMeasuredWidth() / 5 * 2, scrollView.getMeasuredHeight() * 0.5d);
                    // The listener is never removed and runs on every layout pass. Asking for a
                    // new layout only when the height differs keeps it from looping forever.
                    if (imageView.getMeasuredHeight() != imageHeight) {
                        layoutParams.height = imageHeight;
                        imageView.requestLayout();
                    }
                }
            });

            // display dates
            final DatePicker picker = (DatePicker) LayoutInflater.from(CreatePageEventFragment.this.activity).inflate(R.layout.view_datepicker, null);
            // Dates after the content's validThrough cannot be chosen in any of the three dialogs.
            picker.setMaxDate(content.validThrough.getTime());
            // Dates are shown in the default locale's date format.
            final DateFormat dateFormat = DateFormat.getDateInstance();
            final TextView publishDateView = (TextView) view.findViewById(R.id.event_date_publish);
            final TextView publishDateLabelView = (TextView) view.findViewById(R.id.event_date_publish_label);
            // The click handlers go on the parent rows, so tapping anywhere in a row opens its
            // picker.
            final ViewGroup publishDateLayout = (ViewGroup) publishDateView.getParent();
            final TextView startDateView = (TextView) view.findViewById(R.id.event_date_start);
            final TextView startDateLabelView = (TextView) view.findViewById(R.id.event_date_start_label);
            final ViewGroup startDateLayout = (ViewGroup) startDateView.getParent();
            final TextView endDateView = (TextView) view.findViewById(R.id.event_date_end);
            final TextView endDateLabelView = (TextView) view.findViewById(R.id.event_date_end_label);
            final ViewGroup endDateLayout = (ViewGroup) endDateView.getParent();
            // An unset date keeps the layout's default text and label colour. A set date shows
            // formatted, and its label turns white.
            if (event.publishDate != null) {
                publishDateView.setText(dateFormat.format(event.publishDate));
                publishDateLabelView.setTextColor(Color.WHITE);
            }
            if (event.startDate != null) {
                startDateView.setText(dateFormat.format(event.startDate));
                startDateLabelView.setTextColor(Color.WHITE);
            }
            if (event.endDate != null) {
                endDateView.setText(dateFormat.format(event.endDate));
                endDateLabelView.setTextColor(Color.WHITE);
            }

            // Date handlers are attached only for unpublished events. For published events the
            // dates are display-only.
            if (!event.published) {
                // display date picker
                publishDateLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The shared picker may still belong to the previous dialog's view tree.
                        // It is detached first because setView needs a view with no parent.
                        if (picker.getParent() != null) {
                            ((ViewGroup) picker.getParent()).removeView(picker);
                        }

                        // cal first seeds the picker and is then reused in the OK handler to build
                        // the stored value.
                        final Calendar cal = Calendar.getInstance();
                        // An unset publish date opens the picker on today.
                        cal.setTime((event.publishDate != null) ? event.publishDate : new Date());
                        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        new AlertDialog.Builder(CreatePageEventFragment.this.activity)
                                .setTitle(R.string.app_name)
                                .setView(picker)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Calendar.MONTH and DatePicker months are both
                                        // zero-based, so the picked month copies straight across.
                                        // Hour, minute and second are then set to zero.
                                        cal.set(Calendar.YEAR, picker.getYear());
                                        cal.set(Calendar.MONTH, picker.getMonth());
                                        cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                                        cal.set(Calendar.HOUR_OF_DAY, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        // The date is written straight into the event. Cancel has
                                        // no listener, so the event stays unchanged.
                                        event.publishDate = cal.getTime();
                                        publishDateView.setText(dateFormat.format(event.publishDate));
                                        publishDateLabelView.setTextColor(Color.WHITE);
                                    }
                                })
                                .setNegativeButton(R.string.label_cancel, null)
                                .show();
                    }
                });

                startDateLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (picker.getParent() != null) {
                            ((ViewGroup) picker.getParent()).removeView(picker);
                        }

                        final Calendar cal = Calendar.getInstance();
                        // With no start date, the picker is not updated and keeps whatever date it
                        // last showed, for example one set by another row's dialog.
                        if (event.startDate != null) {
                            cal.setTime(event.startDate);
                            picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        }
                        new AlertDialog.Builder(CreatePageEventFragment.this.activity)
                                .setTitle(R.string.app_name)
                                .setView(picker)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cal.set(Calendar.YEAR, picker.getYear());
                                        cal.set(Calendar.MONTH, picker.getMonth());
                                        cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                                        cal.set(Calendar.HOUR_OF_DAY, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        event.startDate = cal.getTime();
                                        startDateView.setText(dateFormat.format(event.startDate));
                                        startDateLabelView.setTextColor(Color.WHITE);
                                    }
                                })
                                .setNegativeButton(R.string.label_cancel, null)
                                .show();
                    }
                });

                endDateLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (picker.getParent() != null) {
                            ((ViewGroup) picker.getParent()).removeView(picker);
                        }

                        final Calendar cal = Calendar.getInstance();
                        // The end picker opens on endDate if that is set and not before startDate,
                        // otherwise on startDate if set, otherwise on now. Example: start on day
                        // 10 and end on day 5 opens the picker on day 10.
                        if ((event.endDate != null) && ((event.startDate == null) || (event.endDate.getTime() >= event.startDate.getTime())))  {
                            cal.setTime(event.endDate);
                        } else if (event.startDate != null) {
                            cal.setTime(event.startDate);
                        }
                        // Unlike the start dialog, this always updates the picker, so it never
                        // shows a date left over from another row.
                        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        new AlertDialog.Builder(CreatePageEventFragment.this.activity)
                                .setTitle(R.string.app_name)
                                .setView(picker)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cal.set(Calendar.YEAR, picker.getYear());
                                        cal.set(Calendar.MONTH, picker.getMonth());
                                        cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                                        cal.set(Calendar.HOUR_OF_DAY, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        // The chosen end date is stored as picked, with the time
                                        // set to midnight like the other two.
                                        event.endDate = cal.getTime();
                                        endDateView.setText(dateFormat.format(event.endDate));
                                        endDateLabelView.setTextColor(Color.WHITE);
                                    }
                                })
                                .setNegativeButton(R.string.label_cancel, null)
                                .show();
                    }
                });
            }
        }

        // The view is returned in both branches, including after popFragment.
        return view;
    }
}
