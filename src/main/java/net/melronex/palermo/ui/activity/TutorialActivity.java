/*
 * Runs a five-page tutorial in a swipeable pager, with one fragment per page layout, a row of five
 * page indicators and one navigation button. The pager adapter turns each page index into a
 * fragment whose arguments carry the layout to inflate. Selecting a page dims every indicator but
 * the current one and, on the last page, swaps the forward icon for a close icon; the same button
 * then finishes the activity instead of advancing.
 */
package net.melronex.palermo.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import net.melronex.palermo.R;

public class TutorialActivity extends BaseActivity {

    private ImageButton navigationButton;
    private ViewPager pager;
    /**
     * Indicator view ids in page order; the array length also marks the last page (length - 1 =
     * 4), so it must stay in step with getCount.
     */
    private int[] pageIndicatorIds = new int[] {
            R.id.page_control_1,
            R.id.page_control_2,
            R.id.page_control_3,
            R.id.page_control_4,
            R.id.page_control_5
    };

    /**
     * Static so the framework can recreate it on its own from the saved arguments.
     */
    public static class TutorialFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Falls back to the first tutorial layout when no "layout" key was stored.
            int layout = args.getInt("layout", R.layout.fragment_tutorial_1);
            return inflater.inflate(layout, container, false);
        }

    }

    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Five pages, matching the five cases in getItem and the five indicators.
            return 5;
        }

        @Override
        public Fragment getItem(int index) {
            // Each index from 0 to 4 picks the layout numbered one higher, e.g. index 2 gives
            // fragment_tutorial_3.
            int layout = 0;

            switch (index) {
                case 0:
                    layout = R.layout.fragment_tutorial_1;
                    break;

                case 1:
                    layout = R.layout.fragment_tutorial_2;
                    break;

                case 2:
                    layout = R.layout.fragment_tutorial_3;
                    break;

                case 3:
                    layout = R.layout.fragment_tutorial_4;
                    break;

                case 4:
                    layout = R.layout.fragment_tutorial_5;
                    break;
            }

            TutorialFragment fragment = new TutorialFragment();
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            fragment.setArguments(args);

            return fragment;
        }

    }

    public void onNavigationClick(View view) {
        // On the last page (index 4) the button closes the tutorial; on any other page it scrolls
        // smoothly one page forward.
        if (pager.getCurrentItem() == pageIndicatorIds.length - 1) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        View tutorialHolder = findViewById(R.id.tutorial_holder);
        ((FrameLayout.LayoutParams) tutorialHolder.getLayoutParams()).topMargin = getContentMargin();
        // The top margin was changed on the existing layout params, so a new layout pass is needed
        // for it to take effect.
        tutorialHolder.requestLayout();

        navigationButton = (ImageButton) findViewById(R.id.tutorial_navigation);

        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pageIndicatorIds.length; i++) {
                    // Current page fully opaque, the others at 30%.
                    findViewById(pageIndicatorIds[i]).setAlpha(i == position ? 1.0f : 0.3f);
                }

                navigationButton.setImageResource(position == pageIndicatorIds.length - 1 ? R.drawable.icon_close_white : R.drawable.icon_forward);
            }

        });

        // Sets the starting highlight directly, so the first indicator is lit before any
        // page-selection event arrives.
        for (int i = 0; i < pageIndicatorIds.length; i++) {
            findViewById(pageIndicatorIds[i]).setAlpha(i == 0 ? 1.0f : 0.3f);
        }

        pager.setCurrentItem(0);
    }

}
