// Stand-in for com.mapbox.mapboxsdk.annotations.Icon of the Mapbox Android SDK (native renderer,
// cannot run here): the bitmap a marker is drawn with.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
