package com.syrodor.view.general;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.syrodor.view.CounterFragment;

import java.util.ArrayList;

/**
 * Show fragments with proper title in a tab-bar scrollable view.
 */
public class CounterPagerAdapter extends FragmentStatePagerAdapter {
    private static final String LOG_TAG = "CounterPagerAdapter";
    private ArrayList<Counter> counterList;

    public CounterPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        counterList = new ArrayList<>();
    }

    /**
     * Adding a new fragment with a title, order of this invocation determine the appearance
     * order of pages.
     *
     * @param fragment fragment to be added
     * @param title    title of that fragment
     */
    public void addPage(CounterFragment fragment, String title) {
        // Pages appear in the order addPage is called.
        Counter counter = new Counter(fragment, title);

        counterList.add(counter);
    }

    @Override
    public int getCount() {
        return counterList.size();
    }

    private Counter getCounter(int position) {
        // Out-of-range positions give null, so getItem returns null and getPageTitle returns an
        // empty title.
        return position >= 0 && position < counterList.size() ? counterList.get(position) : null;
    }

    @Nullable
    @Override
    public Fragment getItem(int position) {
        Counter counter = getCounter(position);

        return counter != null ? counter.getFragment() : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Counter counter = getCounter(position);

        return counter != null ? counter.getTitle() : "";
    }

    @Override
    public int getItemPosition(Object object) {
        int count = counterList.size();

        // With an empty list the result stays POSITION_UNCHANGED.
        int result = POSITION_UNCHANGED;

        CounterFragment item;
        for (int i = 0; i < count; ++i) {
            item = counterList.get(i).getFragment();
            if (item != null) {
                // A match ends the search; a list without it gives POSITION_NONE.
                result = item == object
                        ? POSITION_UNCHANGED
                        : POSITION_NONE;
                if (result == POSITION_UNCHANGED) break;
            }
        }

        return result;
    }

    //===== Counter =====//
    private class Counter {
        private CounterFragment fragment;
        private String title;

        Counter(CounterFragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }

        public CounterFragment getFragment() {
            return fragment;
        }

        public String getTitle() {
            return title;
        }
    }
}
