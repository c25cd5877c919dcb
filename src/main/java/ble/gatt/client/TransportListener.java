/*
 * Callbacks through which a transport reports state changes and received messages.
 */
package ble.gatt.client;

public interface TransportListener {
    void onReady();

    void onBonded();

    void onBonding();

    void onClosed();

    void onFailed();

    void onSuspended();

    void onMessage(byte[] payload);
}
