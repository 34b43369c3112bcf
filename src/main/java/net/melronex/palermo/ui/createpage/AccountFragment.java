/*
 * Handles both a registration form and a forgot-password form, choosing the layout from the
 * "forgot_password" argument. onCreateView inflates that layout, takes whichever input fields it
 * has and makes this fragment the submit button's listener. onClick validates the inputs, shows a
 * loading state and asks ServerConnector either to register or to recover the password. The result
 * arrives through a callback that moves to the UI thread, then shows an error dialog or opens
 * ConfirmationActivity with a matching message before calling popFragment. onCreateView must run
 * before onClick, because it assigns activity and the fields.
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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.MenuActivity;

public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView; onClick and the server callbacks use it for dialogs, the loading state
     * and navigation.
     */
    private MenuActivity activity;
    private EditText emailField;
    private EditText nameField;
    private EditText passwordField;
    private EditText confirmPasswordField;

    /**
     * True when the forgot-password layout was inflated; it decides which server call onClick
     * makes and skips the height listener.
     */
    private boolean forgotPasswordMode = false;

    /**
     * A field the inflated layout lacks is read as null, and each null skips the checks that need
     * that value, so a form without name or password fields is checked only on what it has.
     */
    @Override
    public void onClick(View view) {
        activity.clearFocus();

        String username = emailField.getText().toString();
        String name = nameField == null? null : nameField.getText().toString();
        String password = passwordField == null? null : passwordField.getText().toString();
        String password2 = confirmPasswordField == null? null : confirmPasswordField.getText().toString();

        // The checks run in a fixed order and stop at the first failure with a single dialog:
        // name, then email format, then both passwords filled, then passwords equal.
        if (name != null && name.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_login_register_enterName)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
            return;
        } else if (username.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.credits_form_enterValidEmail)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
            return;
        } else if ((password != null && password2 != null) &&
                   (password.isEmpty() || password2.isEmpty())) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_login_register_enterPassword)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
            return;
        } else if (password != null && password2 != null) {
            // Exact, case-sensitive comparison, so "abc" and "ABC" fail here.
            if (password.compareTo(password2) != 0) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.menu_login_register_passwordsNotEqual)
                        .setNeutralButton(R.string.label_ok, null)
                        .show();
                return;
            }
        }

        // Recovery sends only the email, while registration sends name, email and password.
        if (forgotPasswordMode) {
            activity.showLoading(true, R.string.menu_login_recover_password_recovering);

            ServerConnector.getInstance().recoverPassword(activity, username,
                    new ServerConnector.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(final String error, final Boolean result) {
                            // The callback may run off the main thread, so the dialog and
                            // navigation work is posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showLoading(false, 0);

                                    // A false or null result counts as a failure just like an
                                    // error string, and the dialog shows the error text as given.
                                    if (error != null || result == null || !result) {
                                        new AlertDialog.Builder(activity)
                                                .setTitle(R.string.app_name)
                                                .setMessage(error)
                                                .setNeutralButton(R.string.label_ok, null)
                                                .show();
                                    } else {
                                        // The confirmation text travels as a resource id in the
                                        // "text" extra that ConfirmationActivity reads;
                                        // popFragment is called after the new screen is started.
                                        Intent intent = new Intent(activity, ConfirmationActivity.class);
                                        intent.putExtra("text", R.string.menu_login_recover_password_confirmation);
                                        activity.startActivity(intent);
                                        activity.popFragment();
                                    }
                                }
                            });
                        }
                    });
        } else {
            activity.showLoading(true, R.string.menu_login_register_registering);

            ServerConnector.getInstance().register(activity,
                    name, username, password,
                    new ServerConnector.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(final String error, final Boolean result) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showLoading(false, 0);

                                    // Same handling as recovery; the registration message also
                                    // makes ConfirmationActivity switch to the
                                    // confirmation_trapani typeface.
                                    if (error != null || result == null || !result) {
                                        new AlertDialog.Builder(activity)
                                                .setTitle(R.string.app_name)
                                                .setMessage(error)
                                                .setNeutralButton(R.string.label_ok, null)
                                                .show();
                                    } else {
                                        Intent intent = new Intent(activity, ConfirmationActivity.class);
                                        intent.putExtra("text", R.string.menu_login_registration_confirmation);
                                        activity.startActivity(intent);
                                        activity.popFragment();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        Bundle args = getArguments();
        // Missing arguments or a false flag select the registration layout.
        if (args != null && args.getBoolean("forgot_password", false)) {
            rootView = inflater.inflate(R.layout.fragment_menu_forgot_password, container, false);
            forgotPasswordMode = true;
        } else {
            rootView = inflater.inflate(R.layout.fragment_menu_register, container, false);
            ((ImageView) rootView.findViewById(R.id.logo)).setImageResource(R.drawable.logo_palermo);
        }

        this.activity = (MenuActivity) getActivity();
        emailField = (EditText) rootView.findViewById(R.id.login_email);
        // findViewById returns null for ids the inflated layout lacks, and onClick relies on that.
        nameField = (EditText) rootView.findViewById(R.id.login_name);
        passwordField = (EditText) rootView.findViewById(R.id.login_password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.login_password_2);

        rootView.findViewById(R.id.login_submit_button).setOnClickListener(this);

        if (!forgotPasswordMode) {
            final View scrollView = rootView.findViewById(R.id.page_scrollView);
            final View contentHolder = rootView.findViewById(R.id.page_content_holder);

            // Stretch the content to at least the height of the scroll view
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener stays registered and runs on every layout pass, but it raises
                    // the minimum height only when the content is shorter; with an 800 px scroll
                    // view and 600 px of content, the holder is set to at least 800 px.
                    int scrollHeight = scrollView.getMeasuredHeight();
                    if (contentHolder.getMeasuredHeight() < scrollHeight) {
                        contentHolder.setMinimumHeight(scrollHeight);
                        contentHolder.requestLayout();
                    }
                }
            });
        }

        return rootView;
    }
}
