/*
 * Presents either a login form or an account page, choosing the layout by whether ServerConnector
 * holds a current user when the view is created. The login button sends the typed e-mail and
 * password to ServerConnector.login. On success the fragment is refreshed, and if the user must
 * change its password a BackButtonFragment is pushed without a back button. The account page wires
 * up change password, logout and account deletion; deletion is confirmed by a dialog and ends in a
 * confirmation screen that closes the menu. The activity field is set in onCreateView and every
 * handler depends on it.
 */
package net.melronex.palermo.ui.createpage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.melronex.palermo.R;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.ConfirmationActivity;
import net.melronex.palermo.ui.activity.MenuActivity;

public class LoginFragment extends Fragment implements View.OnClickListener {

	private MenuActivity activity;                  // backreference to the menu activity
	private EditText emailField, passwordField;     // text fields used for logging in

	/**
	 * This is registered only in the logged-out layout, so emailField and passwordField are always
	 * set when it runs.
	 */
	@Override public void onClick(View v) {
		activity.clearFocus();
		activity.showLoading(true, R.string.menu_login_loggingIn);
		ServerConnector.getInstance().login(activity, emailField.getText().toString(), passwordField.getText().toString(), new ServerConnector.ResultCallback<Boolean>() {
			@Override public void onResult(final String error, final Boolean result) {
				// The result is handled inside runOnUiThread because it hides the loading view and
				// may show dialogs, which must happen on the UI thread.
				activity.runOnUiThread(new Runnable() { @Override public void run() {
					activity.showLoading(false, 0);
					// An error, a missing result and a false result all count as failure, and the
					// dialog shows the error text as given.
					if (error != null || result == null || !result) {
						new AlertDialog.Builder(activity)
								.setTitle(R.string.app_name)
								.setMessage(error)
								.setNeutralButton(R.string.label_ok, null).show();
					} else {
						// Passing this fragment to refreshFragment lets the menu rebuild it, and
						// onCreateView chooses its layout from currentUser.
						activity.refreshFragment(LoginFragment.this);

						// if the password still has to be changed, show the change password screen
						Place place = ServerConnector.getInstance().currentUser;
						if (place != null && place.passwordChangeRequest) {
							BackButtonFragment fragment = new BackButtonFragment();
							Bundle bundle = new Bundle();
							// The change-password button on the account page pushes the same
							// fragment with no arguments, so only this route sets the flag.
							bundle.putBoolean("hide_back_button", true);
							fragment.setArguments(bundle);
							activity.showFragment(fragment);
						}
					}
				}});
			}
		});
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Place place = ServerConnector.getInstance().currentUser;
		View view = inflater.inflate(place == null ? R.layout.fragment_menu_login : R.layout.fragment_menu_logged_in, container, false);
		// The cast is unchecked, so the hosting activity must be a MenuActivity.
		activity = (MenuActivity) getActivity();
		if (place != null) {
			// place has been set so we'll assume it's active
			TextView loggedInAs = (TextView) view.findViewById(R.id.logged_in_text);
			loggedInAs.setText(getString(R.string.menu_login_logged_in_text, place.name, place.email));
			((ImageView) view.findViewById(R.id.login_logo)).setImageResource(R.drawable.logo_palermo);

			// keep a reference to self!
			Fragment self = this;

			view.findViewById(R.id.logged_in_change_password_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
				activity.showFragment(new BackButtonFragment());
			}});

			// The refresh goes through the captured self reference, because inside this listener
			// "this" is the listener and not the fragment.
			view.findViewById(R.id.logged_in_logout_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {

				// log out
				ServerConnector.getInstance().logout(activity);

				// show the login screen again
				activity.refreshFragment(self);

			}});

			view.findViewById(R.id.logged_in_delete_account_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.app_name)
						.setMessage(R.string.dialog_deleteAccountConfirm)
						.setPositiveButton(R.string.dialog_deleteAccount, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {

							// show the loading message
							activity.showLoading(true, R.string.dialog_deletingAccount);

							// delete the account
							ServerConnector server = ServerConnector.getInstance();
							server.deleteAccount(activity, new ServerConnector.ResultCallback<Boolean>() { @Override public void onResult(final String error, final Boolean success) {
								activity.runOnUiThread(new Runnable() { @Override public void run() {
									activity.showLoading(false, 0);
									// Success is judged by the error alone; the Boolean result is
									// not read.
									if (error == null) {
										// flag a data change
										ServerConnector.getInstance().dataChanged = true;

										// successfully deleted account
										ServerConnector.getInstance().logout(activity);

										// show a confirmation and close the menu afterwards
										Intent intent = new Intent(activity, ConfirmationActivity.class);
										intent.putExtra("text", R.string.menu_login_logged_in_deleted_account);
										// Request code 0 is used, and whatever result the
										// confirmation screen returns, its listener closes the
										// whole menu.
										activity.startActivityForResultWithListener(intent, 0, new MenuActivity.ActivityResultListener() { @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
											activity.onCloseClick(null);
										}});
									} else {
										new AlertDialog.Builder(activity)
												.setTitle(R.string.app_name)
												.setMessage(error)
												.setNeutralButton(R.string.label_ok, null).show();
									}
								}});
							}});

						}})
						.setNegativeButton(R.string.label_cancel, null).show();
			}});

		} else {
			// no user was set thus show the login page
			emailField = (EditText) view.findViewById(R.id.login_email);
			passwordField = (EditText) view.findViewById(R.id.login_password);

			// see if an e-mail was saved
			String savedEmail = ServerConnector.getInstance().getSavedEmail(activity);
			// A null or empty saved e-mail leaves the field as the layout has it.
			if (savedEmail != null && savedEmail.length() > 0) {
				emailField.setText(savedEmail);
			}

			// This fragment's own onClick performs the login.
			view.findViewById(R.id.login_button).setOnClickListener(this);
		}
		return view;
	}

}
