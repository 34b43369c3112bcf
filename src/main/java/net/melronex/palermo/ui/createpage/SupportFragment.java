/*
 * Shows a contact form of six text fields and sends it as a ContactMessage through
 * ServerConnector. The submit listener built in onCreateView checks that every field is filled and
 * that the email looks valid, then shows a loading state and sends the message. Its callback goes
 * back to the UI thread to show the server error, or to open ConfirmationActivity and call
 * popFragment. The fields and the activity are captured by the listener as final locals, so the
 * fragment itself holds no state.
 */
package net.melronex.palermo.ui.createpage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.ContactMessage;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.MenuActivity;

public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_support, container, false);

        // The cast expects the fragment to sit in MenuActivity, whose clearFocus, showLoading and
        // popFragment the listener uses.
        final MenuActivity activity = (MenuActivity) getActivity();

        final EditText nameField = (EditText) rootView.findViewById(R.id.contact_name);
        final EditText phoneField = (EditText) rootView.findViewById(R.id.contact_phone);
        final EditText emailField = (EditText) rootView.findViewById(R.id.contact_email);
        final EditText cityField = (EditText) rootView.findViewById(R.id.contact_city);
        final EditText subjectField = (EditText) rootView.findViewById(R.id.contact_subject);
        final EditText textField = (EditText) rootView.findViewById(R.id.contact_text);

        ImageButton submit = (ImageButton) rootView.findViewById(R.id.contact_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.clearFocus();

                String name = nameField.getText().toString();
                String phone = phoneField.getText().toString();
                String email = emailField.getText().toString();
                String city = cityField.getText().toString();
                String subject = subjectField.getText().toString();
                String text = textField.getText().toString();

                // Any empty field is reported before a malformed email, so the user sees at most
                // one dialog per tap.
                if (name.isEmpty() || phone.isEmpty() || email.isEmpty() || city.isEmpty() ||
                    subject.isEmpty() || text.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.dialog_fillInAllFields)
                            .setNeutralButton(R.string.label_ok, null)
                            .show();
                } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // The email format check uses Android's Patterns.EMAIL_ADDRESS, the same check
                    // the account form applies.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.credits_form_enterValidEmail)
                            .setNeutralButton(R.string.label_ok, null)
                            .show();
                } else {
                    ContactMessage message = new ContactMessage();
                    message.name = name;
                    message.phone = phone;
                    message.email = email;
                    message.city = city;
                    message.subject = subject;
                    message.text = text;

                    // The loading state is cleared only inside the callback, so it stays up until
                    // the server answers.
                    activity.showLoading(true, R.string.message_submittingRequest);

                    // The third argument is passed as null, and the Boolean result is not read, so
                    // only a non-null error counts as a failure, unlike the account form, which
                    // also treats false as a failure.
                    ServerConnector.getInstance().sendContactRequest(activity,
                            message, null, new ServerConnector.ResultCallback<Boolean>() {
                                @Override
                                public void onResult(final String error, Boolean result) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.showLoading(false, 0);
                                            if (error != null) {
                                                new AlertDialog.Builder(activity)
                                                        .setTitle(R.string.app_name)
                                                        .setMessage(error)
                                                        .setNeutralButton(R.string.label_ok, null)
                                                        .show();
                                            } else {
                                                // No "text" extra is given, so ConfirmationActivity
                                                // keeps its layout's default text and sets no logo.
                                                activity.startActivity(new Intent(activity,
                                                        ConfirmationActivity.class));
                                                activity.popFragment();

                                            }
                                        }
                                    });
                                }
                            });
                }
            }
        });

        return rootView;
    }
}
