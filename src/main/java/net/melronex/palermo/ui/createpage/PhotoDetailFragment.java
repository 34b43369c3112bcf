/*
 * Edits the photo slots of every PHOTO content of ServerConnector's currentUser. onCreateView
 * inflates one tile per entry of each content's photoUrls and tags the tile's image with
 * {contentIndex, slotIndex}. A tap reads that tag back and, depending on deletedFlags and the URL,
 * opens one of four dialogs. Take and pick record the target view and slot in fields before
 * starting the activity, and onActivityResult writes the returned Uri into that slot. photoUrls
 * and deletedFlags are read at the same index, so deletedFlags needs at least as many entries as
 * photoUrls.
 */
package net.melronex.palermo.ui.createpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

/**
 * One tile per photo slot of the PHOTO contents of the current user's place. A tile's tag holds
 * its content index and its slot index; the tile that started a pick or capture is kept until the
 * result arrives.
 */
public class PhotoDetailFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    private MenuActivity activity;
    private Place document;
    /**
     * The tile image chosen by the last take-or-pick press, which receives the result bitmap.
     */
    private LoadingImageView selectedView;
    /**
     * The pair {content index, slot index} of that press. It is null until take or pick is
     * pressed, and onActivityResult does nothing while it is null.
     */
    private int[] selectedSlot;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both intents use request code 1, so any OK result with a data Uri goes to the last
        // chosen slot.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && selectedSlot != null) {
            Uri imageUri = data.getData();
            // The local Uri replaces the slot's URL. Because it does not start with "http", the
            // next tap on this tile offers remove or replace rather than the server-delete dialog.
            document.contents.get(selectedSlot[0]).photoUrls.set(selectedSlot[1], imageUri.toString());
            selectedView.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(activity, imageUri, selectedView.getMeasuredWidth()));
        }
    }

    /**
     * Adds pick (neutral) and take (positive) buttons to a builder the caller has started and
     * later shows. In the last branch of onClick the builder already holds a negative remove
     * button, so all three buttons appear.
     */
    private void takeOrPick(AlertDialog.Builder builder, final LoadingImageView view, final int[] slot) {
        builder.setNeutralButton(R.string.dialog_pickPhoto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pick from gallery
                selectedView = view;
                // Both values are stored before the activity starts, because the result comes back
                // later through onActivityResult, which has no view or slot of its own.
                selectedSlot = slot;
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResultWithListener(intent, 1, PhotoDetailFragment.this);
            }
        }).setPositiveButton(R.string.dialog_takePhoto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // take new using camera
                selectedView = view;
                selectedSlot = slot;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                activity.startActivityForResultWithListener(intent, 1, PhotoDetailFragment.this);
            }
        });
    }

    /**
     * Tile states, in the order they are tested: deleted (informs only), empty (take or pick),
     * stored on the server (remove behind a confirmation), picked here (remove or replace).
     */
    @Override
    public void onClick(View view) {
        final LoadingImageView imageView = (LoadingImageView) view;
        // The tag is the int pair set in onCreateView: index 0 selects the content and index 1 the
        // slot.
        final int[] slot = (int[]) view.getTag();
        final Content content = document.contents.get(slot[0]);
        final int index = slot[1];
        String url = content.photoUrls.get(index);

        // Deleted is tested first, so a deleted slot only shows a message even when its URL is
        // still set.
        if (content.deletedFlags.get(index)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deletedPhoto)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else if (url == null || url.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_takeOrPickPhoto);
            takeOrPick(builder, imageView, slot);
            builder.show();
        } else if (url.startsWith("http")) {
            // A URL starting with "http" counts as stored on the server. Removing it takes two
            // confirmations and only sets deletedFlags, leaving the URL in place.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deletePhoto)
                    .setPositiveButton(R.string.dialog_removePhoto, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.dialog_deletePhotoConfirm)
                                    .setPositiveButton(R.string.dialog_removePhoto, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The slot keeps its URL. With the flag set, later
                                            // taps and a rebuilt view both show the deleted state.
                                            content.deletedFlags.set(index, true);
                                            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image_deleted));
                                        }
                                    })
                                    .setNegativeButton(R.string.label_cancel, null)
                                    .show();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        } else {
            // Any other non-empty URL is a local Uri picked here. Remove sets it back to null,
            // which makes the tile empty again, while take or pick replace it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_takeOrPickPhoto)
                    .setNegativeButton(R.string.dialog_removePhoto, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting null instead of removing the entry keeps the list size, so
                            // every other tile's slot index stays valid.
                            content.photoUrls.set(index, null);
                            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
                        }
                    });
            takeOrPick(builder, imageView, slot);
            builder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_create_page_photo_gallery, container, false);
        activity = (MenuActivity) getActivity();
        document = ServerConnector.getInstance().currentUser;

        LinearLayout contentHolder = (LinearLayout) view.findViewById(R.id.page_content_holder);
        DateFormat formatter = DateFormat.getDateInstance();
        // The loop runs over all contents, so the tag's content index addresses document.contents
        // directly.
        for (int contentIndex = 0; contentIndex < document.contents.size(); contentIndex++) {
            Content content = document.contents.get(contentIndex);
            if (content.type != Content.ContentType.PHOTO) {
                continue;
            }
            for (int slotIndex = 0; slotIndex < content.photoUrls.size(); slotIndex++) {
                // The label shows slotIndex + 1 so the first slot reads as 1, then
                // content.quantity and validThrough in the default date style. validThrough is
                // formatted directly, so it must be non-null.
                View tile = inflater.inflate(R.layout.view_create_page_photo_gallery_block, contentHolder, false);
                ((TextView) tile.findViewById(R.id.menu_createPage_photo_block_text)).setText(
                        getString(R.string.menu_createPage_photo_block_text, slotIndex + 1, content.quantity, formatter.format(content.validThrough)));

                LoadingImageView imageView = (LoadingImageView) tile.findViewById(R.id.menu_createPage_photo_block_image);
                imageView.setTag(new int[] {contentIndex, slotIndex});
                imageView.setOnClickListener(this);

                String url = content.photoUrls.get(slotIndex);
                // Tests run in the same order as in onClick, so a tile's picture matches the
                // dialog its tap opens.
                if (content.deletedFlags.get(slotIndex)) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image_deleted));
                } else if (url == null || url.isEmpty()) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
                } else if (url.startsWith("http")) {
                    imageView.loadImage(url, content.lastModified);
                } else {
                    imageView.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(activity, Uri.parse(url), container.getMeasuredWidth()));
                }

                contentHolder.addView(tile);
            }
        }

        return view;
    }
}
