/*
 * Moves the shared contact form's back button down by the system status bar height, so the button
 * sits below the bar.
 */
package net.melronex.palermo.ui.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

import net.melronex.palermo.R;

public class CreditsContactActivity extends net.melronex.appcore.ui.activity.CreditsContactActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The identifier is 0 when the platform has no status_bar_height dimen, and the layout's
        // margin is then kept; the cast needs a FrameLayout parent.
        int res = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (res > 0) {
            final Button back = (Button) findViewById(R.id.credits_form_back);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) back.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(res);
            back.requestLayout();
        }
    }
}
