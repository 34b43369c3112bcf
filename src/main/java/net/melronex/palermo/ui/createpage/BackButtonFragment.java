/*
 * Validates the three password fields and sends the change through ServerConnector's singleton. On
 * success it clears the signed-in place's passwordChangeRequest flag and leaves the page.
 * onCreateView must run before onClick, because it caches the MenuActivity, reads the forced mode
 * from the arguments and wires the submit button to this listener. The server reply arrives in a
 * callback and is moved to the UI thread before any dialog or fragment change.
 */
package net.melronex.palermo.ui.createpage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.melronex.palermo.R;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

/**
 * Change-password page. With the "hide_back_button" argument (a password change the server asks
 * for after login) the back control and the current-password field are hidden; MenuActivity then
 * blocks back until the change succeeds.
 */
public class BackButtonFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView and used by onClick and the server callback, so onCreateView must have
     * run before the first click.
     */
    private MenuActivity activity;
    private EditText oldPasswordField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * True when the arguments carry hide_back_button as true. The current-password field is then
     * hidden, and onClick sends null as the old password instead of reading that field.
     */
    private boolean forced = false;

    @Override
    public void onClick(View view) {
        activity.clearFocus();

        // A forced change does not ask for the current password, so none is sent.
        String oldPassword = forced ? null : oldPasswordField.getText().toString();
        String password = passwordField.getText().toString();
        String password2 = confirmPasswordField.getText().toString();

        // In a normal change all three fields must be non-empty. In a forced change oldPassword is
        // null, so only the two new fields are checked. For example, a forced change with new
        // "abc" and an empty confirm field shows the enter-password message and sends nothing.
        if ((oldPassword != null && oldPassword.isEmpty()) || password.isEmpty() || password2.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_login_register_enterPassword)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
            return;
        } else if (password.compareTo(password2) != 0) {
            // Reached only when every needed field is filled. compareTo is 0 only for identical
            // strings, so "Abc" against "abc" is rejected here.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_login_register_passwordsNotEqual)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
            return;
        }

        // The overlay stays up until the callback hides it, whether the change succeeded or
        // failed.
        activity.showLoading(true, R.string.menu_login_changePassword_changing);

        // oldPassword is null for a forced change. The result is handed to the UI thread below
        // before any view is touched.
        ServerConnector.getInstance().changePassword(activity, oldPassword, password,
                new ServerConnector.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(final String error, final Boolean result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showLoading(false, 0);

                                // A non-null error, a missing result or a false result all count
                                // as failure, and the dialog shows the server's error text.
                                if (error != null || result == null || !result) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.app_name)
                                            .setMessage(error)
                                            .setNeutralButton(R.string.label_ok, null)
                                            .show();
                                } else {
                                    // The shared in-memory place is updated, so its
                                    // passwordChangeRequest flag reads false from now on. The null
                                    // check covers having no current user.
                                    Place place = ServerConnector.getInstance().currentUser;
                                    if (place != null) {
                                        place.passwordChangeRequest = false;
                                    }
                                    // popFragment also lifts the back block of a forced change.
                                    activity.popFragment();
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_change_password, container, false);
        activity = (MenuActivity) getActivity();

        Bundle args = getArguments();
        // Missing arguments mean a normal change, and getBoolean returns false when the key is
        // absent.
        forced = args != null && args.getBoolean("hide_back_button", false);

        oldPasswordField = (EditText) rootView.findViewById(R.id.change_password_old);
        passwordField = (EditText) rootView.findViewById(R.id.change_password_new);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.change_password_new_2);

        // Hiding the old-password field matches onClick, which skips reading it when forced.
        if (forced) {
            rootView.findViewById(R.id.back_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.change_password_old_label).setVisibility(View.GONE);
            oldPasswordField.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.change_password_submit).setOnClickListener(this);

        return rootView;
    }
}
