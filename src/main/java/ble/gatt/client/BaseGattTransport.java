/*
 * Drives a BLE card-reader link over GATT. The constructor builds a GattClient whose callbacks
 * route every event back into this class, runs setUpGatt, connects to the address in deviceInfo
 * and reports the attempt as a BtCycle event. After discovery, the first UUID from getServiceUuids
 * that the peer offers goes to the subclass through onServiceReady; the characteristic fields and
 * assembler used below are never assigned in this class. Status notifications drive a power-state
 * machine that writes a wakeup payload, starts bonding or enables notifications on the read
 * characteristic, and the descriptor-write callback then sets ready and reports onReady. Outgoing
 * data becomes queued characteristic writes counted by pendingChunks, and read notifications pass
 * through the assembler into onMessage; each non-empty GattClient callback returns early once
 * closed is set.
 */
package ble.gatt.client;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Log2;
import reader.ReaderUtils;
import reader.Sdk;
import reader.model.ReaderParameters;
import reader.model.ReaderSettings;
import reader.protocol.ByteReceiver;
import reader.protocol.frame.Frame;
import reader.protocol.frame.FrameException;
import reader.protocol.util.BondStates;
import reader.protocol.util.Chunker;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseGattTransport implements Transport, ByteReceiver.Listener {
    public final Context context;
    public final TransportListener listener;
    public final ReaderParameters deviceInfo;
    public final Handler mainHandler;
    /**
     * Taken just before connect is called; nothing in this class reads it afterwards.
     */
    public final long startTime;

    /**
     * Receives raw read-characteristic notifications and calls back onMessage with assembled
     * messages; send resets it before every outgoing message.
     */
    public ByteReceiver assembler;
    public GattClient gatt;
    /**
     * None of these four is assigned here; the callbacks compare against them by equals to tell
     * write completions and notifications apart.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic statusCharacteristic;
    public BluetoothGattCharacteristic wakeupCharacteristic;
    /**
     * Recorded in onServiceFound and used by handlePowerState to choose the wakeup timeout.
     */
    public UUID serviceUuid;
    /**
     * First byte of the latest status notification; boxed so closeGatt can reset it to null,
     * meaning none seen since the last close.
     */
    public Byte powerState;
    /**
     * Set only when the descriptor write on readCharacteristic completes; isConnected and
     * sendTransportReady both require it, and a later '0' or '3' power state disconnects while it
     * holds.
     */
    public boolean ready;
    public boolean wakeupScheduled;
    /**
     * Cleared on every send; lets isValidMessage pass the first NACK and drop any NACK after it.
     */
    public boolean nackReceived;
    /**
     * Set when a '1' or '4' power state starts checkBondState, so repeated status notifications do
     * not start it twice; cleared by the descriptor write or closeGatt.
     */
    public boolean bonding;
    public Handler wakeupHandler;
    public BroadcastReceiver bondReceiver;
    /**
     * compareAndSet in close lets only the first caller reach closeGatt.
     */
    public AtomicBoolean closed = new AtomicBoolean();
    /**
     * Number of chunk writes of the current send not yet confirmed by onCharacteristicWrite.
     */
    public int pendingChunks = 0;

    /**
     * If connect returns false, onCommunicationFailed closes the transport and calls
     * listener.onFailed before this constructor has returned.
     */
    public BaseGattTransport(final Context context, TransportListener listener, ReaderParameters deviceInfo) {
        this.context = context;
        this.listener = listener;
        this.deviceInfo = deviceInfo;
        this.mainHandler = new Handler();
        this.wakeupHandler = new Handler();
        this.gatt = new GattClient(context, new GattClient.GattListener() {
            @Override
            public void onConnected() {
                if (isClosed()) {
                    return;
                }
                onGattConnected();
            }

            @Override
            public void onDisconnected() {
                if (isClosed()) {
                    return;
                }
                // close runs first so that closed is already set, making every later GattClient
                // callback a no-op before onClosed is reported.
                close();
                listener.onClosed();
            }

            @Override
            public void onFailure() {
                if (isClosed()) {
                    return;
                }
                onCommunicationFailed();
            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] data) {

            }

            @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] data) {
                if (isClosed()) {
                    return;
                }
                // Each confirmed chunk lowers the count, so after a three-chunk send only the
                // third confirmation calls onSuspended.
                if (characteristic.equals(writeCharacteristic)) {
                    pendingChunks--;
                    if (pendingChunks == 0) {
                        listener.onSuspended();
                    }
                } else if (characteristic.equals(wakeupCharacteristic)) {
                    if (shouldBond()) {
                        scheduleWakeup();
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] newValue) {
                if (isClosed()) {
                    return;
                }
                if (characteristic.equals(statusCharacteristic)) {
                    handlePowerState(newValue);
                } else if (characteristic.equals(readCharacteristic)) {
                    assembler.receive(newValue);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {

            }

            @Override
            public void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
                if (isClosed()) {
                    return;
                }
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                // Only the completion for the read characteristic's configuration descriptor, the
                // one setNotification writes, ends bonding and marks the link ready.
                if (characteristic.equals(readCharacteristic) && descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) {
                    bonding = false;
                    ready = true;
                    onNotificationsEnabled();
                }
            }

            @Override
            public void onServicesDiscovered() {
                if (isClosed()) {
                    return;
                }
                findCardService();
            }
        });
        // Runs after gatt exists but before connect, so the subclass can prepare the client before
        // any callback arrives.
        setUpGatt();

        Map<String, String> feature = new HashMap<String, String>();
        startTime = System.currentTimeMillis();
        if (!this.gatt.connect(deviceInfo.getAddress())) {
            onCommunicationFailed();
            feature.put("bt_cycle", "call_to_gatt");
            feature.put("success", "false");
            Sdk.getInstance().sendEvent(new ReaderSettings("BtCycle", feature));
        } else {
            feature.put("bt_cycle", "call_to_gatt");
            feature.put("success", "true");
            Sdk.getInstance().sendEvent(new ReaderSettings("BtCycle", feature));
        }
    }

    /**
     * Clears the flag before writing so scheduleWakeup can post again; this periodic write sends a
     * single zero byte, not getWakeupPayload.
     */
    public Runnable wakeupRunnable = new Runnable() {
        public void run() {
            wakeupScheduled = false;
            gatt.enqueueCharacteristicWrite(wakeupCharacteristic, new byte[]{0});
        }
    };

    public abstract void onServiceReady(BluetoothGattService service);

    public abstract void setUpGatt();

    public abstract List<UUID> getServiceUuids();

    public abstract byte[] getWakeupPayload();

    /**
     * Posts the wakeup write 500 ms later unless wakeupScheduled is set, that is, unless one is
     * already waiting to run.
     */
    public final synchronized void scheduleWakeup() {
        if (wakeupScheduled) {
            return;
        }
        int delayTime = 500;
        wakeupHandler.postDelayed(wakeupRunnable, delayTime);
        wakeupScheduled = true;
    }

    /**
     * True only for PinLite or dual-mode readers running below API 21; every other case returns
     * false.
     */
    public final boolean shouldBond() {
        if (deviceInfo.isPinLite() || deviceInfo.isDualMode()) {
            return (Build.VERSION.SDK_INT < 21);
        }
        return false;
    }

    /**
     * Tries UUIDs in list order and stops at the first service the peer offers; with none present
     * the transport fails.
     */
    public final void findCardService() {
        BluetoothGatt bluetoothGatt = gatt.getBluetoothGatt();
        for (UUID candidate : getServiceUuids()) {
            BluetoothGattService service = gatt.getBluetoothGatt().getService(candidate);
            if (service != null) {
                onServiceFound(bluetoothGatt.getService(candidate));
                return;
            }
        }
        Log2.e("'Discovery failed: No card reader service found");
        onCommunicationFailed();
    }

    /**
     * Also re-entered from onBonded when bonding completes before readCharacteristic was set,
     * restarting the update that leads back to service discovery.
     */
    public final void onGattConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestHighPriority();
        }
        BluetoothDevice device = gatt.getBluetoothGatt().getDevice();
        String str = "Connected to GATT server on name: " + device.getName() + " / address: " + device.getAddress();
        gatt.postGattUpdate();
    }

    /**
     * Events for other device addresses are ignored; this receiver stays registered until
     * closeGatt unregisters it.
     */
    public final void registerBondReceiver() {
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (!deviceInfo.getAddress().equals(device.getAddress())) {
                            String message = "Ignoring bonding change event from " + device.getName();
                            return;
                        }
                        int oldState = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int newState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
                        String msg = device.getName() + ": Bond state changed from " + BondStates.describe(oldState) + " to " + BondStates.describe(newState);
                        switch (newState) {
                            case BluetoothDevice.BOND_BONDING: {
                                String bondingMessage = "Bonding to " + device.getName();
                                listener.onBonding();
                                break;
                            }
                            case BluetoothDevice.BOND_BONDED:
                                onBonded();
                                break;

                            case BluetoothDevice.BOND_NONE:
                                // Falling back to BOND_NONE from BONDING counts as a bonding
                                // failure, while losing an existing bond starts a new bond.
                                if (oldState == BluetoothDevice.BOND_BONDING) {
                                    Log2.d("Bonding failed with " + device.getName());
                                    onBondingFailed();
                                } else if (oldState == BluetoothDevice.BOND_BONDED) {
                                    bondDevice(device);
                                }
                                break;
                        }
                        break;

                    default:
                        Log2.d("Unhandled action " + action);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondReceiver, filter);
    }

    public final boolean isClosed() {
        return closed.get();
    }

    public final void onBondingFailed() {
        Log2.d("onBondingFailed()");
        onCommunicationFailed();
    }

    /**
     * Returns without calling the listener once closed is set, so repeated failures report
     * onFailed only through the first call.
     */
    public void onCommunicationFailed() {
        Log2.e("onCommunicationFailed()");
        if (isClosed()) {
            return;
        }
        close();
        listener.onFailed();
    }

    /**
     * With notifications already discoverable it enables them directly; otherwise it re-runs the
     * connection path so onServiceReady can set readCharacteristic first.
     */
    public final void onBonded() {
        listener.onBonded();
        if (readCharacteristic != null) {
            enableReadNotification();
        } else {
            Log2.d("Bonding triggered before service discovery, triggering services discovery again");
            onGattConnected();
        }
    }

    /**
     * Example: powerState '1' on a PinLite reader waits 2000 ms and checks the bond, while
     * powerState '4' takes the else branch and enables notifications at once.
     */
    public final void checkBondState() {
        if (shouldBond()) {
            scheduleWakeup();
        }
        if (powerState == '1' && (ReaderUtils.isSupported(deviceInfo.getReaderType()) || deviceInfo.isPinLite() || deviceInfo.isDualMode())) {
            // Clears the wakeup timeout posted by handlePowerState and any earlier bond check
            // still pending, so only this delayed check stays queued.
            mainHandler.removeCallbacksAndMessages(null);
            int DELAY_BOND = 2000;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainHandler.removeCallbacksAndMessages(null);
                    // Debug builds skip the connection check and go straight to the bond state.
                    if (!Sdk.getInstance().isDebug() && !gatt.isConnected()) {
                        Log2.d("Transport no longer connected");
                        onCommunicationFailed();
                        return;
                    }
                    BluetoothDevice device = gatt.getBluetoothGatt().getDevice();
                    int bondState = device.getBondState();
                    // Not yet bonded: the outcome arrives later through the receiver, which calls
                    // onBonded, onBondingFailed or bondDevice.
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        registerBondReceiver();
                        bondDevice(device);
                        return;
                    }
                    onBonded();
                }
            }, DELAY_BOND);
        } else {
            mainHandler.removeCallbacksAndMessages(null);
            enableReadNotification();
        }
    }

    /**
     * Only the first byte is read. '0' or '3' while ready or bonding disconnects, otherwise writes
     * the wakeup payload and arms a failure timeout; '1' or '4' starts checkBondState once; other
     * values are only stored.
     */
    public final void handlePowerState(byte[] newData) {
        powerState = newData[0];
        switch (powerState) {
            case '0':
            case '3':
                if (ready || bonding) {
                    gatt.disconnect();
                    break;
                }
                byte[] wokenUpData = getWakeupPayload();
                gatt.enqueueCharacteristicWrite(wakeupCharacteristic, wokenUpData);
                // Example: '3' on a reader ReaderUtils supports gives 5000 ms; otherwise an
                // extended-timeout service UUID gives 6000 ms; otherwise 3000 ms.
                int timeout = powerState == '3' && ReaderUtils.isSupported(deviceInfo.getReaderType()) ? 5000 : (ServiceUuids.EXTENDED_TIMEOUT_SERVICE_UUID.equals(serviceUuid) || ServiceUuids.EXTENDED_TIMEOUT_ALT_SERVICE_UUID.equals(serviceUuid)) ? 6000 : 3000;
                // Cancelled only by checkBondState or closeGatt clearing mainHandler, so without a
                // '1' or '4' status in time the transport fails.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log2.d("Wakeup timeout reached");
                        onCommunicationFailed();

                    }
                }, timeout);
                break;

            case '1':
            case '4':
                if (ready) {
                    break;
                }
                if (bonding) {
                    break;
                }
                bonding = true;
                checkBondState();
                break;
        }
    }

    public final void enableReadNotification() {
        setNotification(readCharacteristic, true);
    }

    /**
     * serviceUuid is stored before onServiceReady so later timeout selection sees the chosen
     * service.
     */
    public final void onServiceFound(BluetoothGattService service) {
        serviceUuid = service.getUuid();
        onServiceReady(service);
    }

    public void onNotificationsEnabled() {
        sendTransportReady();
    }

    /**
     * onNotificationsEnabled calls this right after ready is set; any caller arriving with ready
     * false is treated as a failure instead of reporting onReady.
     */
    public void sendTransportReady() {
        if (!ready) {
            Log2.e("Transport has been disconnected while waiting for reader to wake up");
            onCommunicationFailed();
            return;
        }
        listener.onReady();
    }

    /**
     * Reads the characteristic, then writes its configuration descriptor through the GattClient
     * queue. Completion of that write in onDescriptorWrite sets ready. A missing characteristic,
     * GATT or descriptor throws in debug builds and fails the transport otherwise.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic,
                                boolean enable) {
        if (characteristic == null || gatt.getBluetoothGatt() == null) {
            Log2.d("Characteristic can not be null");
            if (Sdk.getInstance().isDebug()) {
                throw new IllegalStateException("Characteristic or Gatt can not be null. characteristic = " + characteristic + ". mBtSmartStackProtector.getGatt()= " + gatt.getBluetoothGatt());
            }
            onCommunicationFailed();
            return;
        }
        gatt.enqueueCharacteristicRead(characteristic);
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID
                        .fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            if (Sdk.getInstance().isDebug()) {
                throwMissingDescriptor(characteristic, descriptor);
            } else {
                onCommunicationFailed();
            }
            return;
        }
        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.enqueueDescriptorWrite(descriptor);
    }

    /**
     * Returns false only for a NACK frame after one already seen since the last send; null, empty,
     * unparsable, non-NACK and first-NACK payloads all pass.
     */
    public final boolean isValidMessage(byte[] payload) {
        if (payload == null) {
            return true;
        }
        if (payload.length == 0) {
            return true;
        }
        Frame frame;
        try {
            frame = new Frame(payload, true);
        } catch (FrameException ex) {
            return true;
        }
        if (frame.isNack()) {
            if (nackReceived) {
                return false;

            } else {
                nackReceived = true;
            }
        }
        return true;
    }

    /**
     * Identity here; applied to each outgoing message before chunking, and transformIncoming to
     * each assembled message before validation.
     */
    public byte[] transformOutgoing(byte[] message) {
        return message;
    }

    public byte[] transformIncoming(byte[] message) {
        return message;
    }

    public final void throwMissingDescriptor(BluetoothGattCharacteristic gattCharacteristic, BluetoothGattDescriptor descriptor) {
        StringBuilder sb = new StringBuilder();
        sb.append("characteristic = " + gattCharacteristic + "\n");
        sb.append("descriptor = " + descriptor + "\n");
        throw new IllegalStateException("Descriptor of characteristic cannot be null:\n" + sb.toString());
    }

    /**
     * Messages that fail isValidMessage are dropped without any listener call.
     */
    @Override
    public void onMessage(byte[] message) {
        message = transformIncoming(message);
        if (isValidMessage(message)) {
            this.listener.onMessage(message);
            return;
        }
    }

    /**
     * Chunks left from a previous send are cancelled first. pendingChunks is set before any write
     * is queued, so the count in onCharacteristicWrite reaches zero only after the last chunk.
     */
    @Override
    public synchronized void send(byte[] data) {
        if (pendingChunks != 0) {
            Log2.d("Queue not empty, clearing queue");
            gatt.cancelPending();
            pendingChunks = 0;
        }
        nackReceived = false;
        if (!isConnected()) {
            Log2.d("Device not connected");
            onCommunicationFailed();
        } else {
            assembler.reset();
            data = transformOutgoing(data);
            List<byte[]> chunks = Chunker.split(data, 20);
            pendingChunks = chunks.size();
            for (byte[] chunk : chunks) {
                gatt.enqueueCharacteristicWrite(writeCharacteristic, chunk);
            }
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            closeGatt();
        }
    }

    @Override
    public void disconnect() {
        gatt.disconnect();
    }

    /**
     * True only while the GATT link is up and notifications on the read characteristic have been
     * enabled.
     */
    @Override
    public boolean isConnected() {
        return gatt.isConnected() && ready;
    }

    /**
     * createBond is public from API 19; older releases call it by reflection, and any reflection
     * error is only logged.
     */
    public final void bondDevice(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            device.createBond();
        } else {
            try {
                BluetoothDevice.class.getMethod("createBond").invoke(device);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            Log2.e("Error while bonding!");
        }
    }

    /**
     * State is reset and both handlers are cleared before the GATT is released, so no queued
     * wakeup, timeout or bond check runs afterwards; the calling thread blocks 100 ms between
     * disconnect and closeGatt.
     */
    public final void closeGatt() {
        if (bondReceiver != null) {
            context.unregisterReceiver(bondReceiver);
            bondReceiver = null;
        }
        ready = false;
        bonding = false;
        powerState = null;
        mainHandler.removeCallbacksAndMessages(null);
        wakeupHandler.removeCallbacksAndMessages(null);
        gatt.close();
        gatt.disconnect();
        SystemClock.sleep(100);
        gatt.closeGatt();
    }

}
