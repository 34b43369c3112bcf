/*
 * Builds the main menu view, hiding the promote button and its divider when there is no user or
 * the user has no coordinates. It also keeps the menu content at least 80% as tall as its parent.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import net.melronex.palermo.R;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;

public class MenuFragment extends Fragment {

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		// if we have no geo coordinates hide some buttons
		Place place = ServerConnector.getInstance().currentUser;
		// Both coordinates at exactly 0.0 count as having no location.
		if (place == null || (place.latitude == 0.0 && place.longitude == 0.0)) {
			view.findViewById(R.id.menu_promote_button).setVisibility(View.GONE);
			view.findViewById(R.id.menu_promote_divider).setVisibility(View.GONE);
		}

		// set the minimum height to 80% of the parent's height
		final LinearLayout contentHolder = (LinearLayout) view.findViewById(R.id.menu_content_holder);
		final ViewGroup parent = (ViewGroup) contentHolder.getParent();
		contentHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { @Override public void onGlobalLayout() {
			int height = (int) (parent.getMeasuredHeight() * 0.8);
			// Setting the height triggers another layout pass and so this listener again; the
			// comparison stops that loop once the value matches, e.g. a 1000 px parent settles at
			// 800.
			if (contentHolder.getMinimumHeight() != height) {
				contentHolder.setMinimumHeight(height);
				contentHolder.requestLayout();
			}
		}});

		return view;
	}

}
