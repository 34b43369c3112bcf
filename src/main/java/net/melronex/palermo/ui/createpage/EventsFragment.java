/*
 * Walks the contents of ServerConnector's currentUser in order, skips any that are not EVENT, and
 * inflates one row for each event in the rest. Each row passes a pair (content index, slot index)
 * in the arguments of a CreatePageEventFragment. These indexes are positions in the full contents
 * list and in that content's events list, not counts of event contents only.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;

import net.melronex.palermo.R;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Event;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

/**
 * Lists every event slot of the EVENT contents of the page being edited. A tap opens that slot in
 * CreatePageEventFragment, addressed by its content index and its index within the content.
 */
public class EventsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_events, container, false);
        final MenuActivity activity = (MenuActivity) getActivity();
        Place document = ServerConnector.getInstance().currentUser;

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.events_holder);
        DateFormat dateFormat = DateFormat.getDateInstance();
        // Text shown in place of a missing start or end date.
        String noDate = getString(R.string.menu_event_new_date);

        for (int contentIndex = 0; contentIndex < document.contents.size(); contentIndex++) {
            Content content = document.contents.get(contentIndex);
            if (content.type != Content.ContentType.EVENT) {
                continue;
            }
            for (int slotIndex = 0; slotIndex < content.events.size(); slotIndex++) {
                // Final copies let the click listener capture this pass's values. contentIndex
                // counts every content, so with contents [PHOTO, EVENT] the first event row sends
                // extra_index 1 and event_index 0.
                final int extraIndex = contentIndex;
                final int eventIndex = slotIndex;
                Event event = content.events.get(slotIndex);

                // A null or empty title shows the empty-slot label. Each date uses the default
                // locale's date style, and a missing date is replaced by the no-date text on its
                // side of the dash.
                View row = inflater.inflate(R.layout.view_events_item, layout, false);
                ((TextView) row.findViewById(R.id.event_title)).setText(
                        event.title == null || event.title.isEmpty() ? getString(R.string.menu_createPage_events_emptySlot) : event.title);
                ((TextView) row.findViewById(R.id.event_date)).setText(String.format("%s - %s",
                        event.startDate == null ? noDate : dateFormat.format(event.startDate),
                        event.endDate == null ? noDate : dateFormat.format(event.endDate)));

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new CreatePageEventFragment();
                        Bundle args = new Bundle();
                        args.putInt("extra_index", extraIndex);
                        args.putInt("event_index", eventIndex);
                        fragment.setArguments(args);
                        activity.showFragment(fragment);
                    }
                });
                layout.addView(row);
            }
        }

        return view;
    }
}
