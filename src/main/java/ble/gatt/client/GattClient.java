/*
 * Runs Android BLE GATT requests one at a time. Callers enqueue characteristic reads,
 * characteristic writes and descriptor writes; OperationQueue starts one, and its execute() posts
 * a message to a handler on a worker thread built around the connected gatt. GattCallbackAdapter
 * forwards platform callbacks here, where the busy slot is freed, the next queued operation is
 * started and the result goes to GattListener. The required order is connect(), then wait for
 * onConnectionStateChange with STATE_CONNECTED, which creates the worker handler, and only then
 * enqueue work; close() and closeGatt() release the thread and the gatt.
 */
package ble.gatt.client;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import ble.gatt.util.GattStatus;
import common.log.Log2;

import java.util.concurrent.LinkedBlockingQueue;

public class GattClient implements GattCallbackAdapter.GattEventSink {

    public GattListener listener;
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    public Context context;
    /**
     * Holds a BluetoothProfile STATE_ value: connect() and disconnect() set the transitional
     * states, and onConnectionStateChange overwrites them with what the stack reports.
     */
    public int connectionState;
    public final OperationQueue queue;
    public final GattCallbackAdapter gattCallback;
    /**
     * Stays null until the first connected callback; processNext() refuses to run operations
     * before that state, so execute() only reaches a handler that exists.
     */
    public Handler handler;

    /**
     * Abstraction over a gatt call
     */
    public abstract class QueuedOperation {
        public abstract void execute();
    }

    /**
     * In here we process the gatt queue. When an operation is complete, you must call clearCurrent()
     * before the next operation can run. Operations are handled on add().
     */
    public class OperationQueue extends LinkedBlockingQueue<QueuedOperation> {

        /**
         * The operation whose platform callback is still awaited; null means idle, and only
         * clearCurrent() resets it.
         */
        public QueuedOperation current;

        // Starts the operation right away when the queue was idle
        @Override
        public boolean add(QueuedOperation queuedOperation) {
            boolean ret = super.add(queuedOperation);
            // An operation starts here only when nothing is in flight and it is the sole queued
            // item: adding A to an idle, empty queue runs A at once, while adding B during A
            // leaves B until A's callback calls processNext().
            if (current == null && this.size() == 1) {
                processNext();
            }
            return ret;
        }

        // Runs the next queued operation in FIFO order
        public final synchronized void processNext() {
            // The failure is reported, but the head operation is not removed and stays queued.
            if (gatt == null || connectionState != BluetoothProfile.STATE_CONNECTED) {
                Log2.error("Device is disconnected, aborting");
                listener.onFailure();
                return;
            }

            if (current != null) {
                Log2.warn("Already processing action, stack is busy");
                return;
            }

            if (this.isEmpty()) {
                return;
            }

            // execute() only posts a message, so this returns before the GATT call itself runs on
            // the worker thread.
            current = this.remove();
            current.execute();
        }

        public void clearCurrent() {
            current = null;
        }
    }

    /**
     * Apart from onFailure, each method is called from the matching callback after the queue has
     * already been advanced.
     */
    public interface GattListener {
        void onConnected();

        void onDisconnected();

        void onFailure();

        void onServicesDiscovered();

        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value);

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);

        void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value);

        void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value);
    }

    /**
     * A missing adapter is reported through the listener while the constructor is still running,
     * so the listener must already be usable.
     */
    public GattClient(Context context, GattListener listener) {
        this.context = context;
        this.listener = listener;
        queue = new OperationQueue();
        gattCallback = new GattCallbackAdapter(this);
        if (!initAdapter()) {
            listener.onFailure();
        }
    }

    /// GattCallbackAdapter

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // The slot is freed before the status check, and the queue advances whatever the outcome.
        queue.clearCurrent();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            queue.processNext();

            listener.onCharacteristicWrite(characteristic, value);

            return;
        }

        // The queue advances even after a failed write, so one error does not block later
        // operations; the failure is reported after the next one has been dispatched.
        Log2.error("Error writing characteristic! Status code " + GattStatus.statusName(status));
        queue.processNext();
        listener.onFailure();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        queue.clearCurrent();

        // The next operation is started before the listener runs. If the queue is empty,
        // processNext() leaves current null, so an operation the listener adds inside the callback
        // has size 1 and starts at once.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            queue.processNext();
            listener.onCharacteristicRead(characteristic, value);

            return;
        }

        Log2.error("Error reading characteristic! Status code: " + GattStatus.statusName(status));
        queue.processNext();
        listener.onFailure();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // A notification is not the result of a queued operation, so the slot stays as it is.
        listener.onCharacteristicChanged(characteristic, value);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        queue.clearCurrent();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            queue.processNext();
            listener.onDescriptorRead(descriptor, value);
        } else {
            Log2.error("Error reading mDescriptor! Status code: " + GattStatus.statusName(status));
            queue.processNext();
            listener.onFailure();
        }
    }

    /**
     * The slot is freed but processNext() is not called here, so no queued operation is started by
     * this callback.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        queue.clearCurrent();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            listener.onServicesDiscovered();
        } else {
            Log2.error("Discovery failed! Status code:" + GattStatus.statusName(status));
            listener.onFailure();
        }
    }

    /**
     * The status is not checked and the listener is not told; the queue simply moves on.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        queue.clearCurrent();
        queue.processNext();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        connectionState = newState;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // connect() stored the gatt already; isConnected() and processNext() stay false until
            // this callback sets the state.
            this.gatt = gatt;
            // A new worker thread and handler are built on every connect, bound to the gatt just
            // stored; the previous worker thread is ended.
            initWorkerThread();
            listener.onConnected();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Pending operations are dropped on disconnect; the handler and gatt remain until
            // close() and closeGatt().
            queue.clear();
            listener.onDisconnected();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        queue.clearCurrent();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            queue.processNext();
            listener.onDescriptorWrite(descriptor, value);
        } else {
            Log2.error("Error writing descriptor! Status code " + GattStatus.statusName(status));
            queue.processNext();
            listener.onFailure();
        }
    }

    /**
     * The three enqueue methods only add to the queue; whether an operation starts now depends on
     * the idle check in add().
     */
    public void enqueueCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        queue.add(new CharacteristicReadOperation(characteristic));
    }

    public void enqueueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        queue.add(new CharacteristicWriteOperation(characteristic, value));
    }

    public void enqueueDescriptorWrite(BluetoothGattDescriptor descriptor) {
        queue.add(new DescriptorOperation(descriptor));
    }

    public class CharacteristicReadOperation extends QueuedOperation {
        public final BluetoothGattCharacteristic characteristic;

        public CharacteristicReadOperation(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public void execute() {
            // The slot stays taken until onCharacteristicRead() frees it.
            handler.obtainMessage(60, characteristic).sendToTarget();
        }
    }

    public class CharacteristicWriteOperation extends QueuedOperation {
        public final BluetoothGattCharacteristic characteristic;
        public final byte[] value;

        public CharacteristicWriteOperation(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        @Override
        public void execute() {
            GattMessageHandler.WriteCommand command = new GattMessageHandler.WriteCommand(characteristic, value);
            // The message code and the WriteCommand holding characteristic and value are read by
            // GattMessageHandler.
            Message message = handler.obtainMessage(30, command);
            // Writes are posted 5 ms later, while reads and descriptor writes are sent
            // immediately.
            handler.sendMessageDelayed(message, 5L);
        }
    }

    public class DescriptorOperation extends QueuedOperation {
        public final BluetoothGattDescriptor descriptor;

        public DescriptorOperation(BluetoothGattDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public void execute() {
            // No value is passed; the handler gets only the descriptor object.
            handler.obtainMessage(50, descriptor).sendToTarget();
        }
    }

    /**
     * Queued operations and posted messages are removed first, then the worker looper is stopped,
     * then the callback adapter is released. The gatt itself is not closed here; closeGatt() does
     * that.
     */
    public void close() {
        cancelPending();
        if (handler != null) {
            handler.getLooper().quit();
        }
        gattCallback.release();
    }

    public boolean isConnected() {
        return (gatt != null && (connectionState == BluetoothProfile.STATE_CONNECTED));
    }

    public void cancelPending() {
        queue.clear();
        // A null token makes removeCallbacksAndMessages drop every callback and message on this
        // handler.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    public void closeGatt() {
        if (gatt == null) return;
        gatt.close();
        gatt = null;
    }

    /**
     * Returns false for a missing adapter, a null address or an unknown device. A gatt left from
     * an earlier connection causes an exception, so closeGatt() must run between connections.
     */
    public boolean connect(String address) {
        if (adapter == null || address == null) return false;

        if (gatt != null) throw new RuntimeException("BluetoothGATT not null");

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log2.warn("Device not found. Unable to connect.");
            return false;
        }

        connectionState = BluetoothProfile.STATE_CONNECTING;    // 将要连接
        // Auto-connect is off, so this is a single direct attempt; the result comes back through
        // gattCallback. The gatt is kept so closeGatt() can release it even if the attempt fails.
        gatt = device.connectGatt(context, false, gattCallback);       // 开始连接
        return true;
    }

    public void disconnect() {
        if (adapter == null || gatt == null) {
            Log2.warn("BluetoothAdapter not initialized");
            return;
        }

        // Repeated calls while already disconnecting or disconnected do nothing.
        if ((connectionState == BluetoothProfile.STATE_DISCONNECTING) || (connectionState == BluetoothProfile.STATE_DISCONNECTED))
            return;

        connectionState = BluetoothProfile.STATE_DISCONNECTING;
        gatt.disconnect();
    }

    /**
     * Uses the worker handler, so this only works after a connected callback has created it.
     */
    public void postGattUpdate() {
        handler.obtainMessage(10, gatt).sendToTarget();
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    /**
     * requestConnectionPriority exists from API level 21, as the annotation marks.
     */
    @TargetApi(21)
    public void requestHighPriority() {
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }


    /**
     * Each connect builds a new worker; quitting the old looper first ends the thread bound to the
     * previous gatt.
     */
    public final void initWorkerThread() {
        if (handler != null) {
            handler.getLooper().quit();
        }
        HandlerThread handlerThread = new HandlerThread("BtSmart-Worker");
        handlerThread.start();

        // The message handler receives the gatt stored at this moment, and its disconnect notice
        // reaches the listener as onFailure().
        GattMessageHandler gattMessageHandler = new GattMessageHandler(gatt, new GattMessageHandler.DisconnectListener() {
            @Override
            public void onDisconnected() {
                listener.onFailure();
            }
        });

        handler = new Handler(handlerThread.getLooper(), gattMessageHandler);
    }

    /**
     * The default adapter is fetched once and reused; later calls only report whether it exists.
     */
    public final boolean initAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log2.error("Unable to initialize Bluetooth adapter");
                return false;
            }
        }

        return true;
    }

}
