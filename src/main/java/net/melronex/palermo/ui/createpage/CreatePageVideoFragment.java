/*
 * Lists every VIDEO-type content entry of the current user's Place as a tile and lets the user
 * attach, replace or remove a video on each one. Each tile's tag is its index in
 * document.contents. That index is the request code passed to MenuActivity, and it comes back in
 * onActivityResult to find the right Content and tile. A returned video is measured and rejected
 * if it is longer than the content's quantity in seconds. Otherwise FFmpeg transcodes it into an
 * app-private mp4 named after the content uid, with progress parsed from ffmpeg's "time=" output.
 * A PNG frame is then saved as the thumbnail and shown on the tile.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.ui.activity.MenuActivity;

public class CreatePageVideoFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    /**
     * Parent of all tiles. After a conversion, onActivityResult finds the matching tile in here by
     * its position tag.
     */
    private LinearLayout contentHolder;
    private MenuActivity activity;
    /**
     * The shared Place. The indices of its contents list link tiles, request codes and Content
     * entries.
     */
    private Place document;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not a fixed constant here. It is the content index that onClick passed
        // in.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                final Content content = document.contents.get(requestCode);
                content.videoUrl = ServerConnector.getInstance().getRealPath(activity, Uri.parse(data.getData().toString()));
                // get length
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(activity, Uri.parse("file://" + content.videoUrl));
                // The duration metadata is a string of milliseconds.
                final long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    retriever.release();
                } catch (IOException e) {
                }
                Log.d(CreatePageVideoFragment.class.getName(), "Video length is " + duration + "ms");
                // quantity is read as the maximum length in seconds. Example: quantity 30 allows
                // 30000 ms; a clip of 30500 ms is rejected and one of exactly 30000 ms is
                // accepted.
                if (duration > content.quantity * 1000) {
                    // Clearing both fields leaves the content with no video. The tile's drawable
                    // is not changed here.
                    content.videoUrl = null;
                    content.videoImageUrl = null;
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.menu_createPage_video_videoTooLong)
                            .setNeutralButton(R.string.label_ok, null)
                            .show();
                } else {
                    // Progress starts at 0 and is advanced from ffmpeg's output lines in
                    // onProgress(String).
                    activity.showLoadingProgress(true, R.string.menu_createPage_video_converting, 0f);
                    final int position = requestCode;
                    // convert video
                    final FFmpeg ffmpeg = FFmpeg.getInstance(activity);
                    try {
                        // Conversion starts only from loadBinary's onSuccess. If loading the
                        // binary fails, both video fields are cleared.
                        ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onFailure() {
                                content.videoUrl = null;
                                content.videoImageUrl = null;
                            }

                            @Override
                            public void onSuccess() {
                                // execute conversion
                                final FFmpeg ffmpeg = FFmpeg.getInstance(activity);
                                try {
                                    // Output goes to the app's files directory as "<uid>.mp4". The
                                    // "-y" flag lets a second conversion for the same content
                                    // overwrite it.
                                    final File outputFile = activity.getFileStreamPath(String.format("%s.mp4", content.uid));
                                    // The arguments convert the source path to H.264 baseline
                                    // profile, level 3.0 video with AAC audio. "-strict -2" lets
                                    // ffmpeg use its AAC encoder where that encoder is marked
                                    // experimental.
                                    String cmd[] = new String[] {"-y", "-i", content.videoUrl, "-vcodec", "h264", "-profile:v", "baseline", "-level", "3.0", "-acodec", "aac", "-strict", "-2", outputFile.getAbsolutePath()};
                                    ffmpeg.execute(cmd, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onFinish() {
                                            // onFinish follows both success and failure, so the
                                            // loading indicator is hidden on either outcome.
                                            activity.showLoading(false, 0);
                                        }

                                        @Override
                                        public void onSuccess(String message) {
                                            // generate video thumbnail
                                            activity.showLoading(false, 0);
                                            try {
                                                // videoUrl switches to the converted file only here.
                                                // Until then it holds the source path that ffmpeg
                                                // read as its -i input.
                                                content.videoUrl = outputFile.getAbsolutePath();
                                                // A bare file name comes first because
                                                // openFileOutput rejects names with path separators.
                                                // It is turned into an absolute path once the file
                                                // is written.
                                                content.videoImageUrl = String.format("%s.png", content.uid);
                                                // The thumbnail frame comes from the converted file,
                                                // not the source.
                                                Bitmap frame = ServerConnector.getInstance().loadVideoFrame(activity, Uri.parse("file://" + content.videoUrl));
                                                FileOutputStream fos = activity.openFileOutput(content.videoImageUrl, Context.MODE_PRIVATE);
                                                try {
                                                    // PNG is lossless, so the quality value of 100 has
                                                    // no effect on the output.
                                                    frame.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                } finally {
                                                    // The stream is closed in finally, even if compress
                                                    // throws.
                                                    fos.close();
                                                }
                                                content.videoImageUrl = activity.getFileStreamPath(content.videoImageUrl).getAbsolutePath();

                                                ((LoadingImageView) contentHolder.findViewWithTag(position)).setImageBitmap(frame);
                                            } catch (IOException e) {
                                                Log.e(CreatePageVideoFragment.class.getName(), "Unable to generate thumbnail: " + e.toString(), e);
                                                // The video stays, without a thumbnail
                                                content.videoImageUrl = null;
                                            }
                                        }

                                        @Override
                                        public void onProgress(String output) {
                                            Log.d(CreatePageVideoFragment.class.getName(), output);
                                            // Example: for a line containing "time=00:01:05.50
                                            // bitrate=", the text up to the next space splits into
                                            // "00", "01" and "05.50".
                                            int timeIndex = output.indexOf("time=");
                                            if (timeIndex != -1) {
                                                int spaceIndex = output.indexOf(" ", timeIndex);
                                                String[] split = output.substring(timeIndex + 5, spaceIndex).split(":");
                                                long time = 0;
                                                for (int i = 0; i < split.length; i++) {
                                                    try {
                                                        // Parts are weighted by position: the first as
                                                        // hours, the second as minutes, the rest as seconds.
                                                        // Example: 0 * 3600000 + 1 * 60000 + 5.5 * 1000 =
                                                        // 65500 ms.
                                                        time += Float.parseFloat(split[i]) * 1000.0f * (i == 0 ? 3600 : (i == 1 ? 60 : 1));
                                                    } catch (NumberFormatException e) {
                                                        // A part that cannot be parsed, such as "N/A", stops
                                                        // the sum and keeps whatever total was reached
                                                        // before it.
                                                        break;
                                                    }
                                                }
                                                Log.d(CreatePageVideoFragment.class.getName(), "Time in ms: " + time + "/" + duration);
                                                // Casting to float avoids integer division. Example:
                                                // 65500 of a 131000 ms duration reports 0.5.
                                                activity.showLoadingProgress(true, R.string.menu_createPage_video_converting, time / (float) duration);
                                            }
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            // On failure the content goes back to having no video,
                                            // and ffmpeg's message is shown as it is.
                                            content.videoUrl = null;
                                            content.videoImageUrl = null;
                                            activity.showLoading(false, 0);
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(message)
                                                    .setNeutralButton(R.string.label_ok, null)
                                                    .show();
                                        }
                                    });
                                } catch (FFmpegCommandAlreadyRunningException e) {
                                }
                            }
                        });
                    } catch (FFmpegNotSupportedException e) {
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        final View videoImageView = view;
        // The tag is the Integer position set in onCreateView and is unboxed here.
        final int position = (Integer) view.getTag();
        final Content content = document.contents.get(position);
        // Flag 0 marks a video removed from the server. Once it is set, this tile only shows a
        // notice and cannot take a new video.
        if (content.deletedFlags.get(0)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deletedVideo)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else if (content.videoUrl == null || content.videoUrl.isEmpty()) {
            // No video yet: the user can pick one or record one. The result returns with this
            // tile's position as the request code.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_takeOrPickVideo)
                    .setNeutralButton(R.string.dialog_pickVideo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // pick from gallery
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("video/*");
                            activity.startActivityForResultWithListener(intent, position, CreatePageVideoFragment.this);
                        }
                    })
                    .setPositiveButton(R.string.dialog_takeVideo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // take new using camera
                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            activity.startActivityForResultWithListener(intent, position, CreatePageVideoFragment.this);
                        }
                    })
                    .show();
        } else if (content.videoUrl.startsWith("http")) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deleteVideo)
                    .setPositiveButton(R.string.dialog_removeVideo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.dialog_deleteVideoConfirm)
                                    .setPositiveButton(R.string.dialog_removeVideo, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Setting the flag sends every later click on this
                                            // tile to the deleted notice. The tile shows the
                                            // deleted drawable and hides its play icon.
                                            content.deletedFlags.set(0, true);
                                            content.videoUrl = null;
                                            content.videoImageUrl = null;
                                            ((LoadingImageView) videoImageView).setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.no_video_deleted));
                                            ((ViewGroup) videoImageView.getParent()).findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                                        }
                                    })
                                    .setNegativeButton(R.string.label_cancel, null)
                                    .show();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        } else {
            // A local video that is not yet uploaded can be removed, re-picked or re-recorded.
            // Removing it does not set the deleted flag.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_takeOrPickVideo)
                    .setNegativeButton(R.string.dialog_removeVideo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both fields are cleared and the play overlay is hidden. A null
                            // videoUrl routes the tile to "pick or capture" on the next click.
                            content.videoUrl = null;
                            content.videoImageUrl = null;
                            ((LoadingImageView) videoImageView).setImageDrawable(new ColorDrawable(0));
                            ((ViewGroup) videoImageView.getParent()).findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                        }
                    })
                    .setNeutralButton(R.string.dialog_pickVideo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // pick from gallery
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("video/*");
                            activity.startActivityForResultWithListener(intent, position, CreatePageVideoFragment.this);
                        }
                    })
                    .setPositiveButton(R.string.dialog_takeVideo, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // take new using camera
                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            activity.startActivityForResultWithListener(intent, position, CreatePageVideoFragment.this);
                        }
                    })
                    .show();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu_create_page_video_gallery, container, false);
        MenuActivity activity = (MenuActivity) getActivity();
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.page_scrollView);
        this.activity = (MenuActivity) getActivity();
        document = ServerConnector.getInstance().currentUser;

        // Submit only navigates back through onBackClick, because all edits are already written
        // into the shared document.
        view.findViewById(R.id.page_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CreatePageVideoFragment.this.activity.onBackClick(null);
            }
        });

        // load contents
        final float density = this.activity.getResources().getDisplayMetrics().density;
        contentHolder = (LinearLayout) view.findViewById(R.id.page_content_holder);
        DateFormat formatter = DateFormat.getDateInstance();
        // position is the index in the full contents list, not the count of videos. Example:
        // contents [TEXT, VIDEO, VIDEO] give tags 1 and 2.
        for (int i = 0; i < document.contents.size(); i++) {
            final int position = i;
            Content content = document.contents.get(i);
            if (content.type == Content.ContentType.VIDEO) {
                View gridItemView = inflater.inflate(R.layout.view_create_page_video_gallery_block, contentHolder, false);
                TextView blockTextView = (TextView) gridItemView.findViewById(R.id.menu_createPage_video_block_text);
                final LoadingImageView videoImageView = (LoadingImageView) gridItemView.findViewById(R.id.menu_createPage_video_block_image);
                final FrameLayout.LayoutParams videoImageLayout = (FrameLayout.LayoutParams) videoImageView.getLayoutParams();
                // The block text is filled with the content's quantity and its validThrough
                // formatted in the default locale.
                blockTextView.setText(getString(R.string.menu_createPage_video_block_text, content.quantity, formatter.format(content.validThrough)));
                videoImageView.setOnClickListener(this);
                videoImageView.setTag(position);
                // A tile has three states: deleted on the server, missing a video or thumbnail, or
                // showing a thumbnail with the play icon.
                if (content.deletedFlags.get(0)) {
                    videoImageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.no_video_deleted));
                    gridItemView.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                } else if (content.videoUrl == null || content.videoImageUrl == null || content.videoImageUrl.isEmpty()) {
                    videoImageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.no_video));
                    gridItemView.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                } else {
                    gridItemView.findViewById(R.id.create_page_video_play).setVisibility(View.VISIBLE);
                    if (content.videoImageUrl.startsWith("http")) {
                        videoImageView.loadImage(content.videoImageUrl, content.lastModified);
                    } else {
                        videoImageView.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(activity, Uri.parse("file://" + content.videoImageUrl), container.getMeasuredWidth()));
                    }
                }

                videoImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        for (int i = 0; i < contentHolder.getChildCount(); i++) {
                            // Height is min(half the fragment view height, width / 16 * 9), using
                            // integer division. Example: width 1080 gives 67 * 9 = 603; a view
                            // height of 1800 gives 900; so the height is 603.
                            int videoImageHeight = (int) Math.min(view.getHeight() * 0.5d, videoImageView.getMeasuredWidth() / 16 * 9);
                            // Asking for a new layout only when the height differs stops the
                            // repeating global-layout callback from looping.
                            if (videoImageView.getMeasuredHeight() != videoImageHeight) {
                                videoImageLayout.height = videoImageHeight;
                                videoImageView.requestLayout();
                            }
                        }
                    }
                });

                // Each tile fills the holder's width and wraps its own height.
                contentHolder.addView(gridItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        return view;
    }
}
