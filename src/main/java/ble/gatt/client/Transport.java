/*
 * Operations a reader link offers: sending bytes, closing, disconnecting, connection state.
 */
package ble.gatt.client;

public interface Transport {

    void send(byte[] payload);

    void close();

    void disconnect();

    boolean isConnected();
}
