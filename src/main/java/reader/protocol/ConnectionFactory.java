/*
 * Picks the Transport for a reader from its ReaderParameters. The reader type decides whether a
 * command connection or a plain connection is needed, and the connection mode then decides between
 * USB cable and Bluetooth Smart.
 */
package reader.protocol;

import android.content.Context;

import ble.gatt.client.CommandConnection;
import ble.gatt.client.ReaderConnection;
import ble.gatt.client.Transport;
import ble.gatt.client.TransportListener;
import ble.gatt.client.UsbTransport;
import reader.model.ReaderParameters;

public class ConnectionFactory {
    /**
     * Maps the connection mode alone to a transport and ignores the reader type: CABLE yields a
     * USB transport, and BLUETOOTH_SMART yields a reader connection built with the full
     * parameters.
     */
    public static Transport createConnection(Context context, TransportListener listener, ReaderParameters readerConfig) {
        // Any other mode throws.
        switch (readerConfig.getConnectionMode()) {
            case CABLE:
                return new UsbTransport(context, listener);
            case BLUETOOTH_SMART:
                return new ReaderConnection(context, listener, readerConfig);
        }
        throw new IllegalStateException("Invalid connection mode " + readerConfig.getConnectionMode());
    }

    public static Transport createCommandConnection(Context context,
                                                    TransportListener listener,
                                                    ReaderParameters readerConfig) {
        // Only connection mode BLUETOOTH_SMART has a command connection; every other mode throws
        // IllegalStateException.
        switch (readerConfig.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new CommandConnection(context, listener, readerConfig);
        }
        throw new IllegalStateException("Invalid connection mode " + readerConfig.getConnectionMode());
    }

    /**
     * Used by ReaderTransport.start. The reader type picks which factory method runs, so an AIR
     * reader in CABLE mode gets a UsbTransport, while a PIN_PLUS reader in CABLE mode throws.
     */
    public static Transport createForReaderType(Context context,
                                                TransportListener listener,
                                                ReaderParameters readerConfig) {
        switch (readerConfig.getReaderType()) {
            // The pin+ types need a command connection, so they still fail unless the connection
            // mode is BLUETOOTH_SMART.
            case PIN_PLUS:
            case PIN_PLUS_LITE:
            case PIN_PLUS_CLESS:
                return createCommandConnection(context, listener, readerConfig);
            case AIR:
            case AIR_LITE:
            case THREE_G:
            case SOLO:
                return createConnection(context, listener, readerConfig);
        }
        // Reached only for a reader type not listed above.
        throw new IllegalStateException("Invalid reader type " + readerConfig.getReaderType());
    }
}
