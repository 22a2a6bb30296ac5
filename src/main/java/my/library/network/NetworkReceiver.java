/*
 * Turns each connectivity broadcast into a connect or disconnect call on the shared NetworkUtil
 * instance, which passes it to every registered listener. The state is read fresh from
 * ConnectivityManager on each broadcast, so a repeated broadcast repeats the callback even when
 * nothing changed.
 */
package my.library.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Handle connectivity changes
 * When the connection state changes, it notifies NetworkUtil
 */
public class NetworkReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = "NetworkReceiver";

    /**
     * When network changes, send connection state to NetworkUtil
     */
    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        // getInstance creates the singleton if needed, so the listeners are reached even before
        // NetworkUtil.initialize has run.
        NetworkUtil networkUtil = NetworkUtil.getInstance();
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connManager != null) {
                networkInfo = connManager.getActiveNetworkInfo();
            }
            if (networkInfo != null && networkInfo.isConnected()) {
                networkUtil.onConnect();
            } else {
                networkUtil.onDisconnect();
            }
        } catch (Exception e) {

        }
    }

}
