/*
 * Keeps an ordered list of SyrodorFragments added to one container, showing only the last and
 * hiding every earlier one, plus a sharing fragment in a second container that slides up over it.
 * Pushing and popping run their transactions at once and then call showFragment, which rebuilds
 * visibility from the list and copies the top fragment's title and subtitle to the activity. The
 * list is written to the saved state by index and rebuilt in restoreInstance, so its order
 * survives recreation. A back press first closes an open sharing pane, then goes to the top
 * fragment, and only then calls goBack.
 */
package com.syrodor.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.syrodor.R;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.view.general.SharingFragment;

import java.util.ArrayList;

/**
 * Shows a stack of SyrodorFragments in one pane, where only the top one is visible and the rest
 * are hidden, plus a sharing pane that slides in from below.
 */
public abstract class SinglePaneMultiFragmentActivity extends SyrodorActivity {

    /**
     * Only the initial capacity; the list grows past it.
     */
    private static final int DEFAULT_SIZE = 5;
    /**
     * Saved keys are this prefix plus the index, e.g. Fragment0, Fragment1, Fragment2 for three
     * fragments, and restoreInstance reads them back in that order.
     */
    private static final String STATE_KEY_FRAGMENT = "Fragment";
    private static final String STATE_KEY_TOTAL_FRAGMENT = "TotalFragment";
    private static final String TAG_SHARING_FRAGMENT = "SharingFragment";
    private static final int SHARE_PANEL_ANIMATION_DURATION = 300;

    /**
     * Interaction id given to the sharing fragment, so its results can be told apart from those of
     * the stacked screens.
     */
    protected static final int SHARING_FRAGMENT_ID = 1;
    protected static final int DUMMY_FRAGMENT_ID = 2;


    private int paneId;
    /**
     * Stays -1 until setSharingPaneId runs, which initialize does with the layout's sharingPane.
     */
    private int sharingPaneId = -1;

    private ArrayList<SyrodorFragment> fragmentStack;
    private SharingFragment sharingFrag;
    /**
     * Flipped as each slide starts, while the pane only becomes GONE when a slide-out ends, so the
     * two can differ during an animation.
     */
    private boolean isSharingShown;

    @Nullable
    private FrameLayout vSharingPane;

    private TranslateAnimation animSlidIn;
    private TranslateAnimation animSlidOut;



    protected abstract @Nullable String getSharingTitle();


    protected abstract @Nullable  String getSharingText();



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If vSharingPane is still null at this point, this returns without adding a sharing
        // fragment.
        createSharingFragment();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        int size = fragmentStack.size();
        outState.putInt(STATE_KEY_TOTAL_FRAGMENT, size);
        for (int i = 0; i < size; i++) {
            // putFragment stores a reference that the fragment manager can resolve after
            // recreation, so each fragment in the list must already be added to the manager, as
            // pushFragment does.
            fm.putFragment(outState, STATE_KEY_FRAGMENT + i, fragmentStack.get(i));
        }
    }

    @Override
    protected void createInstance() {
        super.createInstance();
        // A fresh start gets an empty stack; after recreation restoreInstance builds it instead.
        fragmentStack = new ArrayList<>(DEFAULT_SIZE);
    }

    @Override
    protected void restoreInstance(@NonNull Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // getInt gives 0 when the key is missing, which leaves an empty stack.
        int size = savedInstanceState.getInt(STATE_KEY_TOTAL_FRAGMENT);

        fragmentStack = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // The fragment manager re-creates the fragments itself; this only collects them back
            // into the list by index.
            fragmentStack.add((SyrodorFragment) fm.getFragment(savedInstanceState, STATE_KEY_FRAGMENT + i));

        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPaneId(R.id.singlePane);
        setSharingPaneId(R.id.sharingPane);
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_single_pane_multi_fragment);
    }

    @Override
    protected void setupViewDone() {
        super.setupViewDone();
        // Looked up again here, after setupView has set the content view, and before the
        // animations that show and hide it are built.
        vSharingPane = (FrameLayout) this.findViewById(sharingPaneId);
        // Y moves from +1.0 of the pane's own height to 0, so the pane starts one full height
        // below its place and slides up into view.
        animSlidIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0, Animation.RELATIVE_TO_SELF,  0,
                Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0);
        animSlidIn.setDuration(SHARE_PANEL_ANIMATION_DURATION);
        animSlidIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The pane is made visible as the slide starts, so the slide-in is drawn even if
                // the pane was GONE.
                if (vSharingPane != null) {
                    vSharingPane.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The reverse of the slide-in: Y moves from 0 to one pane height down, and the pane is set
        // GONE at the end so it stops taking space and touches.
        animSlidOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0, Animation.RELATIVE_TO_SELF,  0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, +1);
        animSlidOut.setDuration(SHARE_PANEL_ANIMATION_DURATION);
        animSlidOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (vSharingPane != null) {
                    vSharingPane.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Needs vSharingPane to be found first, else it returns. After recreation the fragment manager
     * has restored the sharing fragment, which is reused; otherwise a new one is added
     * synchronously. Then the pane starts hidden.
     */
    private void createSharingFragment() {
        if (vSharingPane == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        if (sharingFrag == null) {
            sharingFrag = (SharingFragment) fm.findFragmentByTag(TAG_SHARING_FRAGMENT);
        }

        if (sharingFrag == null) {
            sharingFrag = SharingFragment.newInstance(SHARING_FRAGMENT_ID);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(sharingPaneId, sharingFrag, TAG_SHARING_FRAGMENT);
            ft.commit();
            fm.executePendingTransactions();
        }

        vSharingPane.setVisibility(View.GONE);
        isSharingShown = false;
    }

    protected void setPaneId(int paneId) {
        this.paneId = paneId;
    }

    protected void setSharingPaneId(int sharingPaneId) {
        this.sharingPaneId = sharingPaneId;
        // Finds the view only if the content view already holds that id; setupViewDone looks it up
        // again after the layout is set.
        vSharingPane = (FrameLayout) this.findViewById(sharingPaneId);
    }

    protected void pushFragment(SyrodorFragment fragment) {
        pushFragment(fragment, "");
    }

    protected void pushFragment(SyrodorFragment fragment, String tag) {
        if (paneId == -1) {
            throw new RuntimeException("No pane id has eben set yet! Call setPaneId(R.id.paneId) before pushFragment");
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // showFragment gets the same animation pair, so hiding the old top and showing the new one
        // animate alike.
        ft.setCustomAnimations(
            R.anim.slide_left_in, R.anim.slide_left_out
        );
        ft.add(paneId, fragment, tag);
        ft.commit();
        // executePendingTransactions makes the add complete before showFragment hides the
        // fragments beneath it.
        fm.executePendingTransactions();

        fragmentStack.add(fragment);
        showFragment(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    protected void popFragment() {
        // An empty stack makes this a no-op; the last fragment can still be popped, which leaves
        // showFragment nothing to show.
        if (fragmentStack == null || fragmentStack.size() <= 0) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The top of the stack is the last entry in the list.
        SyrodorFragment fragment = fragmentStack.get(fragmentStack.size() - 1);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(
                R.anim.slide_right_in, R.anim.slide_right_out
        );
        ft.remove(fragment);
        ft.commit();
        fm.executePendingTransactions();

        fragmentStack.remove(fragment);
        showFragment(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    protected void showFragment() {
        showFragment(0, 0);
    }

    /**
     * Rebuilds visibility from the list in one transaction, hiding every entry but the last and
     * showing the last. Animations are set only when both ids are non-zero, and showFragment()
     * passes 0, 0 for an instant switch. E.g. with three fragments, indices 0 and 1 are hidden, 2
     * is shown, and its title and subtitle become the activity's.
     */
    protected void showFragment(int enterAnim, int exitAnim) {
        int size = fragmentStack.size();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (enterAnim != 0 && exitAnim != 0) {
            ft.setCustomAnimations(enterAnim, exitAnim);
        }

        for (int i = 0; i < size - 1; i++) {
            ft.hide(fragmentStack.get(i));
        }

        if (size > 0) {
            SyrodorFragment toShow = fragmentStack.get(size - 1);
            ft.show(toShow);
            setTitle(toShow.getTitle());
            setSubtitle(toShow.getSubtitle());
            // Runs while the transaction is still pending; prepareForInputIfAny returns false if
            // the fragment has no view yet.
            if (toShow.isAutoFocusOnField()) {
                toShow.prepareForInputIfAny();
            }
        }
        ft.commit();
        fm.executePendingTransactions();
    }

    @Nullable
    protected SyrodorFragment getCurrentFragment() {
        // Null when the stack is empty or was never created.
        return (fragmentStack != null && fragmentStack.size() > 0)
                ? fragmentStack.get(fragmentStack.size() - 1)
                : null;
    }

    protected void toggleSharing() {
        if (vSharingPane == null) {
            return;
        }
        // Made visible before the slide-in starts; the animation listener also does this on start.
        if ( ! isSharingShown) {
            vSharingPane.setVisibility(View.VISIBLE);
        }
        // The flag is read before it is flipped: shown means slide out, hidden means slide in.
        vSharingPane.startAnimation(isSharingShown ? animSlidOut : animSlidIn);
        isSharingShown = ! isSharingShown;
    }

    protected void handleFragmentReportedFailure(@NonNull SyrodorFragment.InteractionData data) {
        // These two error codes cause a re-read of the remote configuration before the error is
        // shown; any other code is only toasted.
        if (data.code == ErrorResponse.ERROR_NULL_RESPONSE
                || data.code == ErrorResponse.ERROR_NETWORK_PROBLEM) {
            com.syrodor.System.getInstance().readRemoteConfig();
        }

        toastError(data.message);
    }

    protected void setSharingPanelData(String sharingTitle, String sharingText) {
        // Needs sharingFrag, which createSharingFragment creates or finds. The values are written
        // into the sharing fragment's own argument bundle and handed back through setData, so they
        // stay with its arguments.
        Bundle args = sharingFrag.getArguments();
        args.putString("SharingTitle", sharingTitle);
        args.putString("SharingText", sharingText);
        sharingFrag.setData(args);
    }

    protected void onSharedDataUpdated() {
        // Every fragment in the stack is told, hidden ones included, so each can refresh from the
        // shared data.
        if (fragmentStack != null) {
            int size = fragmentStack.size();
            for (int i = 0; i < size; i++) {
                fragmentStack.get(i).onSharedDataUpdated();
            }
        }
    }

    /**
     * Each share override stores the value through the superclass first and then notifies the
     * stack, so fragments read the new value.
     */
    @Override
    protected void shareInt(String key, int value) {
        super.shareInt(key, value);
        onSharedDataUpdated();
    }

    @Override
    protected void shareLong(String key, long value) {
        super.shareLong(key, value);
        onSharedDataUpdated();
    }

    @Override
    protected void shareString(String key, String value) {
        super.shareString(key, value);
        onSharedDataUpdated();
    }

    @Override
    protected void shareBoolean(String key, boolean value) {
        super.shareBoolean(key, value);
        onSharedDataUpdated();
    }

    @Override
    public void onBackPressed() {
        SyrodorFragment currentFragment = getCurrentFragment();
        // An open sharing pane takes the press first. Otherwise the top fragment may consume it by
        // returning true, and only if it does not does the activity go back.
        if (vSharingPane != null && vSharingPane.getVisibility() == View.VISIBLE) {
            toggleSharing();
        }
        else if ( ! (currentFragment != null && currentFragment.onBackPressed())) {
            goBack();
        }
    }
}
