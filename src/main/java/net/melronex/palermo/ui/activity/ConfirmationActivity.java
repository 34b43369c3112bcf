/*
 * Shows a confirmation screen whose message is the string resource id passed in the int extra
 * "text"; without that extra the layout's own text stays and no logo is set.
 */
package net.melronex.palermo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melronex.palermo.R;

public class ConfirmationActivity extends BaseActivity {
    public void onCloseClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_contact_confirmation);

        Intent intent = getIntent();
        // Only the registration confirmation borrows the typeface of the confirmation_trapani
        // view; other messages keep confirmation_text's own typeface.
        if (intent != null && intent.hasExtra("text")) {
            ((TextView) findViewById(R.id.confirmation_text)).setText(
                    intent.getIntExtra("text", R.string.user_contact_confirmation));
            if (intent.getIntExtra("text", R.string.user_contact_confirmation) ==
                    R.string.menu_login_registration_confirmation) {
                ((TextView) findViewById(R.id.confirmation_text)).setTypeface(
                        ((TextView) findViewById(R.id.confirmation_trapani)).getTypeface());
            }
            ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.logo_palermo);
        }
    }
}
