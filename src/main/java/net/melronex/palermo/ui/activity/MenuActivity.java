/*
 * Hosts the main menu as a back stack of fragment pages in menu_fragment, with MenuFragment as the
 * root and other pages pushed by showFragment. Back navigation, from the on-screen button or the
 * system key, goes through backDisabled and, when a CreatePageFragment is on top, its canGoBack.
 * Opening the create page needs a logged-in user plus storage and camera permissions, and the
 * permission answer reruns the click. Fragments start activities through
 * startActivityForResultWithListener and get their results through one listener. They submit a
 * draft via submitPage, which shows upload progress and closes the menu on success.
 */
package net.melronex.palermo.ui.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.melronex.appcore.ui.view.MaxWidthLinearLayout;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Place;
import net.melronex.palermo.ui.createpage.AccountFragment;
import net.melronex.palermo.ui.createpage.BackButtonFragment;
import net.melronex.palermo.ui.createpage.CreatePageFragment;
import net.melronex.palermo.ui.createpage.InfoFragment;
import net.melronex.palermo.ui.createpage.LoginFragment;
import net.melronex.palermo.ui.createpage.MenuFragment;
import net.melronex.palermo.ui.createpage.PromoteFragment;
import net.melronex.palermo.ui.createpage.SupportFragment;
import net.melronex.palermo.ui.view.LoadingView;

public class MenuActivity extends BaseActivity {
    /**
     * The CreatePageFragment last shown or refreshed; it is consulted only while the top back
     * stack entry carries that class's name.
     */
    private BackHandler backHandler;
    /**
     * A single slot: each startActivityForResultWithListener call replaces the previous listener.
     * onActivityResult passes every result to whichever listener is set, including the share
     * chooser's code 13.
     */
    private ActivityResultListener activityResultListener;
    /** Where the camera writes the photo it takes, while a capture runs. */
    private Uri photoUri;
    private FragmentManager fragmentManager = getFragmentManager();
    /**
     * Set by a page shown with hide_back_button and during submitPage; popFragment,
     * popToRootFragment and the submit result clear it.
     */
    public boolean backDisabled = false;
    private MaxWidthLinearLayout menuContainer;
    /**
     * Commit id of the root transaction, used as the target of popToRootFragment.
     */
    private int rootBackStackId;

    /**
     * Pushes a page with slide animations and names its back stack entry after the page's class,
     * so the back checks can tell when a CreatePageFragment is on top. A BackButtonFragment whose
     * hide_back_button argument is true blocks back until popFragment or popToRootFragment runs.
     */
    public void showFragment(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (fragment instanceof BackButtonFragment && args != null && args.getBoolean("hide_back_button", false))
            // Disable back button if specified
            backDisabled = true;
        else if (fragment instanceof CreatePageFragment)
            // Otherwise check if this fragment implements the back press listener
            backHandler = (CreatePageFragment) fragment;

        // Applies any queued transaction first, so this replace stacks on the page it actually
        // follows.
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right)
                .replace(R.id.menu_fragment, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    /**
     * For any action other than a camera capture, photoUri is reset to null, so the result data of
     * that request reaches the listener unchanged.
     */
    public void startActivityForResultWithListener(Intent intent, int requestCode, ActivityResultListener listener) {
        activityResultListener = listener;
        // The camera writes the photo it takes into a new picture of the media store
        photoUri = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ?
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : null;
        if (photoUri != null)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uploads the draft and the ids of files to delete through ServerConnector, showing progress
     * from 0 with back blocked. Both callbacks post to the UI thread before they touch views.
     * Success, meaning a null message with true, opens the confirmation screen, pops to the root
     * page and finishes; any other answer shows the message in a dialog.
     */
    public void submitPage(Place draft, ArrayList<Integer> deletedFiles) {
        final LoadingView loading = (LoadingView) findViewById(R.id.loading);

        backDisabled = true;
        loading.showProgress(getString(R.string.message_submittingRequest), 0.f);
        ServerConnector.getInstance().updatePage(this, draft, deletedFiles, new ServerConnector.ResultCallback<Float>() {
            @Override
            public void onResult(final String message, final Float value) {
                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.showProgress(message, value);
                    }
                });
            }
        }, new ServerConnector.ResultCallback<Boolean>() {
            @Override
            public void onResult(final String message, final Boolean value) {
                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back is unblocked whatever the outcome.
                        backDisabled = false;
                        loading.hide();

                        if (message == null && value != null && value) {
                            Intent i = new Intent(MenuActivity.this, ConfirmationActivity.class);
                            i.putExtra("text", R.string.menu_createPage_confirmation);
                            startActivity(i);
                            popToRootFragment();
                            finish();
                        } else
                            new AlertDialog.Builder(MenuActivity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setNeutralButton(R.string.label_ok, null)
                                    .show();
                    }
                });
            }
        });
    }

    /**
     * message is a string resource id; with show false it is ignored and only the overlay is
     * hidden.
     */
    public void showLoading(final boolean show, final int message) {
        final LoadingView loading = (LoadingView) findViewById(R.id.loading);
        if (show)
            loading.show(message);
        else
            loading.hide();
    }

    /**
     * Same as showLoading, with value passed through as the progress; both message and value are
     * ignored when show is false.
     */
    public void showLoadingProgress(final boolean show, final int message, final float value) {
        final LoadingView loading = (LoadingView) findViewById(R.id.loading);
        if (show)
            loading.showProgress(getString(message), value);
        else
            loading.hide();
    }

    public void refreshFragment(Fragment fragment) {
        if (fragment instanceof CreatePageFragment)
            // Check if this fragment implements the back press listener
            backHandler = (CreatePageFragment) fragment;

        // Force redraw of the fragment. Two transactions, the first run at once: with target SDK
        // 26 or later the framework may reorder one transaction, and detach plus attach cancel out.
        fragmentManager.beginTransaction()
                .detach(fragment)
                .commit();
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction()
                .attach(fragment)
                .commit();
    }

    /**
     * Returns true only if all three permissions are granted. Otherwise it explains first, and OK
     * requests them with requestCode as the request code. It returns false at once, so the caller
     * must wait for onRequestPermissionsResult.
     */
    public boolean checkStoragePermissions(final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true;

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.menu_createPage_storage_permission)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request order matters: onRequestPermissionsResult reads only
                        // grantResults[0], the write-storage answer, and onCreateClick then checks
                        // all three again and asks again if any is still missing.
                        ActivityCompat.requestPermissions(MenuActivity.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.CAMERA},
                                requestCode);
                    }
                })
                .show();
        return false;
    }

    /**
     * Hides the keyboard of the focused view and moves focus to the page container, so no input
     * field keeps focus after a page change.
     */
    public void clearFocus() {
        View view = getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.menu_fragment).requestFocus();
    }

    public void popFragment() {
        backDisabled = false;
        fragmentManager.popBackStack();
    }

    public void popToRootFragment() {
        backDisabled = false;
        // With flags 0, every entry above the root is popped but the root itself stays.
        fragmentManager.popBackStack(rootBackStackId, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera may answer with no Uri, or with no intent at all: its photo is at photoUri
        if (photoUri != null && (data == null || data.getData() == null))
            data = new Intent().setData(photoUri);
        if (activityResultListener != null)
            activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On-screen back: pops one page unless back is blocked, or unless the top page is a
     * CreatePageFragment whose canGoBack returns false.
     */
    public void onBackClick(View v) {
        if (!backDisabled &&
                (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().compareTo(CreatePageFragment.class.getName()) != 0 ||
                    backHandler == null || backHandler.canGoBack())) {
            clearFocus();
            popFragment();
        }
    }

    /**
     * System back: with only the root page left, the activity closes even when backDisabled is
     * set. Otherwise the same gate as onBackClick applies, and the framework pops the top page.
     */
    @Override
    public void onBackPressed() {
        clearFocus();
        if (fragmentManager.getBackStackEntryCount() == 1)
            onCloseClick(null);
        else if (!backDisabled &&
                (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().compareTo(CreatePageFragment.class.getName()) != 0 ||
                    backHandler == null || backHandler.canGoBack()))
            super.onBackPressed();
    }

    public void onCloseClick(View v) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out_to_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        menuContainer = (MaxWidthLinearLayout) findViewById(R.id.menu_fragment);
        // The container's parent must be the ScrollView, or this cast fails.
        final ScrollView menuScroll = (ScrollView) menuContainer.getParent();

        // Calculate correct scroll view content height for centering
        menuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollHeight = menuScroll.getMeasuredHeight();
                if (menuContainer.getMeasuredHeight() != scrollHeight) {
                    if (menuContainer.getMaxHeight() != scrollHeight) {
                        menuContainer.setMaxHeight(scrollHeight);
                        menuContainer.setMinimumHeight(scrollHeight);
                    }
                    menuContainer.requestLayout();
                }
            }
        });

        // The commit id is kept for popToRootFragment. A recreated activity (after a rotation, say)
        // gets its pages back from the saved state, the root first.
        if (savedInstanceState == null)
            rootBackStackId = fragmentManager.beginTransaction()
                    .add(R.id.menu_fragment, new MenuFragment())
                    .addToBackStack(MenuFragment.class.getName())
                    .commit();
        else
            rootBackStackId = fragmentManager.getBackStackEntryAt(0).getId();
    }

    /**
     * Needs a logged-in user and then all three storage and camera permissions. When any is
     * missing, request code 1 brings the answer back to onRequestPermissionsResult, which calls
     * this method again.
     */
    public void onCreateClick(View v) {
        if (ServerConnector.getInstance().currentUser == null)
            // User not logged in
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_createPage_login)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        else if (checkStoragePermissions(1))
            showFragment(new CreatePageFragment());
    }

    /**
     * Credits, tutorial and terms open as separate activities that slide in over the menu.
     */
    public void onCreditsClick(View v) {
        startActivity(new Intent(this, CreditsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    public void onForgotPasswordClick(View v) {
        // The forgot_password argument is what sets this apart from onRegisterClick, which shows
        // AccountFragment without arguments.
        Fragment fragment = new AccountFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("forgot_password", true);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    public void onHowClick(View v) {
        startActivity(new Intent(this, TutorialActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    public void onInfoClick(View v) {
        showFragment(new InfoFragment());
    }

    public void onLoginClick(View v) {
        showFragment(new LoginFragment());
    }

    /**
     * The page container is hidden while the activity is paused and shown again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        menuContainer.setVisibility(View.INVISIBLE);
    }

    public void onPromoteClick(View v) {
        showFragment(new PromoteFragment());
    }

    public void onRegisterClick(View v) {
        showFragment(new AccountFragment());
    }

    /**
     * Codes 1 and 2 rerun the click that asked; any other code, or a denial of the first
     * permission, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onCreateClick(null);
        else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onTermsClick(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        menuContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shares a plain-text invite through the system chooser; request code 13 comes back through
     * onActivityResult.
     */
    public void onShareAppClick(View v) {
        final Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        String text = getString(R.string.share_app_text);
        i.putExtra(Intent.EXTRA_SUBJECT, text);
        i.putExtra(Intent.EXTRA_TEXT, text + "\n" + getString(R.string.share_app_textClick) +
                "\nhttp://www.cityguide.example/qr/town");
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(i, getString(R.string.share)), 13);
    }

    /**
     * Sends the same kind of share as onShareAppClick, but only after the user confirms the
     * explanation dialog.
     */
    public void onShareClick(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_share)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        String text = getString(R.string.share_app_text);
                        i.putExtra(Intent.EXTRA_SUBJECT, text);
                        i.putExtra(Intent.EXTRA_TEXT, text + "\n" + getString(R.string.share_app_textClick) +
                                "\nhttp://www.cityguide.example/qr/town/");
                        i.setType("text/plain");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(i, getString(R.string.share)), 13);
                    }
                })
                .show();
    }

    public void onSupportClick(View v) {
        showFragment(new SupportFragment());
    }

    /**
     * Also rerun when a permission request with code 2 is granted.
     */
    public void onTermsClick(View v) {
        startActivity(new Intent(this, TermsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    /**
     * Implemented by CreatePageFragment; while its page is on top, false from canGoBack blocks
     * both back paths unless only the root page is left.
     */
    public interface BackHandler {
        boolean canGoBack();
    }

    /**
     * Receives results for requests started with startActivityForResultWithListener; camera
     * results carry the photo Uri as their data.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
