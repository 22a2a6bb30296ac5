/*
 * Checks that the toolbar subtitle follows connectivity changes. The test sets Robolectric's
 * active network, broadcasts CONNECTIVITY_ACTION and runs the main looper, so the registered
 * receiver has updated the screen before each assertion.
 */
package my.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.syrodor.AppTestBase;
import com.syrodor.R;
import com.syrodor.view.main.MainActivity;
import com.syrodor.view.splash.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connectivity broadcasts reach the manifest's NetworkReceiver, which tells the screens through NetworkUtil. */
public class NetworkReceiverTest extends AppTestBase {

    /**
     * Sets a Wi-Fi network whose detailed and plain states are both either CONNECTED or
     * DISCONNECTED. It then broadcasts the change and idles the main looper so the receiver runs
     * at once.
     */
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subtitleFollowsTheNetwork() {
        signIn(newNumber(), "Me");
        // Offline from the start, so no sync's loading title comes in between.
        network(false);
        MainActivity main = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), MainActivity.class);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.b_network_disconnected_title), String.valueOf(toolbar.getSubtitle()));
        network(true);
        // String.valueOf turns a null subtitle into "null", so online the subtitle must be set to
        // empty text, not cleared to null.
        assertEquals("", String.valueOf(toolbar.getSubtitle()));
        network(false);
        assertEquals(main.getString(R.string.b_network_disconnected_title), String.valueOf(toolbar.getSubtitle()));
    }
}
