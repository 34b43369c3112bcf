package net.melronex.palermo.ui.createpage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import net.melronex.appcore.validation.CardTypes;
import net.melronex.appcore.validation.CardValidator;
import net.melronex.palermo.R;
import net.melronex.palermo.model.Offer;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.MenuActivity;
import net.melronex.palermo.ui.view.LoadingView;

/**
 * Payment form for the offers named in the comma-separated "uids" argument. The text watchers
 * reformat and colour the fields as the user types, and submit reads those colours back.
 */
public class PaymentFragment extends Fragment implements View.OnClickListener {

	public MenuActivity activity;
	private ViewGroup root;
	private LoadingView loadingView;
	private EditText accountHolder;
	private EditText cardNumber;
	private TextView expiryLabel;
	private TextView expirySeparator;
	private EditText expiryMonth;
	private EditText expiryYear;
	private EditText cvc;
	private int total;
	private ArrayList<Offer> selectedOffers;
	private CardTypes.CardType cardType = CardTypes.CardType.YetUnknown;      // card type, read by both watchers

	/**
	 * The watchers mark a bad field red (0xffff0000) and a good one opaque white, so any colour
	 * other than 0xffffffff blocks the submit.
	 */
	@Override public void onClick(View v) {
		if (cardNumber.getCurrentTextColor() != 0xffffffff ||
				expiryMonth.getCurrentTextColor() != 0xffffffff ||
				expiryYear.getCurrentTextColor() != 0xffffffff ||
				cvc.getCurrentTextColor() != 0xffffffff) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setMessage(R.string.payment_fillForm)
					.setPositiveButton(R.string.label_ok, null).show();
		} else {
			// Back is re-enabled when the order call ends, in either branch below.
			activity.backDisabled = true;
			loadingView.show(R.string.menu_offers_summary_submitting);
			ServerConnector server = ServerConnector.getInstance();
			server.orderExtras(activity, selectedOffers, new ServerConnector.ResultCallback<String>() {
				@Override public void onResult(final String error, String result) {
					// A null result counts as a failure even when error is null, and the dialog
					// then has no message.
					if (error != null || result == null) {
						activity.backDisabled = false;
						// The callback may arrive off the main thread, so the loading view and
						// dialog are touched through runOnUiThread.
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								loadingView.hide();
								new AlertDialog.Builder(activity)
										.setTitle(R.string.app_name)
										.setMessage(error)
										.setPositiveButton(R.string.label_ok, null).show();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								loadingView.hide();
								activity.backDisabled = false;
								Intent intent = new Intent(activity, ConfirmationActivity.class);
								intent.putExtra("text", R.string.menu_offers_payment_confirmation);
								activity.startActivity(intent);
								activity.popToRootFragment();
							}
						});
					}
				}
			});
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_offers_payment, container, false);
		activity = (MenuActivity) getActivity();
		root = (ViewGroup) view;
		loadingView = (LoadingView) view.findViewById(R.id.offers_loading);

		Bundle args = getArguments();
		// Without arguments no view is returned and the fields stay null, which onPause and
		// onResume check for.
		if (args != null) {
			accountHolder = (EditText) root.findViewById(R.id.payment_accountHolder);
			cardNumber = (EditText) root.findViewById(R.id.payment_cardNo);
			expiryLabel = (TextView) root.findViewById(R.id.payment_expiry);
			expirySeparator = (TextView) root.findViewById(R.id.payment_expirySep);
			expiryMonth = (EditText) root.findViewById(R.id.payment_expiryMonth);
			expiryYear = (EditText) root.findViewById(R.id.payment_expiryYear);
			cvc = (EditText) root.findViewById(R.id.payment_cvc);
			expiryMonth.setOnFocusChangeListener(focusListener);
			expiryYear.setOnFocusChangeListener(focusListener);

			String uidsString = args.getString("uids", "");
			if (uidsString != null) {
				// An empty "uids" splits to a single empty string, which matches only an offer
				// whose uid is empty. Otherwise the list stays empty and the total is 0.
				String[] uids = uidsString.split(",");

				selectedOffers = new ArrayList<>();

				LinearLayout layout = (LinearLayout) view.findViewById(R.id.offers_holder);

				// gather the selected offers and sum up their prices
				total = 0;
				// Each uid takes the first offer with an equal uid. Unknown uids are skipped, and
				// a repeated uid adds its offer and price again.
				for (String uid : uids) {
					for (Offer offer : ServerConnector.getInstance().extraOffers) {
						if (offer.uid.compareTo(uid) == 0) {
							selectedOffers.add(offer);
							total += offer.price;
							break;
						}
					}
				}

				TextView totals = (TextView) root.findViewById(R.id.payment_totals);
				// Prices are in cents, e.g. 1250 + 499 = 1749 shows as "€ 17.49", with the decimal
				// separator taken from the default locale.
				totals.setText(String.format(Locale.getDefault(), "€ %.02f", total / 100.0f));

				view.findViewById(R.id.payment_submit).setOnClickListener(this);

				return view;
			}
		}
		return null;
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The watchers are attached only while resumed, so text restored while paused is not
	 * reformatted.
	 */
	@Override public void onPause() {
		super.onPause();
		if (cardNumber != null) {
			cardNumber.removeTextChangedListener(cardWatcher);
			expiryMonth.removeTextChangedListener(expiryWatcher);
			expiryYear.removeTextChangedListener(expiryWatcher);
			cvc.removeTextChangedListener(cvcWatcher);
		}
	}

	@Override public void onResume() {
		super.onResume();
		if (cardNumber != null) {
			cardNumber.addTextChangedListener(cardWatcher);
			expiryMonth.addTextChangedListener(expiryWatcher);
			expiryYear.addTextChangedListener(expiryWatcher);
			cvc.addTextChangedListener(cvcWatcher);
		}
	}

	/**
	 * Pads a single digit with a leading zero on any focus change, gained or lost, e.g. "3"
	 * becomes "03". The insert itself fires expiryWatcher while resumed.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override public void onFocusChange(View v, boolean hasFocus) {
			if (v instanceof EditText) {
				EditText et = (EditText) v;
				int len = et.getText().toString().length();
				if (len == 1) {
					et.getText().insert(0, "0");
				}
			}
		}
	};

	/**
	 * Shared by month and year. The two fields are told apart by comparing the Editable with each
	 * field's own text object.
	 */
	private TextWatcher expiryWatcher = new TextWatcher() {

		private String previousText;

		// Kept so afterTextChanged can tell that a field just became complete or just became
		// empty.
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			previousText = s.toString();
		}

		@Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

		@Override public void afterTextChanged(Editable editable) {

			// see if the expiry date has been properly filled out
			CardValidator.isExpiryValid(activity, expiryYear, expiryMonth);

			// go back to the month when the year is cleared, otherwise move on once a field is complete
			if (!previousText.isEmpty() && editable.toString().isEmpty() && editable == expiryYear.getText()) {
				expiryMonth.requestFocus();
			} else if (editable.toString().length() == 2 && previousText.length() < 2) {
				// Focus moves only when a field goes from under two characters to two: month moves
				// to year, year moves to cvc.
				if (editable == expiryMonth.getText()) {
					expiryYear.requestFocus();
				} else {
					cvc.requestFocus();
				}
			}

			// use a label that applies to two fields
			expiryLabel.setText(expiryMonth.getText().toString().isEmpty() && expiryYear.getText().toString().isEmpty() ? "" : expiryLabel.getHint());

			// only show the separator if something has been filled in
			expirySeparator.setText(expiryLabel.getText().toString().isEmpty() ? "" : expirySeparator.getHint());

			// validate and mark
			int validMonth = 0;
			// Checked only at two characters, so a single digit keeps its last colour. Valid range
			// is 1 to 12.
			if (expiryMonth.getText().length() == 2) {
				try {
					validMonth = Integer.parseInt(expiryMonth.getText().toString());
					if (validMonth < 1 || validMonth > 12) {
						expiryMonth.setTextColor(0xffff0000);
					} else {
						expiryMonth.setTextColor(0xffffffff);
					}
				} catch (NumberFormatException e) {
					expiryMonth.setTextColor(0xffff0000);
				}
			}
			int validYear = 0;
			if (expiryYear.getText().length() == 2) {
				try {
					// Two digits are read as 20xx, e.g. "27" gives 2027. Any two digits are
					// accepted here, and only the past-date check below limits the year.
					validYear = 2000 + Integer.parseInt(expiryYear.getText().toString());
					expiryYear.setTextColor(0xffffffff);
				} catch (NumberFormatException e) {
					expiryYear.setTextColor(0xffff0000);
				}
			}

			// better yet, check if the date is not in the past
			Calendar now = Calendar.getInstance(Locale.getDefault());
			// Calendar.MONTH is zero-based, hence the +1. The current month still passes: in May,
			// "05" stays white and "04" turns both fields red. The check runs only once both
			// values have parsed.
			if (validMonth != 0 && validYear != 0 &&
					(validYear < now.get(Calendar.YEAR) ||
							(validYear == now.get(Calendar.YEAR) && validMonth < now.get(Calendar.MONTH) + 1))) {
				expiryMonth.setTextColor(0xffff0000);
				expiryYear.setTextColor(0xffff0000);
			}
		}
	};

	/**
	 * Reformats the number with spaces for the detected card type, re-detects the type, and sets
	 * the maximum lengths of the number and CVC fields.
	 */
	private TextWatcher cardWatcher = new TextWatcher() {

		public String previousNumber;                                            // previous first seven digits
		// Only these types are passed to type detection and to number validation.
		private HashSet<CardTypes.CardType> allowedTypes = new HashSet<CardTypes.CardType>() {{
			// card types that are accepted
			add(CardTypes.CardType.Visa);
			add(CardTypes.CardType.Maestro);
			add(CardTypes.CardType.MasterCard);
			add(CardTypes.CardType.AmericanExpress);
			add(CardTypes.CardType.DinersClub);
			add(CardTypes.CardType.Discover);
			add(CardTypes.CardType.UnionPay);
			add(CardTypes.CardType.JCB);
		}};

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

		public boolean isDeleting = false;                                         // is the user deleting characters
		public int previousLength = 0;                                             // length of number before editing

		// When the cursor lands on one of the type's skip positions, it moves one ahead while
		// typing and stays put while deleting.
		int adjustCursor(int pos, boolean deleting, CardTypes.CardType cardType) {
			if (cardType.cursorSkipPositions().contains(pos)) {
				if (!deleting) {
					++pos;
				}
			}
			return pos;
		}

		// A space follows each 1-based digit position the type lists. With positions {4, 8},
		// "12345678" gives "1234 5678 ", including the trailing space.
		String formatNumber(String number, CardTypes.CardType cardType) {
			String formatted = "";
			int pos = 1;
			for (char c : number.toCharArray()) {
				formatted += Character.toString(c);
				if (cardType.spacePositions().contains(pos)) {
					formatted += " ";
				}
				++pos;
			}
			return formatted;
		}

		@Override public void afterTextChanged(Editable s) {
			// normalize
			cardNumber.setTextColor(0xffffffff);
			// Old spaces are stripped first so the formatting does not pile up spaces on each
			// pass.
			String rawNumber = cardNumber.getText().toString().replaceAll("\\s", "");
			// This uses the card type found on the previous change, because detection happens
			// below.
			String formattedNumber = formatNumber(rawNumber, cardType);

			// adjust idea of 'deleting' based on previous attempt
			this.isDeleting = previousLength < formattedNumber.length() ? false : true;

			// if the first 7 digits have changed we may have a new type of card
			// on which the lengths are based, so update the view
			String firstSeven = formattedNumber.substring(0, Math.min(7, formattedNumber.length())).replaceAll("\\s", "");
			// The seven characters are taken from the formatted text, so with a space after the
			// fourth digit only six digits reach fromNumber.
			if (previousNumber == null || !previousNumber.equals(firstSeven)) {
				previousNumber = firstSeven;
				cardType = CardTypes.CardType.fromNumber(previousNumber, allowedTypes);
				// The limit applies to the formatted text, so the spaces count toward it.
				InputFilter.LengthFilter filter = new InputFilter.LengthFilter(cardType.baseLength() + cardType.extraLength());
				cardNumber.setFilters(new InputFilter[] { filter });
			}

			// see if the card type is valid (mark the field red)
			CardValidator.isCardTypeValid(activity, cardNumber, cardType);

			// trim the number to the maximum length of the card type
			int maxLength = cardType.baseLength() + cardType.extraLength();
			if (formattedNumber.length() > maxLength) {
				formattedNumber = formattedNumber.substring(0, maxLength);
			}

			// set the updated number without triggering the event
			cardNumber.removeTextChangedListener(this);
			// The cursor is read before setText and clamped to the new length.
			int newPosition = adjustCursor(cardNumber.getSelectionStart(), this.isDeleting, cardType);
			cardNumber.setText(formattedNumber);
			cardNumber.setSelection(newPosition >= formattedNumber.length() ? formattedNumber.length() : newPosition);
			cardNumber.addTextChangedListener(this);

			// validate the number as it stands (red until it is complete and valid), and go to the
			// expiry month once it is entered
			int cardLength = cardType.baseLength() + cardType.extraLength();
			boolean numberValid = CardValidator.isCardNumberValid(activity, cardNumber, cardType, allowedTypes);
			cardNumber.setTextColor(numberValid ? 0xffffffff : 0xffff0000);
			// Focus moves on only at full length and when the number validator accepts it.
			if (cardType != CardTypes.CardType.Invalid &&
					formattedNumber.length() == cardLength && numberValid) {
				expiryMonth.requestFocus();
			}

			// remember the current length
			this.previousLength = formattedNumber.length();

			// adjust maximum CVV size
			if (cardType != CardTypes.CardType.Invalid) {
				// The CVC limit follows the card type, and a CVC already entered is re-validated
				// against the new type.
				InputFilter.LengthFilter filter = new InputFilter.LengthFilter(cardType.getCvvLength());
				cvc.setFilters(new InputFilter[] { filter });

				// validate the CVV if it has something
				if (cvc.length() > 0) {
					cvcWatcher.afterTextChanged(cvc.getText());
				}
			}
		}
	};

	/**
	 * Validates the CVC as it is typed, against the card type the number gives.
	 */
	private TextWatcher cvcWatcher = new TextWatcher() {

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

		@Override public void afterTextChanged(Editable s) {
			cvc.setTextColor(CardValidator.isCvvValid(activity, cvc, cardType) ? 0xffffffff : 0xffff0000);
		}
	};

}
