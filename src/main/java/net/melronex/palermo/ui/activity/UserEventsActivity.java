/*
 * Lists the events of the organizer selected in the ServerConnector singleton that are published
 * and currently running, sorted, and opens a full-screen picture slider when an event with an
 * image is tapped. onCreate fills the events list once; the adapter reads straight from that list
 * rather than from its own storage, and onItemClick indexes the same list, so a list position and
 * its event always match. Each row shows title, text, a date range and an image kept at 16:9 but
 * capped at 40% of the list height.
 */
package net.melronex.palermo.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Event;
import net.melronex.palermo.model.Place;

public class UserEventsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared by the adapter and onItemClick; built only in onCreate.
     */
    private ArrayList<Event> events;
    private EventsAdapter adapter;
    private ListView listView;
    private Place organizer;

    /**
     * Constructed without items; getCount and getItem are overridden to serve the outer events
     * list instead.
     */
    public class EventsAdapter extends ArrayAdapter {

        /**
         * Default-locale date style, created once per adapter.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance();

        public EventsAdapter() {
            super(UserEventsActivity.this, R.layout.view_event, R.id.event_title);
        }

        public Event getEvent(int position) {
            return events.get(position);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final boolean firstRender = convertView == null;

            // super.getView inflates view_event for a new row or reuses convertView, which is why
            // firstRender was taken beforehand to tell whether this row view is new.
            final View view = super.getView(position, convertView, parent);

            TextView title = (TextView) view.findViewById(R.id.event_title);
            TextView text = (TextView) view.findViewById(R.id.event_text);
            TextView date = (TextView) view.findViewById(R.id.event_date);
            final LoadingImageView imageView = (LoadingImageView) view.findViewById(R.id.event_image);

            Event event = getEvent(position);
            title.setText(event.title);
            text.setText(event.text);

            date.setVisibility(View.VISIBLE);
            // A null start shows the placeholder string. When both dates are null, only the
            // placeholder is shown. A null start with an end date gives "placeholder - end". An
            // end equal to the start (a one-day event) shows that date once.
            date.setText(
                String.format("%s%s%s",
                    event.startDate == null ? getString(R.string.menu_event_new_date) :
                            dateFormat.format(event.startDate),
                    event.startDate == null && event.endDate == null ||
                            (event.startDate != null &&
                                event.startDate.compareTo(event.endDate) == 0) ? "" : " - ",
                    event.startDate == null && event.endDate == null ||
                            (event.startDate != null &&
                                event.startDate.compareTo(event.endDate) == 0) ? "" :
                            (event.endDate == null ? getString(R.string.menu_event_new_date) :
                                    dateFormat.format(event.endDate))
                )
            );

            // Addresses starting with "http" are loaded remotely together with the lastModified
            // value; any other value is parsed as a Uri and decoded by ServerConnector scaled to
            // the list's measured width. A null or empty address shows the no_image drawable.
            if (event.imageUrl != null && event.imageUrl.length() > 0) {
                if (event.imageUrl.startsWith("http")) {
                    imageView.loadImage(event.imageUrl, event.lastModified);
                } else {
                    imageView.setImageDrawable(new BitmapDrawable(getResources(),
                            ServerConnector.getInstance().loadScaledBitmap(UserEventsActivity.this,
                                    Uri.parse(event.imageUrl), parent.getMeasuredWidth())));
                }
            } else {
                imageView.setImageDrawable(ActivityCompat.getDrawable(UserEventsActivity.this, R.drawable.no_image));
            }

            view.findViewById(R.id.event_icon).setVisibility(View.GONE);

            // The layout listener is added only to a freshly inflated row, so recycled rows do not
            // pile up listeners; once added it stays and runs on every layout pass of that row,
            // whichever event it shows.
            if (firstRender) {
                // Keep the image at 16:9, but no taller than 40% of the list
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Example: a width of 1080 gives 1080 / 16 * 9 = 607.5, and a 1200 px list
                        // gives 1200 * 0.4 = 480, so the height becomes 480.
                        int height = (int) Math.min(imageView.getMeasuredWidth() / 16.0 * 9,
                                listView.getMeasuredHeight() * 0.4);

                        // Changing the height only when it differs keeps the listener from
                        // requesting layout again and again.
                        if (imageView.getMeasuredHeight() != height) {
                            params.height = height;
                            imageView.requestLayout();
                        }
                    }
                });
            }

            return view;
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onCloseClick(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_events);

        organizer = ServerConnector.getInstance().selectedUser;
        // Without a selected organizer the activity finishes and returns before any list is built.
        if (organizer == null) {
            onCloseClick(null);
            return;
        }

        // Collect the published events that are currently running
        events = new ArrayList<>();
        for (int i = 0; i < organizer.contents.size(); i++) {
            Content content = organizer.contents.get(i);
            if (content.type == Content.ContentType.EVENT) {
                for (int j = 0; j < content.events.size(); j++) {
                    Event event = content.events.get(j);
                    // An event counts when it is published, its publish date is already past and
                    // its end date is still ahead; each check takes the current time anew.
                    if (event.published && event.publishDate.compareTo(new Date()) < 0 &&
                                event.endDate.compareTo(new Date()) > 0) {
                        events.add(event);
                    }
                }
            }
        }

        // Uses the natural order defined by Event.
        Collections.sort(events);

        LinearLayout holder = (LinearLayout) findViewById(R.id.events_holder);
        ((FrameLayout.LayoutParams) holder.getLayoutParams()).topMargin = getContentMargin();

        ((TextView) findViewById(R.id.events_title)).setText(organizer.name);

        adapter = new EventsAdapter();
        listView = (ListView) findViewById(R.id.events_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into events, since the adapter serves the same list in the
        // same order.
        Event event = events.get(position);

        // Events without an image do nothing on tap; the slider gets a one-item url array, starts
        // at index 0 and uses the dark theme.
        if (event.imageUrl != null && event.imageUrl.length() > 0) {
            Intent intent = new Intent(this, PictureSliderActivity.class);
            intent.putExtra("index", 0);
            intent.putExtra("last_modified", event.lastModified);
            intent.putExtra("style", PictureSliderActivity.SlideTheme.DARK);
            intent.putExtra("urls", new String[] { event.imageUrl });
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.none);
        }
    }

}
