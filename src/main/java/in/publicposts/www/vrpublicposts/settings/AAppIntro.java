/*
 * Runs a swipeable onboarding sequence of seven page layouts, shown through a ViewPager whose
 * adapter inflates each layout only when it is needed. Selecting a page rebuilds the row of
 * indicator dots, and on the last page it relabels the next button to start and hides skip. The
 * next button moves forward one page at a time until it passes the last page; after that it, like
 * skip, opens AHome and finishes this activity. layoutIds is shared by the adapter, the dots and
 * the listener, so it is filled before showDots and setAdapter run.
 */
package in.publicposts.www.vrpublicposts.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.home.AHome;

public class AAppIntro extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private Button skipButton;
    private Button nextButton;

    /**
     * Layout resources in display order; the length sets the page count, the number of dots and
     * the index that counts as the last page.
     */
    private int[] layoutIds;

    // Rebuilds the page indicator dots and highlights the current page
    private void showDots(final int position) {

        final TextView dots[] = new TextView[layoutIds.length];

        // Both colour arrays are indexed by the current page, so each page gets its own pair of
        // colours, and each array needs at least one entry per page.
        final int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        final int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        // Clearing first keeps exactly one dot per page, however often this runs.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {

            dots[i] = new TextView(this);

            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Every dot starts in this page's inactive colour. For example, at position 2 all
            // seven dots take colorsInactive[2], and then dot 2 alone takes colorsActive[2].
            dots[i].setTextColor(colorsInactive[position]);

            dotsLayout.addView(dots[i]);

        }

        // The length guard stops an empty layout list from indexing dots[position].
        if (dots.length > 0)
            dots[position].setTextColor(colorsActive[position]);

    }

    /**
     * Only onPageSelected does any work; the other two callbacks are empty because the interface
     * requires them.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {

            showDots(position);

            // With seven layouts the last index is 6. Reaching it switches the button to the start
            // label and hides skip, and moving back to any earlier page restores both.
            if (position == layoutIds.length - 1) {
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

        }
    };

    /**
     * One past the current page, so on the last page this equals layoutIds.length, which the next
     * button treats as leaving the intro.
     */
    private int getNextPosition() {
        return viewPager.getCurrentItem() + 1;
    }

    private void goToHome() {
        startActivity(new Intent(this, AHome.class));
        // Finishing removes the intro from the back stack, so pressing back in AHome does not
        // bring it back.
        finish();
    }

    /**
     * ViewPager builds pages by calling instantiateItem and tears them down through destroyItem.
     * The returned View also serves as the page key, which is why isViewFromObject compares by
     * identity.
     */
    class IntroPagerAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // With attachToRoot set to false the view gets the container's layout params but is
            // not added to it; the next line adds it, because the adapter must do that itself.
            final View view = layoutInflater.inflate(layoutIds[position], container, false);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {

            container.removeView((View) object);

        }
    }

    private void setTransparentStatusBar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final Window window = getWindow();

            // System bar backgrounds must be drawn by the window for setStatusBarColor to have any
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_FULLSCREEN lets the content draw underneath the status bar, and the
            // transparent bar colour then lets that content show through.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


        setContentView(R.layout.a_app_intro);

        viewPager = findViewById(R.id.a_app_intro_view_pager);
        dotsLayout = findViewById(R.id.a_app_into_layout_dots);
        skipButton = findViewById(R.id.a_app_intro_skip);
        nextButton = findViewById(R.id.a_app_intro_next);

        layoutIds = new int[]{
                R.layout.intro_1,
                R.layout.intro_2,
                R.layout.intro_3,
                R.layout.intro_4,
                R.layout.intro_5,
                R.layout.intro_6,
                R.layout.intro_7
        };

        // Draws the dots for the first page up front, because the page listener is only added
        // further down.
        showDots(0);

        setTransparentStatusBar();

        final IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter();

        viewPager.setAdapter(introPagerAdapter);

        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(v -> goToHome());

        nextButton.setOnClickListener(v -> {

            final int next = getNextPosition();

            // While next is below the page count, move forward one page; on the last page next
            // equals 7, and the button opens the home screen instead.
            if (next < layoutIds.length) {
                viewPager.setCurrentItem(next);
            } else {
                goToHome();
            }

        });

    }


}
