package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import net.melronex.appcore.R;
import net.melronex.appcore.api.ApiClient;

/**
 * An image view that loads its picture from a URL through ApiClient's file cache and shows a
 * progress circle while the file downloads. In XML it takes android:src and android:scaleType
 * like an ImageView.
 */
public class LoadingImageView extends FrameLayout {

    // decoded pictures are kept within this many pixels per side
    private static final int MAX_SIZE = 2048;

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private ImageView imageView;
    private ProgressBar progressBar;
    // the bitmap decoded by the last load, freed by release()
    private Bitmap bitmap;
    // counts the pictures set; a load whose number is no longer current is dropped
    private int generation;

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingImageView);
        Drawable src = a.getDrawable(R.styleable.LoadingImageView_android_src);
        if (src != null) imageView.setImageDrawable(src);
        int scaleType = a.getInt(R.styleable.LoadingImageView_android_scaleType, -1);
        if (scaleType >= 0) imageView.setScaleType(ImageView.ScaleType.values()[scaleType]);
        a.recycle();
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Empties the view, then downloads url (or takes it from the cache when it is not older than
     * lastModified) and shows the decoded picture. The progress circle shows while it loads.
     */
    public void loadImage(final String url, Date lastModified) {
        final int load = ++generation;
        imageView.setImageDrawable(null);
        bitmap = null;
        if (url == null || url.isEmpty()) {
            progressBar.setVisibility(GONE);
            return;
        }
        final Context context = getContext();
        ApiClient.getInstance().downloadFileAsync(context, url, lastModified, new ApiClient.LoadCallback() {
            @Override
            public void onStart() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == generation) progressBar.setVisibility(VISIBLE);
                    }
                });
            }

            @Override
            public void onComplete(String errorMessage, String fileName) {
                final Bitmap decoded = fileName != null ? decodeFile(context, fileName) : null;
                if (decoded == null) {
                    Log.w(LoadingImageView.class.getName(), "Unable to load " + url + ": " + errorMessage);
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != generation) return;
                        progressBar.setVisibility(GONE);
                        if (decoded != null) {
                            imageView.setImageBitmap(decoded);
                            bitmap = decoded;
                        }
                    }
                });
            }
        });
    }

    public void setResourceDrawable(int resourceId) {
        stopLoading();
        imageView.setImageResource(resourceId);
    }

    public void setImageDrawable(Drawable drawable) {
        stopLoading();
        imageView.setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap bitmap) {
        stopLoading();
        imageView.setImageBitmap(bitmap);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    /**
     * Drops any load under way, empties the view and frees the bitmap it had loaded.
     */
    public void release() {
        Bitmap loaded = bitmap;
        stopLoading();
        imageView.setImageDrawable(null);
        if (loaded != null) {
            loaded.recycle();
        }
    }

    // a picture set directly replaces the one being loaded
    private void stopLoading() {
        ++generation;
        bitmap = null;
        progressBar.setVisibility(GONE);
    }

    private static Bitmap decodeFile(Context context, String fileName) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.openFileInput(fileName);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > MAX_SIZE || options.outHeight / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = context.openFileInput(fileName);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return decoded;
        } catch (IOException e) {
            Log.e(LoadingImageView.class.getName(), "Unable to read " + fileName + ": " + e.toString(), e);
            return null;
        }
    }
}
