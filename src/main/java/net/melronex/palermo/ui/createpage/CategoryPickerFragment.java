/*
 * Builds one row per category in ServerConnector's categories map, sorted by Category's natural
 * order. Each row's click writes that category's uid into currentUser.categoryId and pops back.
 * Nothing is sent to the server here, so the choice lives only on the shared in-memory place.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

/**
 * Lists the categories in their sorting order. Choosing one sets the category of the page being
 * edited and goes back to it.
 */
public class CategoryPickerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_category_picker, container, false);
        final MenuActivity activity = (MenuActivity) getActivity();

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.category_picker_holder);

        // The map's values are copied into a list so they can be sorted. Collections.sort uses
        // Category's compareTo, and an empty map leaves the holder empty.
        ArrayList<Category> categories = new ArrayList<>(ServerConnector.getInstance().categories.values());
        Collections.sort(categories);
        for (final Category category : categories) {
            View row = inflater.inflate(R.layout.view_category_picker_item, layout, false);
            ((LoadingImageView) row.findViewById(R.id.category_image)).loadImage(category.imageUrl, category.lastModified);
            ((TextView) row.findViewById(R.id.category_name)).setText(category.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentUser is read when the row is tapped, not when the list was built.
                    ServerConnector.getInstance().currentUser.categoryId = category.uid;
                    activity.popFragment();
                }
            });
            layout.addView(row);
        }

        return view;
    }
}
