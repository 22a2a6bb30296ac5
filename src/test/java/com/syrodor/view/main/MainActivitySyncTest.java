package com.syrodor.view.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.syrodor.AppTestBase;
import com.syrodor.OtherUser;
import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Sync: GET diff into storage and the lists, from each of the places that start it. */
public class MainActivitySyncTest extends AppTestBase {

    @Test
    public void syncFromEachTrigger() throws Exception {
        String number = newNumber();
        signIn(number, "Me");
        OtherUser payee = new OtherUser(server, newNumber(), "Payee");
        payee.issueBill(number, 20000, "first");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        ListView bills = main.findViewById(R.id.elstList);
        // The periodic timer runs its first sync at once, as nothing was synced before.
        waitUntil("the first sync", () -> bills.getCount() == 1);
        String since = Preferences.getInstance().getLastUpdateTime();
        assertNotEquals("", since);

        // Pull to refresh on the bill list.
        payee.issueBill(number, 30000, "second");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) bills.getParent();
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("the pulled sync", () -> bills.getCount() == 2 && !swipe.isRefreshing());
        assertNotEquals(since, since = Preferences.getInstance().getLastUpdateTime());

        // Back from the background: more than 2 s away, then resumed (the timer waits 120 s after the last sync).
        payee.issueBill(number, 40000, "third");
        controller.pause().stop();
        Thread.sleep(2200);
        controller.restart().resume();
        waitUntil("the sync on return", () -> bills.getCount() == 3);

        // The timer: started again 120 s after the last sync, it syncs at once.
        payee.issueBill(number, 50000, "fourth");
        controller.pause().stop();
        Field last = com.syrodor.view.SyrodorActivity.class.getDeclaredField("lastSyncTime");
        last.setAccessible(true);
        last.setLong(main, last.getLong(main) - 120 * 1000);
        controller.restart().resume();
        waitUntil("the timed sync", () -> bills.getCount() == 4);
    }
}
