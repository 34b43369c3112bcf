/*
 * Shows the credits screen, fills its background through ImageLoader each time the screen resumes,
 * and offers back and contact buttons.
 */
package net.melronex.appcore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.melronex.appcore.R;
import net.melronex.appcore.image.ImageLoader;

/**
 * The credits screen, with a way to the credits contact form.
 */
public class CreditsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: a picture still in the loader's cache shows at once, otherwise the
        // thumbnail shows until the full picture is decoded.
        ImageLoader.getInstance().load(
            this,
            R.drawable.credits_background,
            R.drawable.credits_background_thumbnail,
            (ImageView) findViewById(R.id.background)
        );
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Opens the contact form above this screen.
     */
    public void onContactClick(View view) {
        startActivity(new Intent(this, CreditsContactActivity.class));
    }
}
