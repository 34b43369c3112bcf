/*
 * Confirms that the credits contact request was sent, with the same background as the credits
 * screen and a button that closes it.
 */
package net.melronex.appcore.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.melronex.appcore.R;
import net.melronex.appcore.image.ImageLoader;

/**
 * Tells that the credits contact request has been sent.
 */
public class CreditsContactConfirmationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_contact_confirmation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same resource ids as the credits screen, so the loader's cached bitmap from
        // there may show without decoding again.
        ImageLoader.getInstance().load(
            this,
            R.drawable.credits_background,
            R.drawable.credits_background_thumbnail,
            (ImageView) findViewById(R.id.background)
        );
    }

    public void onBackClick(View view) {
        finish();
    }
}
