package net.melronex.palermo.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens. It gives the offsets that keep a screen's content clear of the
 * status bar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The height of the status bar from the platform's status_bar_height dimension, or 0 when the
     * platform has no such resource.
     */
    public int getStatusBarHeight() {
        int res = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return res > 0 ? getResources().getDimensionPixelSize(res) : 0;
    }

    /**
     * The margin above and below a content holder: the status bar height plus 10 dp. At density 2
     * with a 48 px status bar this is 68 px.
     */
    public int getContentMargin() {
        return getStatusBarHeight() + (int) (10 * getResources().getDisplayMetrics().density);
    }

    /**
     * The offset of a full-width holder from the top of the screen: the status bar height.
     */
    public int getTopOffset() {
        return getStatusBarHeight();
    }
}
