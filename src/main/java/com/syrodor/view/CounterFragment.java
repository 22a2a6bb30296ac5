/*
 * Base for fragments that show stored data and have a pull-to-refresh indicator. A swipe asks the
 * host activity to sync. Storage change callbacks are passed through a handler, so onUpdateData
 * runs on the looper of the thread that built the fragment, and onRefreshingDone stops the
 * indicator the same way. setupView must get the inflated root before swipes do anything, and
 * subclasses fill in onUpdateData and onPreferencesChanged.
 */
package com.syrodor.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.Storage;

public abstract class CounterFragment extends SyrodorFragment implements
    Preferences.Observer,
    Storage.DataObserver{


    /**
     * Null until setupView finds it, and it stays null for layouts without a swipeRefresh view;
     * setRefreshing checks for that.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // activity is cleared when the fragment is detached, so a swipe after that starts no
            // sync.
            if (activity != null) {
                activity.sync();
            }
        }
    };

    /**
     * Built without a looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; message 0 is the same code that onDataChanged sends and onDestroyView removes.
     */
    @NonNull
    private Handler updateViewHandler = new Handler() {
                                              public void handleMessage(Message msg) {
                                                  onUpdateData();
                                              }
                                          };

    @NonNull
    private Handler swipeRefreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            setRefreshing(false);
        }
    };

    protected void setupView(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(refreshListener);

        }
    }

    /**
     * An update posted before the view went away is dropped with it, since the data observers
     * are removed in onDestroyView too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        updateViewHandler.removeMessages(0);
    }

    protected void onUpdateData() {}
    public void onPreferencesChanged(Bundle changedPreferences) {}

    public void onDataChanged() {
        // Each change queues its own message, so several quick changes can run onUpdateData
        // several times.
        updateViewHandler.sendEmptyMessage(0);
    }


    // Stops the refresh indicator through the handler, so it may be called from any thread.
    public void onRefreshingDone() {
        swipeRefreshHandler.sendEmptyMessage(0);
    }

    protected void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
