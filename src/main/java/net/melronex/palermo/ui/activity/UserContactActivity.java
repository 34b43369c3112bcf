/*
 * Lets the user send a contact message to the organizer selected in the ServerConnector singleton.
 * Creation closes the screen at once when no organizer is selected, and otherwise fills the title
 * with the organizer's name. Submitting checks the form and either shows one error dialog for the
 * first problem found, or sends the message through ServerConnector while a loading view is shown;
 * success replaces this screen with a confirmation screen.
 */
package net.melronex.palermo.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.ContactMessage;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.ui.view.LoadingView;

public class UserContactActivity extends BaseActivity {

    private LoadingView loadingView;
    /**
     * Read once in onCreate and passed to the server call as the recipient.
     */
    private Place organizer;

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
        setContentView(R.layout.activity_user_contact);

        organizer = ServerConnector.getInstance().selectedUser;
        if (organizer == null) {
            // Without a selected organizer nothing can be shown, so the activity finishes and
            // returns before any view lookup; the view argument is unused by onCloseClick.
            onCloseClick(null);
            return;
        }

        LinearLayout mainHolder = (LinearLayout) findViewById(R.id.contact_holder);
        ((LinearLayout.LayoutParams) mainHolder.getLayoutParams()).bottomMargin = getContentMargin();
        ((LinearLayout.LayoutParams) mainHolder.getLayoutParams()).topMargin = getContentMargin();

        ((TextView) findViewById(R.id.contact_title))
                .setText(String.format(getString(R.string.user_contact_email_text), organizer.name));

        loadingView = (LoadingView) findViewById(R.id.loading);
    }

    public void onSubmitClick(View view) {
        // Hides the soft keyboard from whichever view holds focus, if any, before the dialog or
        // loading view appears.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        String name = ((EditText) findViewById(R.id.contact_name)).getText().toString();
        String phone = ((EditText) findViewById(R.id.contact_phone)).getText().toString();
        String email = ((EditText) findViewById(R.id.contact_email)).getText().toString();
        String subject = ((EditText) findViewById(R.id.contact_subject)).getText().toString();
        String message = ((EditText) findViewById(R.id.contact_text)).getText().toString();

        // Checks run in order and only the first failure is reported: with an empty subject and a
        // malformed email, only the subject message shows. Name and phone are never checked, and
        // an empty email passes.
        int stringId = 0;
        AlertDialog.Builder errorAlert = null;

        if (subject.isEmpty()) {
            errorAlert = new AlertDialog.Builder(this).setTitle(R.string.app_name);
            stringId = R.string.credits_form_enterSubject;
        } else if (message.isEmpty()) {
            errorAlert = new AlertDialog.Builder(this).setTitle(R.string.app_name);
            stringId = R.string.credits_form_enterMessage;
        } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorAlert = new AlertDialog.Builder(this).setTitle(R.string.app_name);
            stringId = R.string.credits_form_enterValidEmail;
        }

        // A non-zero string id means a check failed; errorAlert is set in the same branch, so it
        // is not null here.
        if (stringId > 0) {
            errorAlert.setMessage(stringId)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else {
            ContactMessage mail = new ContactMessage();
            mail.name = name;
            mail.phone = phone;
            mail.email = email;
            mail.subject = subject;
            mail.text = message;

            loadingView.show(R.string.message_submittingRequest);
            // The Boolean result is ignored; only a non-null error message counts as failure.
            ServerConnector.getInstance().sendContactRequest(this, mail, organizer,
                    new ServerConnector.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(final String errorMessage, Boolean result) {
                            // All UI work after the request is posted to the main thread, since
                            // the callback is not assumed to arrive on it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.hide();

                                    if (errorMessage != null) {
                                        new AlertDialog.Builder(UserContactActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(errorMessage)
                                                .setNeutralButton(R.string.label_ok, null)
                                                .show();
                                    } else {
                                        startActivity(new Intent(UserContactActivity.this, ConfirmationActivity.class));
                                        // Finishing removes the form from the back stack, so going
                                        // back from the confirmation screen does not return to it.
                                        finish();
                                    }
                                }
                            });
                        }
                    });
        }
    }

}
