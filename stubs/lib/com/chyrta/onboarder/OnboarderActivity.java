/*
 * Stand-in for OnboarderActivity of the chyrta onboarder library (com.chyrta.onboarder), which no
 * registry serves for this pre-AndroidX app. A pager of the pages given to
 * setOnboardPagesReady, with a "Skip" button (calls onSkipButtonPressed) and a "Next" button that
 * moves on and, on the last page, reads "Finish" and calls onFinishButtonPressed. Page changes
 * call onPageSelected. Views are built in code; the library has no resources here.
 */
package com.chyrta.onboarder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real library's activity, this stub shows no page-indicator dots and offers no setters
 * for the button titles or other display options; only the page list and the three callbacks are
 * carried over.
 */
public abstract class OnboarderActivity extends AppCompatActivity {

    private List<OnboarderPage> pages = new ArrayList<>();
    private LinearLayout root;
    private ViewPager pager;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
                OnboarderActivity.this.onPageSelected(position);
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button skipButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        skipButton.setText("Skip");
        skipButton.setTextColor(Color.WHITE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonPressed();
            }
        });
        buttons.addView(skipButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        nextButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        nextButton.setText("Next");
        nextButton.setTextColor(Color.WHITE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = pager.getCurrentItem();
                if (position < pages.size() - 1)
                    pager.setCurrentItem(position + 1, true);
                else
                    onFinishButtonPressed();
            }
        });
        buttons.addView(nextButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /** Shows the given pages, in list order, from the first. */
    public void setOnboardPagesReady(@NonNull List<OnboarderPage> pages) {
        this.pages = pages;
        pager.setAdapter(new PageAdapter());
        pager.setCurrentItem(0, false);
        showPosition(0);
    }

    /** Called when another page is shown. */
    public void onPageSelected(int position) {
    }

    public abstract void onSkipButtonPressed();

    public abstract void onFinishButtonPressed();

    // Button text and the background behind the buttons follow the page shown
    private void showPosition(int position) {
        // The background jumps to the new page's colour once the page is selected; the real
        // library instead blends the two pages' colours while the user is still swiping between
        // them.
        nextButton.setText(position >= pages.size() - 1 ? "Finish" : "Next");
        if (position < pages.size())
            root.setBackgroundColor(colorOf(pages.get(position)));
    }

    private int colorOf(OnboarderPage page) {
        return page.getBackgroundColor() == 0 ? Color.TRANSPARENT
                : ContextCompat.getColor(this, page.getBackgroundColor());
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            OnboarderPage page = pages.get(position);

            LinearLayout pageView = new LinearLayout(OnboarderActivity.this);
            pageView.setOrientation(LinearLayout.VERTICAL);
            pageView.setGravity(Gravity.CENTER);
            pageView.setPadding(dp(24), dp(24), dp(24), dp(24));
            pageView.setBackgroundColor(colorOf(page));

            ImageView image = new ImageView(OnboarderActivity.this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageResource(page.getImageResourceId());
            pageView.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));

            TextView title = new TextView(OnboarderActivity.this);
            title.setText(page.getTitleResourceId());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, dp(16), 0, dp(8));
            pageView.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView description = new TextView(OnboarderActivity.this);
            description.setText(page.getDescriptionResourceId());
            description.setTextColor(Color.WHITE);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            description.setGravity(Gravity.CENTER);
            pageView.addView(description, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
