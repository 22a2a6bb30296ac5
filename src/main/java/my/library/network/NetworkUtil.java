package my.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

// Usage:
//      .addListener -> register listener
//      .removeListener -> remove listener
//      .removeAllListener -> remove all listener
//      .isConnected    -> true if connected, false otherwise
//      .getPreferredNetwork -> get preferred network (wifi/mobile) info.
//          will return wifi network info if connected, else mobile network will be
//          returned if connected, null will be return if both unavailable
//
public class NetworkUtil {

    private final static String LOG_TAG = "NetworkUtil";

    /**
     * Created on the first getInstance call and kept in a static field from then on.
     */
    @Nullable
    private static NetworkUtil sInstance;
    /**
     * Set only by initialize; until then isConnected returns false and getPreferredNetwork returns
     * null.
     */
    @Nullable
    private static ConnectivityManager sManager;

    private ArrayList<NetworkListener> listenerList = new ArrayList<>();

    private NetworkUtil() {

    }

    @NonNull
    public static NetworkUtil getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkUtil();
        }
        return sInstance;
    }

    /**
     * Must run before isConnected or getPreferredNetwork give real answers; listeners are notified
     * without it, since NetworkReceiver looks up its own manager.
     */
    public static void initialize(@NonNull Context context) {
        sManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice per change.
     */
    public void addListener(NetworkListener listener) {
        listenerList.add(listener);
    }

    /**
     * Removes only the first entry that matches by equals.
     */
    public void removeListener(NetworkListener listener) {
        listenerList.remove(listener);
    }

    public void removeAllListener() {
        listenerList.clear();
    }

    /**
     * Iterates the live list; a listener that adds or removes listeners from inside its callback
     * can make the loop throw ConcurrentModificationException.
     */
    void onConnect() {
        for (NetworkListener listener : listenerList) {
            listener.onConnect();
        }
    }

    void onDisconnect() {
        for (NetworkListener listener : listenerList) {
            listener.onDisconnect();
        }
    }

    /**
     * Any exception from the lookup is reported as not connected.
     */
    public boolean isConnected() {
        try {
            NetworkInfo networkInfo = null;
            if (sManager != null) {
                networkInfo = sManager.getActiveNetworkInfo();
            }
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * get preferred network info
     * wifi is preferred if connected, otherwise mobile if connected
     * @return      networkInfo of preferred network, null if all unavailable
     */
    @Nullable
    public NetworkInfo getPreferredNetwork() {
        if (sManager != null) {

            // Order sets preference: Wi-Fi is checked first, mobile only if Wi-Fi is not
            // connected.
            int[] types = new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};

            for (int type : types) {
                NetworkInfo networkInfo = sManager.getNetworkInfo(type);
                if (networkInfo != null && networkInfo.isConnected()) {
                    return networkInfo;
                }
            }

        }
        return null;
    }

}
