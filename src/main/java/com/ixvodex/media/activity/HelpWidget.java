/*
 * Shows a four-page image walkthrough with a step caption that follows the selected page, plus a
 * full-screen demo overlay. onCreate binds the views, installs ImagePagerAdapter on the ViewPager,
 * links the page indicator to it, and wires the arrow buttons, the three item views and the
 * overlay. Page changes, whether by swipe or by the arrow handlers, reach onPageSelected, which
 * swaps the caption text. Any of the three items shows the overlay. Tapping the overlay or
 * pressing Back hides it, and Back closes it before it closes the screen itself.
 */
package com.ixvodex.media.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import com.rd.PageIndicatorView;

import base.BaseActivity;

public class HelpWidget extends BaseActivity {
    private ImageView prevButton;
    private ImageView nextButton;
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private TextViewExt stepText;
    /**
     * Overlay that the item taps make visible; its own click and the Back press set it to GONE.
     */
    private RelativeLayout demoLayout;
    private App app;

    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public View getActionBarView() {
        return findViewById(R.id.activity_widget_actionbar);
    }

    /**
     * All three item handlers do the same thing: they open the one demo overlay, whichever item
     * was tapped.
     */
    private void onItem0Click(View v) {
        demoLayout.setVisibility(View.VISIBLE);
    }

    private void onItem1Click(View v) {
        demoLayout.setVisibility(View.VISIBLE);
    }

    private void onItem2Click(View v) {
        demoLayout.setVisibility(View.VISIBLE);
    }

    private void onDemoHideClick(View v) {
        demoLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // demoLayout is only assigned part way through onCreate, so the null check covers Back
        // before then. While the overlay is open, a Back press closes it instead of leaving the
        // screen.
        if (demoLayout != null && demoLayout.getVisibility() == View.VISIBLE) {
            demoLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = application;
        setContentView(R.layout.activity_help_widget);
        prevButton = findViewById(R.id.activity_widget_ivPrev);
        nextButton = findViewById(R.id.activity_widget_ivNext);
        stepText = findViewById(R.id.activity_help_widget_tvStep);
        // The first caption is set here because the page listener is added later and only reports
        // changes. The "xxxxxx" token in each step string is replaced by the app name.
        stepText.setText(getString(R.string.widget_name_demo_step1).replace("xxxxxx", getString(R.string.app_name)));
        // Swallows clicks on the demo content so they do not reach the overlay
        findViewById(R.id.activity_help_widget_demo_cl).setOnClickListener(v -> {
        });
        findViewById(R.id.activity_widget_actionbar_ivBack).setOnClickListener(this::onBackClick);
        demoLayout = findViewById(R.id.activity_help_widget_demo);
        findViewById(R.id.activity_help_widget_item0).setOnClickListener(this::onItem0Click);
        findViewById(R.id.activity_help_widget_item1).setOnClickListener(this::onItem1Click);
        findViewById(R.id.activity_help_widget_item2).setOnClickListener(this::onItem2Click);
        demoLayout.setOnClickListener(this::onDemoHideClick);
        viewPager = findViewById(R.id.activity_help_widget_vp);
        pageIndicator = findViewById(R.id.activity_help_widget_indicator);
        viewPager.setAdapter(new ImagePagerAdapter(context));
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 3 map to step strings 1 to 4, and any other position leaves the
                // caption unchanged. A new page therefore needs a case here as well as in
                // instantiateItem and a larger getCount.
                switch (position) {
                    case 0:
                        stepText.setText(getString(R.string.widget_name_demo_step1).replace("xxxxxx", getString(R.string.app_name)));
                        break;
                    case 1:
                        stepText.setText(getString(R.string.widget_name_demo_step2).replace("xxxxxx", getString(R.string.app_name)));
                        break;
                    case 2:
                        stepText.setText(getString(R.string.widget_name_demo_step3).replace("xxxxxx", getString(R.string.app_name)));
                        break;
                    case 3:
                        stepText.setText(getString(R.string.widget_name_demo_step4).replace("xxxxxx", getString(R.string.app_name)));
                        break;
                }
            }

            // Scroll progress is not used; only the settled selection updates the caption.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        prevButton.setOnClickListener(this::onPrevClick);
        nextButton.setOnClickListener(this::onNextClick);
    }

    /**
     * Does nothing on the first page. Otherwise setCurrentItem moves back one page, and the
     * selection change then reaches onPageSelected, which updates the caption.
     */
    private void onPrevClick(View v) {
        int page = viewPager.getCurrentItem();
        if (page > 0) {
            viewPager.setCurrentItem(page - 1);
        }
    }

    private void onNextClick(View v) {
        int page = viewPager.getCurrentItem();
        // The bound 3 is the last index for a getCount of 4. For example, from page 2 a tap moves
        // to 3, and further taps do nothing, so this bound and getCount must change together.
        if (page < 3) {
            viewPager.setCurrentItem(page + 1);
        }
    }

    /**
     * Builds each page as a bare ImageView added directly to the container, so the key object
     * returned to ViewPager is the page view itself.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private Context pagerContext;

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is just the index as text, for example "2" for position 2.
            return "" + position;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(pagerContext);
            // A position outside 0 to 3 would get an ImageView with no image; getCount keeps
            // ViewPager from asking for one.
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.help_widget_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.help_widget_2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.help_widget_3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.help_widget_4);
                    break;
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the ImageView that instantiateItem added, which ViewPager hands back as the
            // object.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity comparison is enough because instantiateItem returns the page view itself
            // as its key.
            return view == object;
        }

        public ImagePagerAdapter(Context context) {
            this.pagerContext = context;
        }
    }

}
