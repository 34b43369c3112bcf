/*
 * Shows the main image of ServerConnector's currentUser and lets the user replace it from the
 * gallery or the camera. onCreateView picks one of three sources: a placeholder when imageUrl is
 * null or empty, a download when it starts with "http", and otherwise a local Uri decoded to fit.
 * A tap on the image or the button opens the choice dialog. Both choices start an activity through
 * MenuActivity with request code 1 and this fragment as listener, and onActivityResult stores the
 * returned Uri and pops the fragment.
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

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.palermo.R;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.ui.activity.MenuActivity;

/**
 * Main image of the page being edited: shows the current one and offers to take or pick a new
 * one. The chosen image's Uri goes into the page's imageUrl, then the page form is shown again.
 */
public class ImagePickerFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    private MenuActivity activity;
    private Place document;
    private LoadingImageView imageView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without a data Uri, changes nothing and leaves the page
        // open. A camera capture passes this test only if its result Intent carries a data Uri.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            // The value is stored as Uri text, not an http address, so on the next onCreateView
            // the "http" test fails and the local-Uri branch loads it.
            document.imageUrl = imageUri.toString();
            imageView.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(activity, imageUri, imageView.getMeasuredWidth()));
            activity.popFragment();
        }
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_takeOrPickPhoto)
                .setNegativeButton(R.string.dialog_pickPhoto, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pick from gallery
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Pick and take share request code 1, so onActivityResult cannot tell them
                        // apart and handles both the same way.
                        activity.startActivityForResultWithListener(intent, 1, ImagePickerFragment.this);
                    }
                })
                .setPositiveButton(R.string.dialog_takePhoto, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // take new using camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        activity.startActivityForResultWithListener(intent, 1, ImagePickerFragment.this);
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_image_picker, container, false);
        activity = (MenuActivity) getActivity();
        document = ServerConnector.getInstance().currentUser;

        imageView = (LoadingImageView) view.findViewById(R.id.image_picker_image);
        if (document.imageUrl == null || document.imageUrl.isEmpty()) {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
        } else if (document.imageUrl.startsWith("http")) {
            imageView.loadImage(document.imageUrl, document.lastModified);
        } else {
            // Here the decode width comes from the container, while onActivityResult uses the
            // image view's own measured width.
            imageView.setImageBitmap(ServerConnector.getInstance().loadScaledBitmap(activity, Uri.parse(document.imageUrl), container.getMeasuredWidth()));
        }

        // The image and the button share one click handler, so either opens the same dialog.
        imageView.setOnClickListener(this);
        view.findViewById(R.id.image_picker_button).setOnClickListener(this);

        return view;
    }
}
