/*
 * Keeps a Bluetooth LE link to one device as a VposChannel. open() starts a GATT connection and
 * polls the state field until service discovery finds the write and notify characteristics.
 * write() sends data as 16-byte writes that get no reply, and the GATT callback appends
 * notifications to receiveBuffer. read() polls that buffer until a whole 'D','P' or 0x4d frame is
 * there, while dispatchResponse(), run from the callback when the receiver is enabled, parses a
 * complete 0x4d frame and passes its fields to mode.onResponse. The Bluetooth callback thread and
 * the polling caller share the buffer, its length and state.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleCommunicator extends VposChannel {
    /**
     * Static, so every BleCommunicator shares this flag, not only the getInstance() object; open()
     * sets it from the outcome of its connect wait and close() clears it.
     */
    public static boolean connected = false;
    public static BleCommunicator instance;

    /**
     * Device address set by setPath; open() refuses to connect while it is null or empty, and
     * disconnectIfNeeded acts only when it is non-empty.
     */
    public String address = "";
    /**
     * Set true by writeChunk once a chunk is queued; readFramedResponse returns at once while it
     * is false, and readNormalResponse needs it or an enabled receiver.
     */
    public boolean writing = false;
    /**
     * Only close() takes this monitor; appends to and clears of the receive buffer use the
     * instance monitor instead.
     */
    public Object lock = new Object();
    /**
     * Address of the last connectGatt call; connect() reuses the existing gatt only for this same
     * address, and disconnectGatt clears it.
     */
    public String lastAddress = "";
    /**
     * These are compared with UUID.toString(), which yields lower-case text, so the strings must
     * stay lower case to match.
     */
    public String serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    public String writeUuid = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    public String notifyUuid = "49535343-1e4d-4bd9-ba61-23c647249616";
    public BluetoothManager manager;
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    /**
     * Context taken from getContext() in open() and passed to connectGatt.
     */
    public Context context2;
    /**
     * Re-entry guard for disconnectIfNeeded.
     */
    public boolean closing = false;
    public BluetoothListener listener;
    /**
     * Devices already reported by the scan callback; contains() uses BluetoothDevice.equals, so
     * each device reaches the listener once.
     */
    public List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
    /**
     * Set by onServicesDiscovered when the write UUID is found; writeChunk writes through it.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * listener must be set, as open() does, before scan results arrive, because each newly seen
     * device is passed to it.
     */
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scannedDevices.contains(device)) {
                scannedDevices.add(device);
                listener.onDeviceFound(device);
            }
        }
    };

    /**
     * Android calls these methods on its own Bluetooth thread, not the caller's; they drive state
     * for open()'s polling loop and fill receiveBuffer.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            int sz = 0;
            byte[] data = characteristic.getValue();
            sz = data.length;
            // A notification that would push the total past the 10240-byte receiveBuffer is
            // dropped whole, and no dispatch runs for it; bytes already collected stay as they
            // were. The append holds the lock that onReceiveDone takes to clear the buffer.
            synchronized (BleCommunicator.this) {
                if (receiveLength + sz > receiveBuffer.length) {
                    return;
                } else {
                    System.arraycopy(data, 0, receiveBuffer, receiveLength, sz);
                    receiveLength += sz;
                    // r is a copy of just this notification, used only for the log line.
                    byte[] r = new byte[sz];
                    System.arraycopy(data, 0, r, 0, sz);
                    Logger.debug("MESSAGE_READ>>" + sz + ", " + ByteUtil.toHexString(r));
                }
            }

            // With the receiver disabled, as write() leaves it, bytes only gather for read() to
            // poll; when enabled, each notification clears the abort flag and tries to parse a
            // whole frame at once.
            if (!isReceiverEnabled()) {
                return;
            } else {
                setAborted(false);
                dispatchResponse();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = GattState.ACTION_GATT_CONNECTING;
                // Discovery starts only after the link is up; its result sets writeCharacteristic,
                // turns notifications on and only then sets the connected state.
                BleCommunicator.this.gatt.discoverServices();
                Log.i("VPosBluetoothBLE", "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // A drop does not end open()'s wait, which stops only on CONNECTED, CONNECTFAIL,
                // abort or timeout.
                state = GattState.ACTION_GATT_DISCONNECTED;
                mode.onDisconnected();

                Log.i("VPosBluetoothBLE", "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success only the first service whose UUID matches is examined, as the break below
            // ends the search; any other status gives CONNECTFAIL, which makes open() give up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("AAAAA", "onServicesDiscovered");
                List<BluetoothGattService> services = BleCommunicator.this.gatt.getServices();

                boolean hasWriteCharacteristic = false;
                boolean hasNotifyCharacteristic = false;

                for (Iterator<BluetoothGattService> iterator = services.iterator(); iterator.hasNext(); ) {
                    BluetoothGattService service = iterator.next();

                    if (service.getUuid().toString().equals(serviceUuid)) {
                        Log.i("AAAAA", "service_uuid");

                        List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : characteristicList) {

                            if (characteristic.getUuid().toString().equals(writeUuid)) {
                                Log.i("AAAAA", "write_uuid");
                                writeCharacteristic = characteristic;
                                hasWriteCharacteristic = true;
                            }

                            if (characteristic.getUuid().toString().equals(notifyUuid)) {
                                Log.i("AAAAA", "notify_uuid");
                                // Enabling notifications takes two steps:
                                // setCharacteristicNotification routes them to this callback
                                // locally, and writing ENABLE_NOTIFICATION_VALUE to the 0x2902
                                // client configuration descriptor asks the device to send them.
                                // hasNotifyCharacteristic is set even when the descriptor is
                                // absent.
                                BleCommunicator.this.gatt.setCharacteristicNotification(characteristic, true);
                                BluetoothGattDescriptor ccc = characteristic.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (ccc != null) {
                                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    BleCommunicator.this.gatt.writeDescriptor(ccc);
                                }
                                hasNotifyCharacteristic = true;
                            }
                        }
                        break;
                    }
                }
                // If either characteristic is missing, state stays CONNECTING, so open() waits out
                // its full timeout rather than failing at once.
                if (hasNotifyCharacteristic && hasWriteCharacteristic) {
                    state = GattState.ACTION_GATT_CONNECTED;
                }
            } else {
                Log.w("VPosBluetoothBLE", "onServicesDiscovered received: " + status);
                state = GattState.ACTION_GATT_CONNECTFAIL;
            }
        }
    };

    /**
     * Creates the shared instance on its first call and returns that same object afterwards.
     */
    public static BleCommunicator getInstance() {
        if (instance == null) {
            instance = new BleCommunicator();
        }

        return instance;
    }

    @Override
    public void close() {
        Logger.info("[VPosBluetooth_ble]" +" close()");
        setAborted (true);

        if (connected) {
            synchronized (lock)
            {
                connected = false;
            }
        }
    }


    @Override
    public void reset() {
        close();
        disconnectIfNeeded();
    }

    @Override
    public void setPath(String fullpathName) {
        Logger.debug("[VPosBluetooth_2mode--]" + fullpathName);
        // An empty path tears down first and clears address last: disconnectIfNeeded disconnects
        // only while address is non-empty, so clearing it earlier would skip the disconnect.
        if (fullpathName == null || "".equals(fullpathName)) {
            Logger.info("[VPosBluetooth_2mode--]------address is null");
            close();
            connected = false;
            disconnectIfNeeded();
            address = "";
        } else {
            Logger.info("[VPosBluetooth_2mode--]------address is" + fullpathName);
            // A new address is only stored; nothing connects until open().
            address = fullpathName;
        }

    }

    @Override
    public byte[] read() {
        try {
            if (isUpgrading()) {
                Logger.debug("Read:readUpdateResponse");
                return readFramedResponse();
            } else {
                return readNormalResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Override
    public void write(byte[] data) {
        int toSend = 0;
        boolean result = false;

        // With the receiver off, the notification callback does not dispatch, so the reply stays
        // in receiveBuffer for read() to poll; write() does not turn the receiver back on.
        setReceiverEnabled( false);
        onWriteState( false);
        Logger.verbose("Write:" + ByteUtil.toHexString(data));
        toSend = data.length;

        int pos = 0;

        // Empty data or more than 1024 bytes returns without sending, leaving the write state
        // false.
        if (toSend == 0 || toSend > 1024)
            return;
        // send in 16-byte chunks
        while (toSend/16 != 0) {
            // Example: 40 bytes go as two 16-byte chunks with a 20 ms pause after each, then the
            // 8-byte remainder below; 32 bytes leave no remainder, so the last chunk's result is
            // reported. 1024 bytes make 64 chunks.
            byte chunk[] = new byte[16];
            System.arraycopy(data, pos, chunk, 0, chunk.length);
            // Each chunk travels as a hex string that writeChunk turns back into bytes.
            result = writeChunk(ByteUtil.toHexString(chunk));
            pos+= chunk.length;
            toSend -= chunk.length;
            // A failed chunk stops the whole write; writeChunk fails only for empty hex text.
            if (!result) {
                onWriteState( false);
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        //判断还有没有剩余
        if(toSend!=0){
            byte remaining[] = new byte[toSend];
            System.arraycopy(data, pos, remaining, 0, remaining.length);
            result = writeChunk(ByteUtil.toHexString(remaining));
        }
        // Reports only the last chunk's outcome, since any earlier failure has already returned.
        onWriteState( result);
    }

    /**
     * The closing flag makes a call that arrives while one is running return at once.
     */
    public final void disconnectIfNeeded() {
        if(closing){
            return;
        }
        closing  = true;

        if ((address != null) && !("".equals(address))) {
            disconnectGatt();
        }
        closing = false;
    }

    public final boolean writeChunk(String hexData) {
        boolean ret = false;
        byte[] data;

        // Clearing the receive buffer before every chunk discards whatever arrived earlier, so the
        // buffer gathers only bytes sent after this chunk; writing is false during the clear and
        // becomes true once the chunk is queued.
        onReceiveDone();
        writing = false;
        if (hexData.length() > 0)
        {
            // Turns on local notification routing for the write characteristic on every chunk.
            gatt.setCharacteristicNotification(writeCharacteristic, true);
            data = ByteUtil.hexToBytes(hexData);

            writeCharacteristic.setValue(data);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // WRITE_TYPE_NO_RESPONSE queues the write without waiting for the device to
            // acknowledge it; ret reflects only that hexData was non-empty, not the boolean
            // returned by writeCharacteristic.
            gatt.writeCharacteristic(writeCharacteristic);
            ret = true;
            writing = true;
        }

        return ret;
    }

    // Frame: 'D','P' header, 2 length bytes at offset 4, xor check byte at offset 11
    public final byte[] readFramedResponse() {
        byte[] info = new byte[0];
        try {
            // Reads only after writeChunk has queued something; otherwise returns empty at once.
            if (!writing) {
                Logger.debug("Read:!isWrite");
                return info;
            }
            byte[] lenByte = new byte[2]; //Frame length
            byte crc = 0;
            int dataLen = 0; //Frame length

            // Busy-waits with no sleep and leaves only on disconnect, abort, a bad header or a
            // complete frame.
            while (true) {
                if (!isGattConnected()) {
                    Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    break;
                }
                if (isAborted()) {
                    info = new byte[0];
                    break;
                }
                // Header and length are checked once six bytes are in; until then dataLen stays 0.
                if (receiveLength >= 6) {

                    if (receiveBuffer[0] != 0x44) {
                        Logger.debug("head[0] != 'D'");
                        info = new byte[0];
                        break;
                    }

                    if (receiveBuffer[1] != 0x50) {
                        Logger.debug("head[1] != 'P'");
                        info = new byte[0];
                        break;
                    }
                    int ii = 4;
                    //取得真实长度
                    for (int i = 0; i < 2; ++i) {
                        if (isAborted()) {
                            info = new byte[0];
                            Logger.debug("超时超时超时超时超时6");
                            return info;
                        }
                        lenByte[i] = receiveBuffer[ii++];

                    }
                    // dataLen is read again from bytes 4 and 5 by ByteUtil.toInt on each pass.
                    dataLen = ByteUtil.toInt(lenByte);
                }

                // length is one read of the volatile receiveLength, so both tests below see the
                // same value. With dataLen 0 the frame completes only at exactly 12 bytes; any
                // more never matches, and the loop runs until abort or disconnect.
                int length = receiveLength;
                // A frame is complete once receiveLength reaches dataLen + 12; a 3-byte payload
                // means 15 bytes in total. Once the length is read, bytes past that size are left
                // out of the frame.
                if ((length >= 13 || (dataLen == 0))
                        && (dataLen + 12 == length || (dataLen != 0 && length > dataLen + 12))) {
                    int sz = dataLen + 12;
                    int i;
                    byte[] res = new byte[sz];
                    System.arraycopy(receiveBuffer, 0, res, 0, sz);
                    Logger.debug("Read: " +ByteUtil.toHexString(res));
                    // The check byte is the XOR of every frame byte except index 11, which holds
                    // it. Example: if bytes 0 and 1 are 0x44 and 0x50 and all others are zero, crc
                    // is 0x44 ^ 0x50 = 0x14, so byte 11 must be 0x14.
                    for (i = 0; i < sz; ++i) {
                        if (i != 11) {
                            crc = (byte) (crc ^ res[i]);
                        }
                    }
                    Logger.debug("crc: " + crc + ", check: " + res[11]);
                    if ((crc) != res[11]) {
                        Logger.debug("-------crc error------------- " + crc);
                        info = new byte[0];

                    } else {
                        info = res;
                    }
                    break;
                }
            }

        } catch (Exception e) {
            Logger.verbose("Read:" + e.toString());
            info = new byte[0];
            e.printStackTrace();
        }

        return info;
    }

    // Frame: 0x4d header, 2 length bytes, then the content
    public final byte[] readNormalResponse() {
        byte[] info = new byte[0];
        int pos = 0;

        try {
            // Polls only when the receiver is on or a chunk was written; otherwise returns empty
            // without waiting.
            if (isReceiverEnabled() || writing) {
                int dataLen = 0; //lenByte1 lenByte2
                // Busy loop with no sleep; pos holds the length seen on the previous pass.
                while (true) {
                    if (!isGattConnected()) {
                        Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                        return new byte[0];
                    }
                    int length = receiveLength;
                    if (length > 0 && length != pos) {
                        byte[] res = new byte[length];
                        System.arraycopy(receiveBuffer, 0, res, 0, length);
                    }

                    if (length > 3) {
                        // A wrong first byte ends the loop with an empty result.
                        if (receiveBuffer[0] != 0x4d) {
                            break;
                        }
                        // lenByte1 stays signed, so a value of 0x80 or more makes dataLen
                        // negative; that falls into the dataLen < length branch and ends with an
                        // empty result.
                        int lenByte1 = receiveBuffer[1];
                        int lenByte2 = receiveBuffer[2];
                        if (lenByte2 < 0) {
                            lenByte2 += 256;
                        }
                        // Example: bytes 0x4d 0x00 0x05 give 5 + 0 + 4 = 9, so the frame is
                        // complete when exactly 9 bytes have arrived; length bytes 0x01 0x02 give
                        // 2 + 256 + 4 = 262.
                        dataLen = lenByte2 + 256 * lenByte1 + 4;
                        if (dataLen == length) {   //长度一致
                            info = new byte[length];
                            System.arraycopy(receiveBuffer, 0, info, 0,
                                    length);
                            break;
                        } else if (dataLen < length) {
                            // More bytes than the declared size also ends with an empty result.
                            break;
                        }
                    }
                    if (isAborted()) {
                        Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        return new byte[0];
                    }
                    pos = length;
                }
            }else{
                Logger.verbose("readNormalResponse--isReceiver--isWrite"+ isReceiverEnabled()+" "+ writing);
                return info;
            }


        } catch (Exception e) {
            info = new byte[0];
            e.printStackTrace();
        }
        //收包打印
        Logger.info("Read:" +ByteUtil.toHexString(info));

        return info;
    }

    // null when not connected, an empty array while the frame is still incomplete, a one-byte array
    // for a wrong header, an abort or data longer than the frame
    public final byte[] readResponseBuffer(){
        try {
            if (!isGattConnected()) {
                Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            // Unlike readNormalResponse, it checks the buffer once and returns, because it runs
            // inside each notification callback.
            int length = receiveLength;
            if (length > 0 && length != lastLength) {
                byte[] res = new byte[length];
                System.arraycopy(receiveBuffer, 0, res, 0, length);
            }
            lastLength = length;
            response = new byte[0];
            if (length > 3) {
                if (receiveBuffer[0] != 0x4d) {
                    return new byte[1];
                }
                // Same size rule as readNormalResponse: unsigned low byte, plus the signed high
                // byte times 256, plus 4.
                pendingLength = receiveBuffer[2];
                if (pendingLength < 0) {
                    pendingLength += 256;
                }
                pendingLength += 256 * receiveBuffer[1];
                pendingLength += 4;
                if (pendingLength == length) {   //长度一致
                    response = new byte[length];
                    System.arraycopy(receiveBuffer, 0, response, 0,
                            length);
                } else if (pendingLength < length) {
                    return new byte[1];
                }
            }
            // An abort overrides everything above, even a complete frame, and its one-byte result
            // makes dispatchResponse clear the buffer.
            if (isAborted()) {
                Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                response = new byte[1];
            }

        } catch (Exception e) {
            response = new byte[1];
            e.printStackTrace();
        }
        return response;
    }

    @SuppressLint("NewApi")
    public boolean connect(final String address) {
        if (adapter == null || address == null) {
            Log.w("VPosBluetoothBLE", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else {
            // Reuses the existing gatt only for the address it was made with; if gatt.connect()
            // returns true, state becomes CONNECTED at once without discovery, though open()
            // overwrites it with CONNECTING right after.
            if (lastAddress != null && address.equals(lastAddress) && gatt != null) {
                Log.d("VPosBluetoothBLE", "Trying to use an existing mBluetoothGatt for connection.");

                if (gatt.connect()) {
                    state = GattState.ACTION_GATT_CONNECTED;
                    return true;
                } else {
                    return false;
                }
            } else {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w("VPosBluetoothBLE", "Device not found.  Unable to connect.");
                    return false;
                } else {
                    // autoConnect true lets Android wait for the device to come in range instead
                    // of failing quickly; the outcome arrives later through gattCallback.
                    gatt = device.connectGatt(context2, true, gattCallback);
                    Log.d("VPosBluetoothBLE", "Trying to create a new connection.");
                    lastAddress = address;
                    state = GattState.ACTION_GATT_CONNECTING;
                    // true here means only that the request was issued.
                    return true;
                }
            }
        }
    }

    @Override
    public String getPath() {
        return address;
    }

    @Override
    public boolean open() {

        if (getContext() == null) {
            return false;
        } else {
            this.context2 = getContext();
            // The scan callback reports devices to this listener, so it must be set before
            // scanning.
            listener = mode;
            if (manager == null) {

                manager = (BluetoothManager) context2.getSystemService(Context.BLUETOOTH_SERVICE);
            }

            adapter = manager.getAdapter();
            if (adapter == null) {
                return false;
            } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                return false;
            } else {

                if ((address == null) || ("".equals(address))) {
                    return false;
                } else
                {
                    // A link already connected returns true without reconnecting.
                    if (state == GattState.ACTION_GATT_CONNECTED) {
                        connected = true;
                        return true;
                    } else {
                        setAborted(false);
                        // connect()'s return value is not checked; if it fails, state is still
                        // CONNECTING and the loop runs to its timeout.
                        connect(address);
                        state = GattState.ACTION_GATT_CONNECTING;
                        // timeout counts passes of at least 1 ms each, so 20000 passes take at
                        // least 20 s.
                        int timeout = 0;

                        while (true) {
                            if (state != GattState.NONE) {
                                Logger.info("!!!!!!!!BlutoothBLEStatus.NOCONNECT");
                                // The state becomes ACTION_GATT_CONNECTED once service discovery
                                // has found both characteristics; the 100 ms pause comes before
                                // reporting success.
                                if (state == GattState.ACTION_GATT_CONNECTED) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    connected = true;
                                    break;
                                } else if (state == GattState.ACTION_GATT_CONNECTFAIL) {
                                    Logger.debug("open false");
                                    connected = false;
                                    break;
                                }
                            }
                            // close() sets the abort flag, so another thread can end this wait
                            // early.
                            if (isAborted()) {
                                connected = false;
                                break;
                            }
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (timeout >= 20000) {
                                connected = false;
                                break;
                            }
                            timeout++;
                        }
                        // Any failure tears down the half-built GATT link before returning false.
                        if (!connected) {
                            disconnectIfNeeded();
                        }
                        return connected;

                    }
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * CONNECTED comes from a successful discovery or from connect()'s reuse path; the read methods
     * stop polling when this is false.
     */
    public boolean isGattConnected()
    {
        return state == GattState.ACTION_GATT_CONNECTED;
    }

    /**
     * Setting gatt to null makes the next connect() build a new connection.
     */
    public void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    /**
     * open() waits on these values; ACTION_GATT_CONNECTED means discovery found both
     * characteristics or an existing gatt reconnected.
     */
    public enum GattState {
        NONE, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
        ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, EXTRA_DATA,
        ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTFAIL
    }

    /**
     * Written by the GATT callback thread and by connect(), open() and disconnectGatt; polled by
     * open() and the read methods.
     */
    public GattState state = GattState.NONE;

    @SuppressLint("NewApi")
    public void disconnectGatt() {

        if (adapter == null || gatt == null) {
            Log.w("VPosBluetoothBLE", "BluetoothAdapter not initialized");
            return;
        }
        // Clearing lastAddress here, and gatt through closeGatt, makes the next connect() issue a
        // fresh connectGatt call.
        lastAddress = "";
        gatt.disconnect();

        closeGatt();
        // close() unregisters the callback, so no disconnect event will set this state.
        state = GattState.ACTION_GATT_DISCONNECTED;
    }

    /**
     * Notifications fill it from index 0 and onReceiveDone empties it; a notification that would
     * go past its 10240 bytes is dropped.
     */
    public byte[] receiveBuffer = new byte[10240];
    /**
     * Volatile because the callback thread writes it while read loops poll it from another thread.
     */
    public volatile int receiveLength = 0;
    /**
     * Frame size parsed by readResponseBuffer: the declared length plus 4.
     */
    public int pendingLength = 0;
    /**
     * Length seen on the previous readResponseBuffer call; dispatchResponse resets it together
     * with pendingLength.
     */
    public int lastLength = 0;
    /**
     * Last result built by readResponseBuffer.
     */
    public byte[] response = new byte[0];

    {
        // created on the constructing thread, which needs a Looper
        new Handler();
    }

    public final void dispatchResponse(){
        byte[] b = readResponseBuffer();
        // Null and one-byte results stand for disconnected and failed or overlong buffers; each
        // clears the buffer. An empty result is a frame still incomplete, whose bytes stay for the
        // next notification. None of them changes the receiver state.
        if (null == b) // VPos设备断开连接
        {
            Logger.debug("没有连接");
            onReceiveDone();
            return;
        } else if (b.length == 0) {// frame not complete yet, wait for the rest
            Logger.debug("b.length == 0");
            return;
        } else if (b.length == 1) {
            Logger.debug("b.length ==1");
            onReceiveDone();

            return;

        }
        // From here every early return leaves the receiver disabled; only a fully parsed response
        // turns it back on at the end.
        setReceiverEnabled(false);
        Logger.verbose("doTrade()setReceiver(false);");
        pendingLength = 0;
        lastLength = 0;
        // The frame b is already copied out, so the buffer is cleared before parsing and the next
        // response starts at index 0.
        onReceiveDone();

        ResponseFrame packet = parsePacket(b);
        if (packet == null || packet.isInvalid()) {
            return;
        }
        byte[] field;
        int off = 0;
        int mode;
        String text;
        String ecr;

        try {
            // Layout as read through packet.getBytes: a mode byte at 2, a text length at 3, the
            // text from 4, then an ecr length byte and the ecr bytes. Example: a text length of 3
            // puts the text at 4 to 6, the ecr length at 7 and the ecr from 8.
            field = packet.getBytes(2, 1);
            mode = ByteUtil.toInt(field);

            field = packet.getBytes(3, 1);
            off = ByteUtil.toInt(field);
            // Lengths are checked against the raw frame size; a RuntimeException thrown while
            // slicing is caught below and also returns.
            if (off < 0 || off > b.length) {
                Logger.debug("invalid text length: " + off);
                return;
            }

            field = packet.getBytes(4, off);
            // new String decodes with the platform default charset.
            text = new String(field);
            int off2= 0;

            off2=off+4;
            int ecrLen = ByteUtil.toInt(packet.getBytes(off2, 1));
            if (ecrLen < 0 || ecrLen > b.length) {
                Logger.debug("invalid ecr length: " + ecrLen);
                return;
            }
            field = packet.getBytes(off2+1, ecrLen);
            ecr = ByteUtil.toHexString(field);
        } catch (RuntimeException e) {
            Logger.debug("malformed packet: " + e.toString());
            return;
        }

        Logger.debug("mod:" + mode);
        // The local int mode shadows the mode field, so the listener is reached through this.mode.
        if (this.mode != null) {
            this.mode.onResponse(mode, text, ecr);
        }
        Logger.debug("MESSAGE_READ:" + ByteUtil.toHexString(b));
        setReceiverEnabled(true);
    }

    @Override
    public synchronized void onReceiveDone() {
        // Holds the same monitor as the append in onCharacteristicChanged, so a clear never
        // interleaves with a copy. Only the length and the first four bytes are reset; later bytes
        // keep old data, but readers never look past receiveLength.
        receiveLength = 0;
        for (int i = 0; i < 4; i++)
            receiveBuffer[i] = 0;
    }
}
