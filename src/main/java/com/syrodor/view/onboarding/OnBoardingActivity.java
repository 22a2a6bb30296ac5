/*
 * Builds five onboarding pages, each from a title string, a description string, a drawable and a
 * background color, and passes them in order to the OnboarderActivity base class. The index of the
 * selected page is recorded as pages change. The finish button ends with RESULT_OK, back ends with
 * RESULT_CANCELED from any page, and the skip handler does nothing.
 */
package com.syrodor.view.onboarding;

import android.app.Activity;
import android.os.Bundle;

import com.syrodor.R;
import com.chyrta.onboarder.OnboarderActivity;
import com.chyrta.onboarder.OnboarderPage;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingActivity extends OnboarderActivity {

    int currentPagePosition;
    List<OnboarderPage> onboarderPages;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onboarderPages = new ArrayList<>();

        // Create a few pages
        OnboarderPage onboarderPage1 = new OnboarderPage(R.string.onboarding_title_1, R.string.onboarding_desc_1, R.drawable.onboarding_1);
        OnboarderPage onboarderPage2 = new OnboarderPage(R.string.onboarding_title_2, R.string.onboarding_desc_2, R.drawable.onboarding_2);
        OnboarderPage onboarderPage3 = new OnboarderPage(R.string.onboarding_title_3, R.string.onboarding_desc_3, R.drawable.onboarding_3);
        OnboarderPage onboarderPage4 = new OnboarderPage(R.string.onboarding_title_4, R.string.onboarding_desc_4, R.drawable.onboarding_4);
        OnboarderPage onboarderPage5 = new OnboarderPage(R.string.onboarding_title_5, R.string.onboarding_desc_5, R.drawable.onboarding_5);


        // These calls pass color resource ids, not resolved color values.
        onboarderPage1.setBackgroundColor(R.color.b_onboarding_1);
        onboarderPage2.setBackgroundColor(R.color.b_onboarding_2);
        onboarderPage3.setBackgroundColor(R.color.b_onboarding_3);
        onboarderPage4.setBackgroundColor(R.color.b_onboarding_4);
        onboarderPage5.setBackgroundColor(R.color.b_onboarding_5);

        // Add the pages to the list
        onboarderPages.add(onboarderPage1);
        onboarderPages.add(onboarderPage2);
        onboarderPages.add(onboarderPage3);
        onboarderPages.add(onboarderPage4);
        onboarderPages.add(onboarderPage5);

        // The list order, page 1 to page 5, is the order handed to the base class.
        setOnboardPagesReady(onboarderPages);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        currentPagePosition = position;
    }

    @Override
    public void onSkipButtonPressed() {

    }

    @Override
    public void onFinishButtonPressed() {
        // The result code lets the starting screen tell a completed walkthrough (RESULT_OK) from
        // one left with back (RESULT_CANCELED).
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so back always closes the whole walkthrough rather
        // than stepping to an earlier page.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
