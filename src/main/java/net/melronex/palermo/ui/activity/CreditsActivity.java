/*
 * Opens the app's own contact screen when the shared credits screen's contact action is clicked.
 */
package net.melronex.palermo.ui.activity;

import android.content.Intent;
import android.view.View;

public class CreditsActivity extends net.melronex.appcore.ui.activity.CreditsActivity {
    @Override
    public void onContactClick(View v) {
        startActivity(new Intent(this, CreditsContactActivity.class));
    }
}
