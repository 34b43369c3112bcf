/*
 * A VideoView with no behavior of its own; the two-argument constructor lets layouts inflate it.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView that videos play in.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
