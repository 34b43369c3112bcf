package net.melronex.palermo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melronex.palermo.R;

/**
 * The overlay a screen shows while it waits: a busy sign or a progress bar, with a message. It is
 * hidden until shown, and while shown it covers its parent and takes the touches.
 */
public class LoadingView extends FrameLayout {

    /**
     * The horizontal bar runs from 0 to this value, so a fraction of 0.5 fills it half.
     */
    private static final int PROGRESS_MAX = 1000;

    private ProgressBar spinner;
    private ProgressBar progressBar;
    private TextView messageView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);
        spinner = (ProgressBar) findViewById(R.id.loading_spinner);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        progressBar.setMax(PROGRESS_MAX);
        messageView = (TextView) findViewById(R.id.loading_message);

        // Clickable, so the views below get no touches while the overlay is shown.
        setClickable(true);
        setVisibility(View.GONE);
    }

    /**
     * Shows the busy sign with the message of the given string resource.
     */
    public void show(int message) {
        spinner.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageView.setText(message);
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress bar at the given fraction, from 0 to 1, with the message.
     */
    public void showProgress(String message, float fraction) {
        spinner.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress((int) (Math.max(0.f, Math.min(1.f, fraction)) * PROGRESS_MAX));
        messageView.setText(message);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
