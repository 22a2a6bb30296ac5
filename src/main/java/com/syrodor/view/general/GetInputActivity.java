/*
 * Hosts a GetInputFragment that asks the user for one text value and returns it as the activity
 * result. initialize reads the layout, title and initial value from the intent. On first creation
 * only, onCreate builds the fragment with those values and pushes it; after recreation,
 * restoreInstance finds it again by its tag. When the fragment reports the input, the activity
 * finishes with RESULT_OK and puts the text under DATA_USER_INPUT; going back finishes it as
 * canceled.
 */
package com.syrodor.view.general;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;

/**
 * Show an interface for getting input from the user on a view which could be provided through intent.
 */
public class GetInputActivity extends SinglePaneMultiFragmentActivity {
    public static final String DATA_USER_INPUT = "UserInput";
    public static final String ARG_LAYOUT_RES = GetInputFragment.ARG_LAYOUT_RES;
    public static final String ARG_TITLE = GetInputFragment.ARG_TITLE;
    public static final String ARG_INITIAL_VALUE = GetInputFragment.ARG_INITIAL_VALUE;

    // Result interactions.
    public final int GET_INPUT_FRAGMENT_ID = 1;
    private static final String TAG_GET_INPUT_FRAGMENT = "GetInputFragment";

    // Input fragment
    @Nullable
    private GetInputFragment inputFrag;

    // Argument given from intent
    private int layoutRes;
    private String title;
    private String initialValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // layoutRes, title and initialValue must already be filled in by readIntent here; if
            // it has not run, they are still 0 and null.
            inputFrag = GetInputFragment.newInstance(GET_INPUT_FRAGMENT_ID);

            // The fragment's argument bundle already holds its interaction id. It is extended with
            // the intent values and also passed to setData, which reads the layout, title and
            // initial value from it.
            Bundle args = inputFrag.getArguments();
            args.putInt(ARG_LAYOUT_RES, layoutRes);
            args.putString(ARG_TITLE, title);
            args.putString(ARG_INITIAL_VALUE, initialValue);
            inputFrag.setData(args);

            pushFragment(inputFrag, TAG_GET_INPUT_FRAGMENT);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        // A missing layout extra gives -1, and a missing title or initial value becomes an empty
        // string, so the fragment never receives null for those two from here.
        layoutRes = intent.getIntExtra(ARG_LAYOUT_RES, -1);
        title = intent.getStringExtra(ARG_TITLE);
        initialValue = intent.getStringExtra(ARG_INITIAL_VALUE);

        if (title == null) {
            title = "";
        }

        if (initialValue == null) {
            initialValue = "";
        }
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation onCreate adds no fragment, so the one restored by the fragment manager is
        // looked up by its tag.
        inputFrag = (GetInputFragment) fm.findFragmentByTag(TAG_GET_INPUT_FRAGMENT);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        showFragment();
    }

    @Override
    protected void initialize() {
        super.initialize();
        readIntent();
    }

    @Override
    protected void showFragment() {
        super.showFragment();

        SyrodorFragment fragment = getCurrentFragment();
        if (fragment != null) {
            setTitle(fragment.getTitle());
        }
    }

    @Override
    public void onInteraction(int interactionId, @NonNull SyrodorFragment.InteractionData interactionData) {
        // Only interactions carrying the input fragment's id end the activity; any other id is
        // ignored.
        if (interactionId == GET_INPUT_FRAGMENT_ID) {
            Intent intent = new Intent();
            intent.putExtra(DATA_USER_INPUT, interactionData.extra.getString(GetInputFragment.DATA_INPUT));

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void goBack() {
        if (getCurrentFragment() == inputFrag) {
            inputFrag = null;
        }

        setResult(getSpecificResult(RESULT_CANCELED));
        finish();
    }

    @Nullable
    @Override
    protected String getSharingText() {
        return null;
    }

    @Nullable
    @Override
    protected String getSharingTitle() {
        return null;
    }
}
