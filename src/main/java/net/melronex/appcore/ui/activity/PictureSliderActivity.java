/*
 * Shows a swipeable full-screen gallery of pictures taken either from URLs or from drawable
 * resource IDs passed in the starting Intent. onCreate reads the extras into fields and sets up a
 * ViewPager whose inner SliderAdapter builds a page per picture. It also builds a row of dots, and
 * onPageSelected then highlights the dot for the current page. A tap on any page flips
 * chromeHidden and reuses onWindowFocusChanged to hide or show the status bar and action bar.
 * Closing uses a slide-out exit animation.
 */
package net.melronex.appcore.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;

import net.melronex.appcore.R;
import net.melronex.appcore.ui.view.LoadingImageView;

@SuppressWarnings({"unused"})
public class PictureSliderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    // Chosen through the "style" extra; only DARK changes the look, and anything else keeps the
    // light defaults.
    public enum SlideTheme {LIGHT, DARK}

    private ViewPager   viewPager;
    private Date        lastModified;
    // Per-page timestamps; when present they take precedence over the single lastModified for the
    // page at the same index.
    private ArrayList<Date> lastModifiedList;
    // urls and resourceIds are the two picture sources; onCreate fills only one of them, and urls
    // wins whenever the "urls" extra exists.
    private String[]    urls;
    private int         startIndex;
    private LinearLayout pageControl;
    private ArrayList<Integer> resourceIds;
    private boolean     chromeHidden = false;
    // A tap flips chromeHidden and reuses onWindowFocusChanged to apply it.
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            chromeHidden = !chromeHidden;
            onWindowFocusChanged(chromeHidden);
        }
    };

    public class SliderAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Context context;

        public SliderAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The page count follows the same precedence as instantiateItem: URLs first, then
            // resource IDs, and zero when neither was given.
            if (urls != null) return urls.length;
            else if (resourceIds != null) return resourceIds.size();
            else return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough here.
            return view == o;
        }

        @SuppressWarnings({"ConstantConditions"})
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.fragment_picture, container, false);
            if (view != null) {
                // The listener is set on the page, on the loading view and on its inner image
                // view, so a tap anywhere on the page toggles the chrome.
                view.setOnClickListener(toggleListener);

                LoadingImageView loadingView = (LoadingImageView) view.findViewById(R.id.picture_slider_picture);
                if (loadingView != null) {
                    loadingView.setOnClickListener(toggleListener);
                    loadingView.getImageView().setOnClickListener(toggleListener);

                    if (urls != null) {
                        // The timestamp passed with each URL is the entry at the same index of
                        // lastModifiedList when that list exists. Otherwise it is the single
                        // lastModified, which may be null.
                        loadingView.loadImage(urls[position], lastModifiedList != null ? lastModifiedList.get(position) : lastModified);
                    } else {
                        loadingView.setResourceDrawable(resourceIds.get(position));
                    }
                }

                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ViewGroup) {
                LoadingImageView loadingView = (LoadingImageView) ((ViewGroup) object).findViewById(R.id.picture_slider_picture);
                if (loadingView != null) {
                    // Clearing the drawable before removal lets the image of a page that scrolled
                    // away be released.
                    loadingView.setImageDrawable(null);
                }
            }
            container.removeView((View) object);
        }
    }

    @Override
    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // Dot i stands for page i because onCreate adds the dots in page order; the current dot is
        // fully opaque and the others are drawn at 60%.
        for (int i=0; i<pageControl.getChildCount(); i++) {
            pageControl.getChildAt(i).setAlpha(i==index ? 1 : 0.6f);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        finish();
        // Calling overridePendingTransition after finish sets the exit animation: none for the
        // screen underneath and a slide-out for this one.
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    public void onCloseClick(View view) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();

        // Defaults to the first page when no "index" extra is given.
        startIndex = intent.getIntExtra("index", 0);

        // When "urls" is present the "resources" extra is never read, so a caller passing both
        // gets the URL pictures.
        if (intent.hasExtra("urls")) {
            lastModified = intent.hasExtra("last_modified") ? (Date) intent.getSerializableExtra("last_modified") : null;
            lastModifiedList = intent.hasExtra("last_modified_array") ? (ArrayList<Date>) intent.getSerializableExtra("last_modified_array") : null;
            urls = intent.hasExtra("urls") ? intent.getStringArrayExtra("urls") : null;
        } else {
            resourceIds = intent.hasExtra("resources") ? intent.getIntegerArrayListExtra("resources") : null;
        }

        setContentView(R.layout.activity_picture_slider);

        super.onCreate(savedInstanceState);

        // adapter
        SliderAdapter adapter = new SliderAdapter(this);

        // view pager
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startIndex);
        viewPager.addOnPageChangeListener(this);

        // page control
        pageControl = (LinearLayout) findViewById(R.id.page_control);
        float density = getResources().getDisplayMetrics().density;
        int page_control_item = R.drawable.page_control_item;

        // Enum constants keep their identity through serialization, so the == comparison against
        // DARK works for the deserialized extra.
        if (intent.hasExtra("style") && intent.getSerializableExtra("style") == SlideTheme.DARK) {
            // Dark style: opaque black behind the pictures, a nearly opaque black dot bar, dark
            // dot drawables and a white close icon.
            viewPager.setBackgroundColor(0xFF000000);
            pageControl.setBackgroundColor(0xEE000000);
            page_control_item = R.drawable.page_control_item_dark;
            ((ImageButton) findViewById(R.id.close_button)).setImageDrawable(
                ActivityCompat.getDrawable(this, R.drawable.icon_close_white)
            );
        }

        int count = (urls != null ? urls.length : resourceIds.size());
        // Walking backwards while inserting each dot at index 0 leaves the dots in ascending page
        // order, and only dot 0 gets no left margin. With density 2, each dot is 16 px square and
        // 14 px from its neighbour, with 20 px above and below.
        for (int i=count-1; i>=0; --i) {
            View view = new View(this);
            view.setBackgroundResource(page_control_item);

            view.setAlpha(i==startIndex ? 1 : 0.6f);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (8f * density),
                (int) (8f * density)
            );
            params.bottomMargin = (int)(10f * density);
            params.leftMargin = (int)(i == 0 ? 0f : 7f * density);
            params.topMargin = params.bottomMargin;
            view.setLayoutParams(params);

            pageControl.addView(view, 0);
        }

        // hide page control for a single page or too many pages
        int pages = 0;
        if (urls != null) {
            pages = urls.length;
        } else {
            pages = resourceIds.size();
        }
        // The dot bar is detached for a single page or for more than twelve. The pageControl field
        // still refers to it, so onPageSelected keeps updating the removed dots.
        if (pages <= 1 || pages > 12) {
            ((ViewGroup) pageControl.getParent()).removeView(pageControl);
        }
    }

    // hides action bar, status bar and navigation while chromeHidden is set
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus always forces the hidden state, so the chrome hides again whenever the
        // window regains focus. A toggle passes chromeHidden in, so it reaches the show branch
        // only when chromeHidden has just become false.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            chromeHidden = true;
        }
        if (chromeHidden) {
            int newUiOptions = 0;
            // Before Jelly Bean the window fullscreen flag hides the status bar. From Jelly Bean
            // on the system UI flags do this, and the layout flags lay the content out as if the
            // bars were absent.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            ;
            }

            // keep the bars hidden after an edge swipe reveals them
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

            // hide action bar
            ActionBar actionBar = getActionBar();
            if (actionBar != null) actionBar.hide();
        } else {
            int apiVersion = android.os.Build.VERSION.SDK_INT;
            if (apiVersion < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Showing clears every system UI flag set by the hide branch; below Jelly Bean the
            // window fullscreen flag is also dropped above.
            getWindow().getDecorView().setSystemUiVisibility(
                apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0 : View.SYSTEM_UI_FLAG_VISIBLE
            );

            ActionBar actionBar = getActionBar();
            if (actionBar != null) actionBar.show();
        }
    }



}
