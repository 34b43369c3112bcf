/*
 * Drives the promote flow end to end against the test gateway. It logs in and returns to the menu,
 * opens the promotion page and checks the offer list. It then picks two offers, checks the summary
 * totals, exercises the payment form's per-field validation and checks the order the gateway
 * recorded. Every step waits for its page fragment before touching views, because the helpers read
 * from whatever page top() currently holds.
 */
package net.melronex.palermo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.createpage.MenuFragment;
import net.melronex.palermo.ui.createpage.OfferSummaryFragment;
import net.melronex.palermo.ui.createpage.PaymentFragment;
import net.melronex.palermo.ui.createpage.PromoteFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PromoteJobsTest extends GatewayTestBase {
    /**
     * Root view of the fragment that top() returns; it can be null before that page has a view,
     * which is why the menu wait checks it before searching.
     */
    private View page() {
        return top().getView();
    }

    /**
     * Also used for the payment EditText fields, which works because EditText extends TextView.
     */
    private TextView text(int id) {
        return (TextView) view(id);
    }

    /** Types key by key, as the live formatting expects. */
    private static void type(EditText field, String digits) {
        // Clearing first makes each call set the whole field content, so type(number, "") leaves
        // it empty and later checks see only the new digits.
        field.setText("");
        for (char c : digits.toCharArray())
            field.append(String.valueOf(c));
    }

    /** Log in, promote, choose two offers, summary, payment with card checks, order. */
    @Test
    public void promoteOrdersTheChosenOffers() throws Exception {
        loggedIn("owner@example.com", "secret", R.id.logged_in_text);
        // the page's own back button: Robolectric's Activity.onBackPressed finishes and pops nothing
        click(menu, R.string.menu_back);
        // Waits until the menu page is current and has its promote button; the next assertion then
        // requires that button to be visible.
        waitFor("menu", () -> page() != null && page().findViewById(R.id.menu_promote_button) != null);
        assertEquals(View.VISIBLE, page().findViewById(R.id.menu_promote_button).getVisibility());

        page().findViewById(R.id.menu_promote_button).performClick();
        waitForPage(PromoteFragment.class);
        final ViewGroup offers = (ViewGroup) page().findViewById(R.id.promote_offers_holder);
        // Offer rows are added after the page appears, so the count of six is polled rather than
        // read once.
        waitFor("offers", () -> offers.getChildCount() == 6);
        // Sorted by type, videos first; the server's order within a type
        View first = offers.getChildAt(0);
        assertEquals("One video, one year", ((TextView) first.findViewById(R.id.offer_title)).getText().toString());
        assertEquals("€ 49.00", ((TextView) first.findViewById(R.id.offer_price)).getText().toString());
        assertEquals("1 year", ((TextView) first.findViewById(R.id.offer_validity)).getText().toString());
        // Submitting with nothing chosen must raise the choose-offer dialog and stay on this page.
        page().findViewById(R.id.promote_submit).performClick();
        dialog(R.string.menu_promote_chooseOffer).dismiss();
        offers.getChildAt(1).performClick();   // One video, one month: 9.00
        offers.getChildAt(2).performClick();   // Three photos, three months: 15.00
        assertTrue(((CheckBox) offers.getChildAt(2).findViewById(R.id.offer_checkbox)).isChecked());
        page().findViewById(R.id.promote_submit).performClick();

        waitForPage(OfferSummaryFragment.class);
        ViewGroup rows = (ViewGroup) page().findViewById(R.id.offers_holder);
        // Two offers were chosen yet three rows are expected; only row 1 is pinned here, to the
        // photo offer.
        assertEquals(3, rows.getChildCount());
        assertEquals("Three photos, three months", ((TextView) rows.getChildAt(1).findViewById(R.id.offer_title)).getText().toString());
        assertEquals("(3 months)", ((TextView) rows.getChildAt(1).findViewById(R.id.offer_validity)).getText().toString());
        // The total is split over a euros view and a cents view, read back by joining both texts:
        // 9.00 + 15.00 gives 24.00.
        assertEquals("24.00", text(R.id.offers_totals_euros).getText().toString() + text(R.id.offers_totals_cents).getText());
        page().findViewById(R.id.offer_submit).performClick();

        waitForPage(PaymentFragment.class);
        assertEquals("€ 24.00", text(R.id.payment_totals).getText().toString());
        EditText number = (EditText) text(R.id.payment_cardNo), month = (EditText) text(R.id.payment_expiryMonth),
                year = (EditText) text(R.id.payment_expiryYear), cvc = (EditText) text(R.id.payment_cvc);
        page().findViewById(R.id.payment_submit).performClick();   // nothing filled in yet
        dialog(R.string.payment_fillForm).dismiss();
        type(number, "1234");                       // no accepted card starts so
        assertEquals(Color.RED, number.getCurrentTextColor());
        month.setText("13");
        assertEquals(Color.RED, month.getCurrentTextColor());
        // An out-of-range month of 13 still moves focus to the year field once two digits are in.
        assertTrue(year.hasFocus());
        month.setText("01");
        year.setText("20");                         // January 2020 is past
        assertEquals(Color.RED, month.getCurrentTextColor());
        assertEquals(Color.RED, year.getCurrentTextColor());
        // While the date is past, the expiry label still shows the payment_expiry string.
        assertEquals(app.getString(R.string.payment_expiry), text(R.id.payment_expiry).getText().toString());
        // Submitting while fields are red shows the same fill-form dialog as an empty form.
        page().findViewById(R.id.payment_submit).performClick();
        dialog(R.string.payment_fillForm).dismiss();

        type(number, "4111");                       // a Visa begun, not yet a number
        assertEquals(Color.RED, number.getCurrentTextColor());
        type(number, "");
        assertEquals(Color.RED, number.getCurrentTextColor());
        type(number, "4111111111111111");           // Visa, spaced 4-4-4-4, full and valid: on to the month
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        assertEquals(Color.WHITE, number.getCurrentTextColor());
        // A complete valid number turns white and hands focus to the month field.
        assertTrue(month.hasFocus());
        // With 01 still in the month, year 30 makes the expiry valid and both fields turn white.
        year.setText("30");
        assertEquals(Color.WHITE, month.getCurrentTextColor());
        assertEquals(Color.WHITE, year.getCurrentTextColor());
        type(number, "378282246310005");            // American Express, spaced 4-6-5, four-digit CVC
        assertEquals("3782 822463 10005", number.getText().toString());
        cvc.setText("12");                          // too short for any card
        assertEquals(Color.RED, cvc.getCurrentTextColor());
        cvc.setText("12345");
        // Once the number is American Express the CVC is capped at four digits, so the fifth is
        // dropped.
        assertEquals("1234", cvc.getText().toString());
        page().findViewById(R.id.payment_submit).performClick();

        // Builds the confirmation screen from the intent that menu started, so it sees what the
        // submit sent.
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class,
                started(menu, ConfirmationActivity.class)).setup().get();
        assertEquals(app.getString(R.string.menu_offers_payment_confirmation),
                ((TextView) confirmation.findViewById(R.id.confirmation_text)).getText().toString());
        // After confirmation the flow is expected back on the menu page.
        waitForPage(MenuFragment.class);
        // Reads orders while holding the gateway's monitor, the same object the test synchronizes
        // on.
        synchronized (gateway) {
            assertEquals(1, gateway.orders.size());
            JSONObject order = gateway.orders.get(0);
            // Uids follow the order the offers were clicked, and the total is in cents: 24.00
            // becomes 2400.
            assertEquals("[\"offer-video-1m\",\"offer-photo-3m\"]", order.getJSONArray("uids").toString());
            assertEquals(2400, order.getInt("totals"));
            assertEquals("unpaid", order.getString("status"));
            assertEquals("owner@example.com", order.getString("email"));
        }
    }
}
