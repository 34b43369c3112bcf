/*
 * Drives the main menu's account, support, info, tutorial, credits and terms screens through real
 * clicks and typing, with the base class's gateway answering the server calls. Each test starts
 * from a fresh menu, or from a logged-in one, then checks both what the screen shows and what the
 * gateway stored. Reads of the gateway's maps are always made under its lock. Activities that the
 * menu starts are captured from their intents and built separately, so their own pages can be
 * checked and clicked.
 */
package net.melronex.palermo;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import net.melronex.appcore.ui.activity.CreditsContactConfirmationActivity;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.CreditsActivity;
import net.melronex.palermo.ui.activity.CreditsContactActivity;
import net.melronex.palermo.ui.activity.MenuActivity;
import net.melronex.palermo.ui.activity.TermsActivity;
import net.melronex.palermo.ui.activity.TutorialActivity;
import net.melronex.palermo.ui.createpage.InfoFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu, the account pages and the screens the menu opens. */
public class MenuJobsTest extends GatewayTestBase {

    /**
     * Asserts that performClick returned true, so a view with no click listener fails the test at
     * once. With idle false, the idle() call is skipped and the caller decides when queued work
     * runs, for example before inspecting a started activity or a dialog.
     */
    private void click(Activity activity, int id, boolean idle) {
        assertTrue(activity.findViewById(id).performClick());
        if (idle)
            idle();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Text of the ConfirmationActivity the intent opens. */
    private String confirmation(Intent intent) {
        // Builds and sets up the confirmation screen from the captured intent, so the text it
        // receives through that intent is the text the test reads.
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
        return text(confirmation, R.id.confirmation_text);
    }

    /**
     * Returns null when the gateway holds no account for the email, which the register and delete
     * tests rely on.
     */
    private JSONObject account(String email) {
        synchronized (gateway) {
            return gateway.accounts.get(email);
        }
    }

    @Test
    public void loginShowsLoggedInScreenAndLogoutReturnsToForm() throws Exception {
        // The email is stored before the menu is created, so the login form finds it already
        // filled in.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("email", "owner@example.com").commit();
        MenuActivity menu = menu();
        click(menu, R.string.menu_login);
        assertEquals("owner@example.com", text(menu, R.id.login_email));

        type(menu, R.id.login_password, "wrong");
        // A wrong password must show the gateway's error text verbatim and leave the logged-in
        // page absent.
        click(menu, R.id.login_button, false);
        dialog("Wrong password");
        assertNull(menu.findViewById(R.id.logged_in_text));

        type(menu, R.id.login_password, "secret");
        click(menu, R.id.login_button, false);
        // Polls until the logged-in page exists, because the login answer does not arrive within a
        // single click.
        waitFor("the logged-in screen", () -> menu.findViewById(R.id.logged_in_text) != null);
        assertEquals("You are logged in as Trattoria del Molo (owner@example.com).", text(menu, R.id.logged_in_text));
        // place-molo is the gateway's place uid for the owner account, so the current user carries
        // the uid of the place it owns.
        assertEquals("place-molo", ServerConnector.getInstance().currentUser.uid);

        click(menu, R.id.logged_in_logout_button, true);
        assertNull(ServerConnector.getInstance().currentUser);
        assertNull(menu.findViewById(R.id.logged_in_text));
        // After logout the email stays in the form, but the stored password is gone from the user
        // preferences.
        assertEquals("owner@example.com", text(menu, R.id.login_email));
        assertNull(app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void registerChecksTheFormAndCreatesTheAccount() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_register);
        // An empty form is checked first for the name, then the email, then the repeated password,
        // and the test walks those errors in that order.
        click(menu, R.id.login_submit_button, true);
        dialog(R.string.menu_login_register_enterName);
        type(menu, R.id.login_name, "Bar Nuovo");
        type(menu, R.id.login_email, "bar.example.com");
        click(menu, R.id.login_submit_button, true);
        dialog(R.string.credits_form_enterValidEmail);
        type(menu, R.id.login_email, "bar@example.com");
        type(menu, R.id.login_password, "pass1");
        click(menu, R.id.login_submit_button, true);
        dialog(R.string.menu_login_register_enterPassword);
        // "Pass1" against "pass1" differs only in case, so the passwords-not-equal dialog shows
        // that the comparison is case-sensitive.
        type(menu, R.id.login_password_2, "Pass1");
        click(menu, R.id.login_submit_button, true);
        dialog(R.string.menu_login_register_passwordsNotEqual);
        // None of the failed checks may reach the gateway, so no account exists yet.
        assertNull(account("bar@example.com"));

        type(menu, R.id.login_password_2, "pass1");
        // Not idled, so the started confirmation is captured before the form page is replaced; the
        // later idle() then removes the form.
        click(menu, R.id.login_submit_button, false);
        Intent intent = started(menu, ConfirmationActivity.class);
        assertEquals(menu.getString(R.string.menu_login_registration_confirmation), confirmation(intent));
        JSONObject account = account("bar@example.com");
        assertEquals("Bar Nuovo", account.getString("name"));
        assertEquals("pass1", account.getString("password"));
        idle();
        assertNull(menu.findViewById(R.id.login_submit_button));
    }

    @Test
    public void forgotPasswordSetsNewPasswordAndConfirms() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_login);
        click(menu, R.string.menu_login_forgotPassword);
        type(menu, R.id.login_email, "nobody@example.com");
        click(menu, R.id.login_submit_button, false);
        // An unknown email surfaces the gateway's own message.
        dialog("Unknown account: nobody@example.com");

        type(menu, R.id.login_email, "owner@example.com");
        click(menu, R.id.login_submit_button, false);
        Intent intent = started(menu, ConfirmationActivity.class);
        assertEquals(menu.getString(R.string.menu_login_recover_password_confirmation), confirmation(intent));
        JSONObject account = account("owner@example.com");
        // A recovery marks the account for a forced change and replaces the old password "secret".
        assertTrue(account.getBoolean("password_change_request"));
        assertNotEquals("secret", account.getString("password"));
        idle();
        assertNotNull(menu.findViewById(R.id.login_button));
    }

    @Test
    public void changePasswordFromLoggedInScreen() throws Exception {
        MenuActivity menu = loggedIn("owner@example.com", "secret", R.id.logged_in_text);
        click(menu, R.string.menu_login_logged_in_changePassword);
        type(menu, R.id.change_password_old, "wrong");
        type(menu, R.id.change_password_new, "fresh");
        type(menu, R.id.change_password_new_2, "fresh");
        click(menu, R.id.change_password_submit, false);
        dialog("Wrong password");

        type(menu, R.id.change_password_old, "secret");
        click(menu, R.id.change_password_submit, false);
        // Success is seen when the change form has been removed and the logged-in page is back.
        waitFor("the logged-in screen", () -> menu.findViewById(R.id.change_password_submit) == null);
        assertEquals("fresh", account("owner@example.com").getString("password"));
        assertNotNull(menu.findViewById(R.id.logged_in_text));
    }

    @Test
    public void passwordChangeIsForcedAfterLoginWithRequest() throws Exception {
        // Adds a second account and flags the owner, so the owner's next login needs a password
        // change.
        synchronized (gateway) {
            gateway.accounts.put("teatro@example.com", new JSONObject().put("email", "teatro@example.com")
                    .put("password", "stage").put("user_uid", "place-teatro"));
            gateway.accounts.get("owner@example.com").put("password_change_request", true);
        }
        // Another account logged in here before: the owner's login then syncs again
        MenuActivity menu = loggedIn("teatro@example.com", "stage", R.id.logged_in_text);
        click(menu, R.id.logged_in_logout_button, true);
        type(menu, R.id.login_email, "owner@example.com");
        type(menu, R.id.login_password, "secret");
        click(menu, R.id.login_button, false);
        waitFor("the change page", () -> menu.findViewById(R.id.change_password_submit) != null);
        // On the forced change the back button and the old-password field are both hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.change_password_old).getVisibility());
        // Both back routes are tried, and the change page must still be there with the activity
        // not finishing.
        menu.onBackPressed();
        menu.onBackClick(null);
        idle();
        assertNotNull(menu.findViewById(R.id.change_password_submit));
        assertFalse(menu.isFinishing());

        type(menu, R.id.change_password_new, "fresh");
        type(menu, R.id.change_password_new_2, "fresh");
        click(menu, R.id.change_password_submit, false);
        waitFor("the logged-in screen", () -> menu.findViewById(R.id.change_password_submit) == null);
        JSONObject account = account("owner@example.com");
        assertEquals("fresh", account.getString("password"));
        // The flag is cleared both in the gateway's account and on the local current user.
        assertFalse(account.getBoolean("password_change_request"));
        assertFalse(ServerConnector.getInstance().currentUser.passwordChangeRequest);
        // Back works again (Robolectric's Activity.onBackPressed finishes instead of popping: the page's button)
        click(menu, R.string.menu_back);
        // Once the change is done, back leaves the logged-in page again.
        assertNull(menu.findViewById(R.id.logged_in_text));
    }

    @Test
    public void deleteAccountAfterConfirmation() throws Exception {
        MenuActivity menu = loggedIn("owner@example.com", "secret", R.id.logged_in_text);
        // Deleting asks for confirmation first; only the positive button goes on to the gateway.
        click(menu, R.id.logged_in_delete_account_button, true);
        dialog(R.string.dialog_deleteAccountConfirm);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = started(menu, ConfirmationActivity.class);
        assertEquals(menu.getString(R.string.menu_login_logged_in_deleted_account), confirmation(intent));
        assertNull(account("owner@example.com"));
        synchronized (gateway) {
            // The place is not removed but marked with deleted set to 1, while the account itself
            // is gone.
            assertEquals(1, gateway.places.get("place-molo").getInt("deleted"));
        }
        assertNull(ServerConnector.getInstance().currentUser);

        // An OK result from the confirmation screen finishes the menu.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void supportFormChecksFieldsAndSendsMessage() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_support);
        // fields and values are parallel arrays, one text for each form field in order.
        int[] fields = {R.id.contact_name, R.id.contact_phone, R.id.contact_email, R.id.contact_city,
                R.id.contact_subject, R.id.contact_text};
        String[] values = {"Anna", "+39 091 1", "anna.example.com", "Palermo", "Map", "A place is missing."};
        // An empty submit must ask for every field before any email check.
        click(menu, R.id.contact_submit, true);
        dialog(R.string.dialog_fillInAllFields);
        for (int i = 0; i < fields.length; ++i)
            type(menu, fields[i], values[i]);
        // All fields are filled, but "anna.example.com" has no @, so the email error follows.
        click(menu, R.id.contact_submit, true);
        dialog(R.string.credits_form_enterValidEmail);

        type(menu, R.id.contact_email, "anna@example.com");
        click(menu, R.id.contact_submit, false);
        Intent intent = started(menu, ConfirmationActivity.class);
        assertEquals(menu.getString(R.string.user_contact_confirmation), confirmation(intent));
        synchronized (gateway) {
            JSONObject message = gateway.messages.get(0);
            assertEquals("contact_request", message.getString("cmd"));
            JSONObject request = message.getJSONObject("request");
            assertEquals("anna@example.com", request.getString("email"));
            assertEquals("A place is missing.", request.getString("text"));
            // Nobody is logged in, so the request carries a null user_id.
            assertTrue(message.isNull("user_id"));
        }
        idle();
        assertNull(menu.findViewById(R.id.contact_submit));
    }

    @Test
    public void infoPageShowsTextInWebView() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_info);
        WebView webView = (WebView) menu.findViewById(R.id.menu_info_webview);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The assets base URL lets the loaded HTML refer to files in the app's assets.
        assertEquals("file:///android_asset/", data.baseUrl);
        String info = menu.getString(R.string.menu_info_text);
        assertTrue(data.data.contains(info));
        // The info text is in the page, but with its line breaks removed.
        assertFalse(data.data.contains("\n"));

        click(menu, R.string.menu_back);
        assertNull(menu.findViewById(R.id.menu_info_webview));
        // Back removes the web view and shows the menu again, found by its Info label.
        assertNotNull(find(menu.getWindow().getDecorView(), menu.getString(R.string.menu_info)));

        // Recreated (a rotation), the menu shows the page it showed, over its root alone
        ActivityController<MenuActivity> rotated = Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup();
        click(rotated.get(), R.string.menu_info);
        // The recreated activity is stored in this.menu, so top() and the other base helpers look
        // at the new instance.
        this.menu = rotated.recreate().get();
        idle();
        assertTrue(top() instanceof InfoFragment);
        // Two back-stack entries, the menu root and the info page, and nothing duplicated by the
        // recreation.
        assertEquals(2, this.menu.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tutorialPagesThroughAndCloses() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_how);
        Intent intent = started(menu, TutorialActivity.class);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        // Four clicks move the pager from page 0 to page 4, one page each.
        for (int page = 1; page < 5; ++page) {
            click(tutorial, R.id.tutorial_navigation, true);
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page its dot is fully opaque and the first dot is dimmed to 0.3.
        assertEquals(1.0f, tutorial.findViewById(R.id.page_control_5).getAlpha(), 0);
        assertEquals(0.3f, tutorial.findViewById(R.id.page_control_1).getAlpha(), 0);
        assertFalse(tutorial.isFinishing());
        // A click on the last page closes the tutorial instead of paging.
        click(tutorial, R.id.tutorial_navigation, true);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void creditsContactFormChecksSendsAndConfirms() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_credits);
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class,
                started(menu, CreditsActivity.class)).setup().get();
        click(credits, R.string.credits_contact);
        CreditsContactActivity form = Robolectric.buildActivity(CreditsContactActivity.class,
                started(credits, CreditsContactActivity.class)).setup().get();

        // The credits form checks the subject, then the message, then the email, and "me@" counts
        // as invalid.
        click(form, R.string.credits_form_submit);
        dialog(R.string.credits_form_enterSubject);
        type(form, R.id.credits_form_subject, "Hello");
        click(form, R.string.credits_form_submit);
        dialog(R.string.credits_form_enterMessage);
        type(form, R.id.credits_form_message, "Nice app.");
        type(form, R.id.credits_form_email, "me@");
        click(form, R.string.credits_form_submit);
        dialog(R.string.credits_form_enterValidEmail);

        type(form, R.id.credits_form_email, "me@example.com");
        click(form, R.string.credits_form_submit);
        Intent intent = started(form, CreditsContactConfirmationActivity.class);
        // The form finishes itself as soon as it starts its confirmation.
        assertTrue(form.isFinishing());
        synchronized (gateway) {
            JSONObject message = gateway.messages.get(0);
            assertEquals("credits_request", message.getString("cmd"));
            assertEquals("Hello", message.getString("subject"));
            assertEquals("Nice app.", message.getString("message"));
            assertEquals("me@example.com", message.getString("email"));
            // Without a name field the request carries no name key at all.
            assertFalse(message.has("name"));
        }
        CreditsContactConfirmationActivity done = Robolectric.buildActivity(
                CreditsContactConfirmationActivity.class, intent).setup().get();
        // The confirmation's back control finishes it.
        click(done, R.string.credits_back);
        assertTrue(done.isFinishing());
    }

    @Test
    public void termsViewerLoadsPdfViewerWithTermsAddress() throws Exception {
        MenuActivity menu = menu();
        click(menu, R.string.menu_terms);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class,
                started(menu, TermsActivity.class)).setup().get();
        assertFalse(terms.isFinishing());
        String url = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        String termsUrl = "https://www.vendor.example/app/trapani/gateway.php?cmd=terms&lang="
                + Locale.getDefault().getLanguage() + "&app=palermo";
        // The viewer loads a local index.html with the URL-encoded terms address in its file
        // parameter, followed by a size parameter.
        assertTrue(url, url.startsWith("file://" + terms.getFileStreamPath("index.html").getAbsolutePath()
                + "?file=" + URLEncoder.encode(termsUrl, "UTF-8") + "&size="));
        // The PDF worker script has been written, non-empty, into the app's files directory.
        assertTrue(terms.getFileStreamPath("pdf.worker.js").length() > 0);
        // Trimmed for memory again and again (as each time the app goes to the background), it reloads at 3/4 scale
        for (int i = 0; i < 30; i++)
            terms.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        String smaller = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        // After repeated trims the last load asks for size 540.
        assertTrue(smaller, smaller.contains("&size=540&"));

        click(terms, R.string.terms_close);
        assertTrue(terms.isFinishing());
    }
}
