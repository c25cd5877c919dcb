/*
 * Lists the two ways a reader can be connected: by cable or over Bluetooth Smart.
 */
package reader.model;

public enum ConnectionMode {
    CABLE,
    BLUETOOTH_SMART;

    ConnectionMode() {
    }
}
