package reader.protocol;

import android.content.Context;

import ble.gatt.client.CommandConnection;
import ble.gatt.client.ReaderConnection;
import ble.gatt.client.Transport;
import ble.gatt.client.TransportListener;
import ble.gatt.client.UsbTransport;
import reader.model.ReaderParameters;

public class ConnectionFactory {
    public static Transport createConnection(Context context, TransportListener listener, ReaderParameters readerConfig) {
        // The cases match enum ordinals, so reordering or inserting ConnectionMode constants
        // changes which transport is built. Any other mode throws.
        switch (readerConfig.getConnectionMode().ordinal()) {
            case 0:
                return new UsbTransport(context, listener);
            case 1:
                return new ReaderConnection(context, listener, readerConfig);
        }
        throw new IllegalStateException("Invalid connection mode " + readerConfig.getConnectionMode());
    }

    public static Transport createCommandConnection(Context context,
                                                    TransportListener listener,
                                                    ReaderParameters readerConfig) {
        // Only connection mode ordinal 1 has a command connection; every other mode throws
        // IllegalStateException.
        switch (readerConfig.getConnectionMode().ordinal()) {
            case 1:
                return new CommandConnection(context, listener, readerConfig);
        }
        throw new IllegalStateException("Invalid connection mode " + readerConfig.getConnectionMode());
    }

    public static Transport createForReaderType(Context context,
                                                TransportListener listener,
                                                ReaderParameters readerConfig) {
        // Reader types are selected by their enum ordinal
        switch (readerConfig.getReaderType().ordinal()) {
            // Ordinals 0, 1 and 6 need a command connection, so they still fail unless the
            // connection mode ordinal is 1. Reordering ReaderType constants silently remaps these
            // groups.
            case 0:
            case 1:
            case 6:
                return createCommandConnection(context, listener, readerConfig);
            case 2:
            case 3:
            case 4:
            case 5:
                return createConnection(context, listener, readerConfig);
        }
        throw new IllegalStateException("Invalid reader type " + readerConfig.getReaderType());
    }
}
