/*
 * Callback pair a NetworkUtil listener receives when connectivity goes up or down.
 */
package my.library.network;

public interface NetworkListener {
    void onConnect();

    void onDisconnect();
}
