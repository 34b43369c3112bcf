/*
 * Caps the measured size of a LinearLayout: the width limit comes from the maxWidth XML attribute,
 * the height limit only from setMaxHeight, and onMeasure narrows both specs before the normal
 * measuring.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.melronex.appcore.R;

/**
 * A LinearLayout no wider than its maxWidth attribute and no taller than its maximum height
 * (0: no limit).
 */
public class MaxWidthLinearLayout extends LinearLayout {

    private int maxWidth;
    private int maxHeight;

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, 0);
        a.recycle();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Remeasures so the new cap applies.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, maxWidth), limit(heightMeasureSpec, maxHeight));
    }

    private static int limit(int measureSpec, int max) {
        // Zero or negative means no limit, so the spec passes unchanged.
        if (max <= 0) return measureSpec;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        // EXACTLY and AT_MOST keep their mode with the smaller size: EXACTLY 500 with max 300
        // becomes EXACTLY 300.
        return MeasureSpec.makeMeasureSpec(Math.min(size, max), mode);
    }
}
