/*
 * Lists the offers named by the comma-separated uids argument as rows of title, price and
 * validity, matching each uid against ServerConnector.extraOffers, and shows their summed price.
 * Prices are whole cents, split into euros and a two-digit cent part. The submit button hands the
 * same uids string to PaymentFragment, which looks the offers up again itself. Without arguments
 * no view is built.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.melronex.palermo.R;
import net.melronex.palermo.model.Offer;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

public class OfferSummaryFragment extends Fragment implements View.OnClickListener {

	public MenuActivity activity;
	private ViewGroup root;
	private ArrayList<Offer> offers;
	private int total;
	private String uids;

	@Override public void onClick(View v) {
		Fragment fragment = new PaymentFragment();
		Bundle args = new Bundle();
		args.putString("uids", uids);
		fragment.setArguments(args);
		activity.showFragment(fragment);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_offers_summary, container, false);
		activity = (MenuActivity) getActivity();
		root = (ViewGroup) view;

		Bundle args = getArguments();
		if (args != null) {
			// An empty string splits into a single empty uid that matches no offer, which leaves
			// the list empty and the total at zero.
			uids = args.getString("uids", "");
			if (uids != null) {
				offers = new ArrayList<>();

				LinearLayout layout = (LinearLayout) view.findViewById(R.id.offers_holder);

				// gather selected offers and fill in the rows
				total = 0;
				// A repeated uid is matched and counted each time, e.g. "a,a" with a price of 500
				// gives a total of 1000.
				for (String uid : uids.split(",")) {
					for (Offer offer : ServerConnector.getInstance().extraOffers) {
						if (offer.uid.compareTo(uid) == 0) {
							offers.add(offer);

							// format and set the rows
							int stringId = 0;
							// A validity other than 1y, 3m or 1m still adds the offer to offers,
							// but it gets no row and no share of the total.
							switch (offer.validity) {
								case "1y":
									stringId = R.string.menu_offer_validity_long_1y;
									break;
								case "3m":
									stringId = R.string.menu_offer_validity_long_3m;
									break;
								case "1m":
									stringId = R.string.menu_offer_validity_long_1m;
									break;
							}

							if (stringId != 0) {
								TableRow row = (TableRow) inflater.inflate(R.layout.view_offer_summery, layout, false);
								((TextView) row.findViewById(R.id.offer_title)).setText(String.format(Locale.getDefault(), "%s", offer.title));
								((TextView) row.findViewById(R.id.offer_price_euros)).setText(
										String.format(Locale.getDefault(), "%d%c",
												offer.price / 100,
												DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator()));
								((TextView) row.findViewById(R.id.offer_price_cents)).setText(String.format(Locale.getDefault(), "%02d", offer.price % 100));
								((TextView) row.findViewById(R.id.offer_validity)).setText(String.format("(%s)", getString(stringId)));
								// Prices are in cents: 1250 shows as "12", the locale decimal
								// separator and "50", and adds 1250 to total.
								total += offer.price;

								// Inserting at childCount - 1 keeps the holder's last child at the
								// end, with the rows in uid order before it.
								layout.addView(row, layout.getChildCount() - 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							}

							// Only the first offer with a matching uid is used.
							break;
						}
					}
				}
				((TextView) view.findViewById(R.id.offers_totals_euros)).setText(
						String.format(Locale.getDefault(), "%d%c",
								total / 100,
								DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator()));
				((TextView) view.findViewById(R.id.offers_totals_cents)).setText(String.format(Locale.getDefault(), "%02d", total % 100));

				view.findViewById(R.id.offer_submit).setOnClickListener(this);
				return view;
			}
		}
		return null;
	}

}
