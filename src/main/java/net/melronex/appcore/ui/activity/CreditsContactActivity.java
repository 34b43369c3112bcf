/*
 * Collects a contact request from a form, checks it, and posts it with app and device details to a
 * backend gateway. onCreate inflates the form and onResume loads its background picture.
 * onSubmitClick validates the fields, shows a progress dialog and sends a POST through the shared
 * ApiClient. When the callback arrives it either shows the returned error or moves on to a
 * confirmation screen. Back navigation simply closes the screen.
 */
package net.melronex.appcore.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;

import net.melronex.appcore.R;
import net.melronex.appcore.image.ImageLoader;
import net.melronex.appcore.api.ApiClient;

import org.json.JSONObject;

public class CreditsContactActivity extends Activity {

    /**
     * Takes a View so it can serve as a click handler; finishing removes this screen and shows the
     * one beneath it.
     */
    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_contact);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background is requested on every resume, with a full drawable and a thumbnail
        // drawable handed to the image loader together.
        ImageLoader.getInstance().load(
            this,
            R.drawable.credits_background,
            R.drawable.credits_background_thumbnail,
            (ImageView) findViewById(R.id.background)
        );
    }

    public void onSubmitClick(View view) {
        // hide virtual keyboard
        View focusedView = this.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so this step
        // is skipped.
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        final String name = ((EditText) findViewById(R.id.credits_form_name)).getText().toString();
        final String phone = ((EditText) findViewById(R.id.credits_form_phone)).getText().toString();
        final String email = ((EditText) findViewById(R.id.credits_form_email)).getText().toString();
        final String subject = ((EditText) findViewById(R.id.credits_form_subject)).getText().toString();
        final String message = ((EditText) findViewById(R.id.credits_form_message)).getText().toString();

        // The checks run in order (subject, then message, then email), and only the first one that
        // fails shows a dialog. Name and phone are never required, and an empty email passes, but
        // a filled one must match the platform email pattern.
        if (subject.isEmpty()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.credits_form_enterSubject)
                .setNeutralButton(R.string.label_ok, null)
                .show();

        } else if (message.isEmpty()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.credits_form_enterMessage)
                .setNeutralButton(R.string.label_ok, null)
                .show();

        } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.credits_form_enterValidEmail)
                .setNeutralButton(R.string.label_ok, null)
                .show();

        } else {
            // get app version
            String versionText = null;
            // If the package lookup fails, versionText stays null and is still put under
            // "app_version".
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // For example, versionName "1.4" and versionCode 12 give "1.4 (12)".
                versionText = pInfo.versionName + " (" + pInfo.versionCode + ")";
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            // submit request
            HashMap<String, String> params = new HashMap<>();
            params.put("app", getString(R.string.app_name));
            params.put("app_version", versionText);
            params.put("cmd", "credits_request");
            params.put("subject", subject);
            params.put("message", message);
            params.put("device", android.os.Build.DEVICE);
            params.put("model", android.os.Build.MODEL);
            params.put("manufacturer", android.os.Build.MANUFACTURER);
            params.put("version", android.os.Build.VERSION.RELEASE);
            // Optional fields are sent only when filled, so the server sees missing keys rather
            // than empty strings.
            if (name.length() > 0) params.put("name", name);
            if (email.length() > 0) params.put("email", email);
            if (phone.length() > 0) params.put("phone", phone);

            // The progress dialog is dismissed only inside the response callback, so the form
            // stays covered until the request answers.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.credits_form_submitting));

            ApiClient.getInstance().request(
                this,
                ApiClient.HttpMethod.POST,
                "gateway.php",
                params,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final String errorMessage, JSONObject jsonObj) {
                        // Dialogs and activity changes must happen on the main thread, so the
                        // result is posted there whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // A non-null error message is shown to the user as is and the form
                                // stays open. Null means the request went through.
                                if (errorMessage != null) {
                                    new AlertDialog.Builder(CreditsContactActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(errorMessage)
                                        .setNeutralButton(R.string.label_ok, null)
                                        .show();
                                } else {
                                    Intent intent = new Intent(CreditsContactActivity.this, CreditsContactConfirmationActivity.class);
                                    startActivity(intent);
                                    // Finishing after starting the confirmation removes the form
                                    // from the back stack, so going back from the confirmation
                                    // does not return to the filled form.
                                    finish();
                                }
                            }
                        });
                    }
                }
            );
        }
    }

}
