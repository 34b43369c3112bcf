package net.melronex.appcore.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * Shows large drawable resources without blocking the screen: a small thumbnail at once, the full
 * picture, decoded on a worker thread at about the screen's size, when it is ready. Decoded
 * pictures are kept for the next load.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final LruCache<Integer, Bitmap> cache = new LruCache<>(2);
    // the resource each view waits for; a later load of the same view wins
    private final WeakHashMap<ImageView, Integer> pending = new WeakHashMap<>();

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public void load(Context context, final int resourceId, int thumbnailResourceId, final ImageView imageView) {
        Bitmap cached = cache.get(resourceId);
        if (cached != null) {
            pending.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }

        imageView.setImageResource(thumbnailResourceId);
        pending.put(imageView, resourceId);

        final Resources resources = context.getApplicationContext().getResources();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(resources, resourceId);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) return;
                        cache.put(resourceId, bitmap);
                        Integer awaited = pending.get(imageView);
                        if (awaited != null && awaited == resourceId) {
                            pending.remove(imageView);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    // halves the picture while it stays at least as large as the screen
    private static Bitmap decode(Resources resources, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);

        DisplayMetrics metrics = resources.getDisplayMetrics();
        int screenWidth = Math.max(1, metrics.widthPixels);
        int screenHeight = Math.max(1, metrics.heightPixels);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= screenWidth &&
                options.outHeight / (options.inSampleSize * 2) >= screenHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }
}
