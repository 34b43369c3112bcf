// Stand-in for com.mapbox.mapboxsdk.annotations.IconFactory of the Mapbox Android SDK (native
// renderer, cannot run here): wraps bitmaps as icons and draws the default marker (a red dot with
// a white rim, 24 dp).
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class IconFactory {
    private static IconFactory instance;

    private final float density;
    private Icon defaultMarker;

    private IconFactory(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null)
            instance = new IconFactory(context.getApplicationContext());
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    /** The icon of markers given none (or a null bitmap). */
    public synchronized Icon defaultMarker() {
        if (defaultMarker == null) {
            int size = Math.max(1, (int) (24 * density));
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
            defaultMarker = new Icon(bitmap);
        }
        return defaultMarker;
    }
}
