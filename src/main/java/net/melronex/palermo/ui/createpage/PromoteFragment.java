/*
 * Loads the extra offers from the server when the view is created, then adds one checkbox row per
 * offer, each box tagged with its offer uid. The submit button's onClick collects the uids of the
 * checked boxes in list order and, if there are any, opens OfferSummaryFragment with them joined
 * by commas. The checkBoxes list is shared between the asynchronous fill and onClick. Until the
 * server answers the list is empty, so pressing submit then shows the choose-an-offer message.
 */
package net.melronex.palermo.ui.createpage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.melronex.palermo.R;
import net.melronex.palermo.model.Offer;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

/**
 * Lists the extra offers from the server with checkboxes. The chosen uids are passed on,
 * comma-separated, to OfferSummaryFragment.
 */
public class PromoteFragment extends Fragment implements View.OnClickListener {

    private MenuActivity activity;
    /**
     * Filled on the UI thread by the fetch callback and read by onClick. It lives as long as the
     * fragment, not the view.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    public void onClick(View v) {
        ArrayList<String> uids = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                // The tag is the offer.uid set when the row was built.
                uids.add((String) checkBox.getTag());
            }
        }

        if (uids.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_promote_chooseOffer)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else {
            Fragment fragment = new OfferSummaryFragment();
            Bundle args = new Bundle();
            // For example, checked uids a and c give "a,c". TextUtils.join adds no leading or
            // trailing comma.
            args.putString("uids", TextUtils.join(",", uids));
            fragment.setArguments(args);
            activity.showFragment(fragment);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_promote, container, false);
        activity = (MenuActivity) getActivity();

        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.promote_offers_holder);
        // Clearing here matters because the list outlives the view. Without it, a second
        // onCreateView would still collect checkboxes that are no longer on screen.
        checkBoxes.clear();
        view.findViewById(R.id.promote_submit).setOnClickListener(this);

        // The overlay is hidden in the callback on both the error path and the success path.
        activity.showLoading(true, R.string.menu_promote_loading);
        ServerConnector.getInstance().fetchExtraOffers(activity, new ServerConnector.ResultCallback<ArrayList<Offer>>() {
            @Override
            public void onResult(final String error, final ArrayList<Offer> offers) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showLoading(false, 0);

                        // On error no rows are added, so the holder stays empty and submit keeps
                        // asking for an offer.
                        if (error != null || offers == null) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(error)
                                    .setNeutralButton(R.string.label_ok, null)
                                    .show();
                            return;
                        }

                        for (Offer offer : offers) {
                            View row = inflater.inflate(R.layout.view_promote_offer, layout, false);
                            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.offer_checkbox);
                            checkBox.setTag(offer.uid);
                            checkBoxes.add(checkBox);
                            // A tap anywhere on the row toggles its checkbox, not only a tap on
                            // the box itself.
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkBox.toggle();
                                }
                            });

                            ((TextView) row.findViewById(R.id.offer_title)).setText(offer.title);
                            // Prices are in cents, e.g. 1250 shows as "€ 12.50".
                            ((TextView) row.findViewById(R.id.offer_price)).setText(
                                    String.format(Locale.getDefault(), "€ %.02f", offer.price / 100.0f));

                            String validity = offer.validity;
                            // The codes 1y, 3m and 1m are replaced by their long texts. Any other
                            // value is shown as sent, because validity starts out as the raw
                            // value.
                            switch (offer.validity) {
                                case "1y":
                                    validity = activity.getString(R.string.menu_offer_validity_long_1y);
                                    break;
                                case "3m":
                                    validity = activity.getString(R.string.menu_offer_validity_long_3m);
                                    break;
                                case "1m":
                                    validity = activity.getString(R.string.menu_offer_validity_long_1m);
                                    break;
                            }
                            ((TextView) row.findViewById(R.id.offer_validity)).setText(validity);

                            layout.addView(row);
                        }
                    }
                });
            }
        });

        return view;
    }
}
