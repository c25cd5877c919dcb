/*
 * Talks to a USB-attached reader through bulk transfers. The constructor takes the first device
 * UsbManager lists, claims its interface 1 and uses endpoint 0 for writes and endpoint 1 for
 * reads. Incoming bytes pass through a MessageCache whose messages go to listener.onMessage. After
 * onReady a background thread reads in a loop while connected holds; send writes each payload in
 * one transfer, and close clears connected and releases the connection.
 */
package ble.gatt.client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import log.Log2;
import reader.ReaderUtils;
import reader.protocol.ByteReceiver;
import reader.protocol.MessageCache;

public class UsbTransport implements Transport {
    public final TransportListener listener;
    public Context context;
    public ByteReceiver assembler;
    /**
     * Reused by the read thread; each read hands the assembler a fresh copy of only the received
     * bytes.
     */
    public ByteBuffer readBuffer;
    public UsbEndpoint writeEndpoint;
    public UsbEndpoint readEndpoint;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    /**
     * Set on the main looper after the 50 ms delay and cleared by close; the read loop runs while
     * it holds.
     */
    public boolean connected;

    /**
     * onReady is posted on the main looper 50 ms after the interface is claimed, and the read
     * thread starts then. If no device is attached, it cannot be opened or claiming fails,
     * onFailed comes from inside the constructor and onReady never does.
     */
    public UsbTransport(Context context, TransportListener listener) {
        readBuffer = ByteBuffer.allocate(4096);
        this.listener = listener;
        this.context = context;
        if (openDevice()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    listener.onReady();
                    startReadThread();
                }
            }, 50);
        }
    }

    @Override
    public synchronized void send(byte[] payload) {
        if (!ReaderUtils.isAvailable(context)) {
            onCommunicationFailed();
            return;
        }
        assembler.reset();
        int length = connection.bulkTransfer(writeEndpoint, payload, payload.length, 0);
        if (length == -1) {
            Log2.e("Cannot write to target");
            listener.onFailed();
            close();
        }
    }

    @Override
    public synchronized void close() {
        // Cleared even when no connection was ever opened, which also ends the read loop at its
        // next check.
        connected = false;
        if (connection == null) {
            return;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * No closed guard here, so every call closes again and reports onFailed again.
     */
    public final void onCommunicationFailed() {
        Log2.e("onCommunicationFailed()");
        close();
        listener.onFailed();
    }

    public final boolean openDevice() {
        // Built before any device lookup, so assembler is non-null even when opening fails.
        assembler = new MessageCache(new ByteReceiver.Listener() {
            @Override
            public void onMessage(byte[] message) {
                listener.onMessage(message);
            }
        });
        UsbDevice device;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = usbDeviceList.values().iterator();
        // With several devices, the map's iteration order picks one.
        if (!deviceIterator.hasNext()) {
            onCommunicationFailed();
            return false;
        }
        device = deviceIterator.next();
        usbInterface = device.getInterface(1);
        writeEndpoint = usbInterface.getEndpoint(0);
        readEndpoint = usbInterface.getEndpoint(1);
        connection = manager.openDevice(device);
        // openDevice gives null when the app lacks permission for the device.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            Log2.e("Cannot claim the interface: " + usbInterface);
            onCommunicationFailed();
            return false;
        }
        return true;
    }

    public final void startReadThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass checks availability first; the loop ends on close or on an unavailable
                // reader.
                while (connected) {
                    if (!ReaderUtils.isAvailable(context)) {
                        onCommunicationFailed();
                        return;
                    }
                    // Timeout 0 blocks until a transfer completes.
                    int len = connection.bulkTransfer(readEndpoint, readBuffer.array(), readBuffer.array().length, 0);
                    if (len > 0) {
                        byte[] received = new byte[len];
                        // clear after every read keeps the position at 0, so get copies the first
                        // len bytes the transfer filled.
                        readBuffer.get(received, 0, len);
                        ((Buffer) readBuffer).clear();
                        assembler.receive(received);
                    }
                }
            }
        }, "USB-Receiver").start();
    }
}
