/*
 * Connects to a Bluetooth device by address, collects the bytes it sends into one shared
 * 10240-byte buffer, and cuts frames out of that buffer. open() may first bond with the device,
 * then starts a ConnectThread and polls ConnectionState until the link is up, and then starts a
 * ReadThread. That thread's StateListener appends each received chunk to buffer and bufferLength.
 * Two frame layouts are parsed from the buffer. 'M'-headed frames carry their length in bytes 1
 * and 2 and are read by readResponse or passed to mode by dispatchFrame. 'D','P'-headed frames
 * carry a XOR check byte and are read while upgrading. write() clears the buffer before sending,
 * so each response is collected from offset 0, and the read methods busy-wait on fields that the
 * reader thread updates.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import app.bluetooth.helper.BluetoothHelper;
import app.bluetooth.helper.BondHelper;
import app.bluetooth.connection.ConnectThread;
import app.bluetooth.connection.ConnectionState;
import app.bluetooth.connection.ReadThread;

/**
 * A single shared object is kept in instance, and connected is static, so every caller sees the
 * same connection flag.
 */
public class VPosBluetooth extends VposChannel {
    /**
     * Holds the socket from each successful open; disconnectSocket closes them all and empties the
     * set.
     */
    public Set<BluetoothSocket> sockets = new HashSet<>();
    public ReadThread readThread;
    public String address = "";
    /**
     * Set by sendChunk. readUpdateResponse gives up at once when this is false, while readResponse
     * gives up only if the receiver is also disabled.
     */
    public boolean lastWriteOk = false;
    /**
     * Used only in close, around clearing connected.
     */
    public Object lock = new Object();
    public static VPosBluetooth instance;

    public ConnectThread connectThread = null;
    public static boolean connected = false;
    public ReadThread.ConnectionListener listener=null;

    /**
     * Runs on the ReadThread, so the buffer updates below race with the polling loops in the read
     * methods.
     */
    public class StateListener implements ReadThread.ConnectionListener{
        @Override
        public void onStateChanged(ConnectionState.State state) {
            Logger.c("isConnectedState>>" + state);
            // Only a failed connection is acted on; every other state is only logged.
            if (state == ConnectionState.State.CONNECTED_FAIL) {
                if (mode != null) {
                    mode.onConnectFailed();
                }
                if (callback != null) {
                    callback.onFailed();
                }

            }
        }

        @Override
        public void onDataReceived(byte[] buffer, int size) {
            // A chunk that would overflow the buffer is dropped whole. For example, with 10200
            // bytes held, a 100-byte chunk is ignored, yet ready is still set true below.
            if (getBufferLength(VPosBluetooth.this) + size <= 10240) {
                System.arraycopy(buffer, 0, getBuffer(VPosBluetooth.this), getBufferLength(VPosBluetooth.this), size);
                Logger.c("km cesh"+buffer[0]+getBuffer(VPosBluetooth.this)[getBufferLength(VPosBluetooth.this)]);
                if (buffer[0] != getBuffer(VPosBluetooth.this)[getBufferLength(VPosBluetooth.this)]) {
                    VPosBluetooth.this.setReady(false);
                }
                // The length is advanced only after the copy, so pollers never see a length that
                // covers bytes not yet written.
                setBufferLength(VPosBluetooth.this,getBufferLength(VPosBluetooth.this) + size);

                // Copies exactly size bytes for the log, because the incoming array may be longer
                // than the data it holds.
                byte[] dst = new byte[size];
                System.arraycopy(buffer, 0, dst, 0, size);
                Logger.c("MESSAGE_READ>>" + size + ", " + ByteUtil.toHexString(dst));

                // Frames are dispatched from the reader thread only while the receiver is enabled
                // and an 'M' frame is exactly complete.
                if (isReceiverEnabled() && isFrameComplete(VPosBluetooth.this)) {
                    // 设置不退出
                    VPosBluetooth.this.setAborted(false);
                    processFrame(VPosBluetooth.this);
                }
            }
            VPosBluetooth.this.setReady(true);
        }
    };

    public VPosBluetooth() {
        BluetoothHelper.init();
        connectThread = null;
        listener = new StateListener();
    }

    public static VPosBluetooth getInstance() {
        if (instance == null) {
            instance = new VPosBluetooth();
        }
        return instance;
    }

    /**
     * Does not close the socket; it only sets the abort flag, which ends the busy-wait loops in
     * the read methods and in open. reset() also tears the socket down.
     */
    @Override
    public void close(){
            Logger.b("[VPosBluetooth] close()");
            setAborted(true);
            if (connected) {
                synchronized (lock) {
                    connected = false;
                }
            }

    }

    @Override
    public void reset() {
        // Aborting first lets any waiting read return before disconnectSocket marks the state
        // DISCONNECTED.
        close();
        disconnectSocket();
    }

    @Override
    public void setPath(String address) {
        Logger.c("[VPosBluetooth_2mode--]" + address);
        // disconnectSocket must run before address is emptied, because it returns early when
        // address is empty.
        if (address == null || address.equals("")) {
            Logger.b("[VPosBluetooth-]------address is null");
            close();
            connected = false;
            disconnectSocket();
            this.address = "";
        } else {
            Logger.b("[VPosBluetooth]------address is" + address);
            // Only stores the address; the current link is left as it is until open or reset.
            this.address = address;
        }
    }
    // 断开蓝牙连接
    public final void disconnectSocket() {
        // With no address, even a running read thread is left alone.
        if (this.address == null || "".equals(this.address)) {
            return;
        }
        // Sockets are closed only when a read thread exists, so a connect attempt that never
        // reached CONNECTED closes nothing here.
        if (readThread != null) {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            readThread.running = false;
            readThread.cancel();
            // DISCONNECTED makes isConnected false, which ends the polling loops in
            // readUpdateResponse and readResponse.
            ConnectionState.setState(ConnectionState.State.DISCONNECTED);
            readThread = null;

            for (BluetoothSocket sock : sockets) {
                if (null != sock) {
                    try {
                        sock.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            sockets.clear();
            // Clearing the address means setPath must be called again before the next open.
            this.address = "";

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the frame format from the upgrade flag; any exception becomes an empty array, so
     * callers never get null.
     */
    @Override
    public byte[] read() {
        try {
            if (isUpgrading()) {
                Logger.c("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                Logger.c("Read:read");
                return readResponse();
            }
        } catch (Exception e) {
        }
        return new byte[0];
    }

    /**
     * 升级时，读取D的返回
     */
    public final byte[] readUpdateResponse() {
        // The frame is 'D','P', two more bytes, a two-byte length at bytes 4 and 5, and the check
        // byte at 11, for length plus 12 bytes in all. The loop spins without sleeping.
        byte[] data = new byte[0];
        byte[] headBts = new byte[2];

        try {
            int frameLength = 0;
            if (!lastWriteOk) {
                Logger.c("Read:!isWrite");
                return data;
            }
            while (isConnected()) {
                if (isAborted()) {
                    return new byte[0];
                }
                else if (buffer[0] == 0) {
                    continue;
                } else if (!isReady()) {
                    continue;
                }

                // The length field ends at byte 5, so the header is read only once 6 bytes are
                // held; it is read again on each pass.
                if (bufferLength>=6) {
                    if (buffer[0]!='D') {
                        Logger.c("head[0] != 'D'");
                        return new byte[0];
                    }else if(buffer[1]!='P'){
                        Logger.c("head[1] != 'P'");
                        return new byte[0];
                    }else{
                        int j = 0;
                        for (int i = 4; j < 2; ++j , ++i ) {
                            if (isAborted()) {
                                Logger.c("\u8d85\u65f6\u8d85\u65f6\u8d85\u65f6\u8d85\u65f6\u8d85\u65f66");
                                return new byte[0];
                            }
                            headBts[j] = buffer[i];
                        }
                        frameLength = ByteUtil.toInt(headBts);
                    }
                }
                int currentLength = bufferLength;
                // A frame with a nonzero length is at least 13 bytes, so a shorter buffer keeps
                // the loop waiting. If the declared length is 0, exactly 12 bytes form a frame.
                if (currentLength < 13 && frameLength != 0) {
                    continue;
                }
                // Once the header is read, a buffer that grows past frameLength + 12 still yields
                // the frame from its first frameLength + 12 bytes. Byte 11 holds the XOR of every
                // other byte. For example, frameLength 20 gives a 32-byte frame checked over bytes
                // 0..10 and 12..31.
                if (currentLength == (frameLength + 12)
                        || (frameLength != 0 && currentLength > frameLength + 12)) {
                    int totalLen = frameLength + 12;
                    // This local array shadows the field; this.buffer is the source of the copy.
                    byte[] buffer = new byte[totalLen];
                    System.arraycopy(this.buffer, 0, buffer, 0, totalLen);

                    Logger.c("Read: "  + ByteUtil.toHexString(buffer));

                    byte crc = 0;
                    for (int i = 0; i < totalLen; i++) {
                        if (i != 11) {
                            crc = (byte) (crc ^ buffer[i]);
                        }
                    }

                    Logger.c("crc: " + crc + ", check: " + buffer[11]);

                    if(crc != buffer[11] ) {
                        Logger.c("-------crc error------------- "+crc);
                        return new byte[0];
                    }
                    return buffer;
                }
            }
            Logger.c("[VPosBluetooth_2mode--]read >> is not connected");
        } catch (Exception e) {
            data = new byte[0];
            Logger.d("Read:" + e.toString());
            e.printStackTrace();
        }

        return data;
    }

    /**
     * An 'M' frame declares its payload length in bytes 1 and 2, and 4 header bytes are added. The
     * loop polls until the buffer holds exactly that many bytes. A buffer that is longer, or that
     * starts with anything but 'M', ends the loop with an empty result.
     */
    public final byte[] readResponse() {
        byte[] data = new byte[0];

        try {
            // Gives up at once only when the receiver is disabled and the last write also failed.
            if (!isReceiverEnabled() && !lastWriteOk) {
                return data;
            }
            int oldLength = 0;
            while (true) {
                if (!isConnected()) {
                    Logger.c("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }
                int newLength = bufferLength;
                if (newLength > 0 && newLength != oldLength) {
                    byte[] dst = new byte[newLength];
                    System.arraycopy(buffer, 0, dst, 0, newLength);
                }
                if (newLength > 3) {
                    if (buffer[0] != 'M') {
                        break;
                    }
                    // Byte 2 is read as a signed Java byte and then corrected, so 0xFF becomes -1
                    // and then 255.
                    int length = buffer[2];
                    if (length < 0) {
                        length += 256;
                    }

                    // Byte 1 is multiplied as read, without the unsigned correction used for byte
                    // 2. For example, 'M',0x01,0x02 gives 2 + 256 + 4 = 262 bytes in all.
                    length += buffer[1] * 256;
                    length += 4;

                    // A buffer longer than the declared length (for example 270 bytes against 262)
                    // breaks out with data still empty.
                    if (length == newLength) {
                        data = new byte[newLength];
                        System.arraycopy(buffer, 0, data, 0, newLength);
                        break;
                    } else if (length < newLength) {
                        break;
                    }
                }

                // The abort flag is checked once per pass, after the length checks, so an exactly
                // complete frame is returned even if an abort is pending.
                if (isAborted()) {
                    Logger.b("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }

                oldLength = newLength;
            }
        } catch (Exception e) {
            data = new byte[0];
            e.printStackTrace();
        }

        Logger.b("Read:" + ByteUtil.toHexString(data));
        return data;
    }

    /**
     * Both values carry over between calls of readPartialFrame; lastLength is the buffer length
     * seen on the previous pass.
     */
    public int lastLength = 0;
    public int pendingLength = 0;
    /**
     * This is a single non-blocking pass that returns null when not connected. A full copy is
     * stored in frame only when the length matches exactly, and a one-byte frame when the buffer
     * holds more than declared. Otherwise, including a first byte other than 'M', frame keeps its
     * previous value, which is empty once dispatchFrame has taken a frame.
     */
    public final byte[] readPartialFrame() {
        try {
            if (!isConnected()) {
                Logger.c("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }

            int newLength = bufferLength;
            if (newLength > 0 && newLength != lastLength) {
                byte[] dst = new byte[newLength];
                System.arraycopy(buffer, 0, dst, 0, newLength);
            }
            lastLength = newLength;
            if (newLength > 3) {
                Logger.a("部分数据判断");
                if (buffer[0] != 'M') {
                    return frame;
                } else {
                    // Same length rule as readResponse: byte 2 made unsigned, plus byte 1 times
                    // 256, plus 4.
                    pendingLength = buffer[2];
                    Logger.a("应该读取的数据长度" + pendingLength);
                    if (pendingLength < 0) {
                        pendingLength += 256;
                    }
                    pendingLength += buffer[1] * 256;
                    pendingLength += 4;
                    if (pendingLength == newLength) {
                        frame = new byte[newLength];
                        System.arraycopy(buffer, 0, frame, 0, newLength);
                    }else if (pendingLength < newLength){
                        // The one-byte array marks an overlong buffer; dispatchFrame treats it as
                        // a signal to reset the buffer.
                        frame = new byte[1];
                    }
                }
            }

            // An abort overrides any frame found on this pass and also empties frame.
            if (isAborted()) {
                Logger.b("[VPosBluetooth_2mode--]read >> isNeedQuit");
                return frame = new byte[0];
            }
        } catch (Exception e) {
            Logger.a("异常返回数据位0");
            frame = new byte[0];
            e.printStackTrace();
            return frame = new byte[0];
        }
        return frame;
    }

    /**
     * Sending begins by clearing the buffer and disabling the receiver, so the reply is collected
     * from offset 0. With splitWrites on, data of up to 1024 bytes goes out in 128-byte chunks
     * with 20 ms pauses. For example, 300 bytes become 128, 128 and 44. Empty data and data over
     * 1024 bytes send nothing.
     */
    @Override
    public void write(byte[] data) {
        onReceiveDone();
        setReceiverEnabled(false);
        boolean isSucc = false;
        // The write state is reported false up front, so every early return below leaves it false.
        onWriteState(false);
        if (!TextUtils.isEmpty(ByteUtil.toHexString(data))) {
            Logger.d("Write:" + ByteUtil.toHexString(data));
        }

        if (splitWrites) {
            int dataSendLen = 0;
            int dataLeftLen = data.length;
            byte[] chunk =null;
            if (data.length == 0)
                return;
            else if (data.length <= 1024)
            {
                int count = data.length / 128;
                while (count-- != 0)
                {
                    chunk = new byte[128];
                    System.arraycopy(data, dataSendLen, chunk, 0, 128);
                    // Each chunk is passed to the read thread as a hex string, not as raw bytes.
                    isSucc = sendChunk(ByteUtil.toHexString(chunk));
                    // A failed chunk stops the write; later chunks are never sent.
                    if (!isSucc) {
                        onWriteState(false);
                        return;
                    }
                    dataLeftLen -= 128;
                    dataSendLen += 128;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // When the length is a multiple of 128, for example 256, there is no remainder and
                // the result of the last full chunk stands.
                if (dataLeftLen != 0)
                {
                    chunk = new byte[dataLeftLen];
                    System.arraycopy(data, dataSendLen, chunk, 0, dataLeftLen);
                    isSucc = sendChunk(ByteUtil.toHexString(chunk));
                }
            }else{
                return;
            }
        } else {
            isSucc = sendChunk(ByteUtil.toHexString(data));
        }
        onWriteState(isSucc);
    }

    /**
     * CONNECTING, CONNECTED_FAIL and DISCONNECTED all count as not connected.
     */
    public boolean isConnected() {
        if (ConnectionState.getState() == ConnectionState.State.CONNECTED) return true;
        else return false;
    }

    /**
     * A connect-success broadcast sets the state to CONNECTED directly; the data action is only
     * logged.
     */
    private BroadcastReceiver poscommReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                ConnectionState.setState(ConnectionState.State.CONNECTED);
            }
            else if ("ACTION_DATA_TO_GAME".equals(action)) {
                Logger.b("ACTION_DATA_TO_GAME");
            }
        }
    };

    /**
     * Reads the length as readPartialFrame does: byte 2 unsigned plus byte 1 times 256. This
     * reports a complete frame only when bufferLength equals that length plus 4.
     */
    public final boolean isCompleteFrame() {
        // Uses the same length rule as readPartialFrame, with & 0xff in place of adding 256.
        if (buffer[0] == 'M') {
            int length = (buffer[2] & 0xff) + buffer[1] * 256;
            return bufferLength == length + 4;
        }
        return false;
    }

    /**
     * Null, empty or one-byte results reset the buffer and leave the receiver state as it was. A
     * frame that is taken also resets the buffer and frame, so the next frame starts afresh.
     */
    public final void dispatchFrame() {
        // A frame that is taken is parsed as: byte 2 the mod, byte 3 a length n, the next n bytes
        // the data text, then one byte m and m bytes of error code shown as hex. For example, with
        // n = 3 the data is at offsets 4 to 6, m is at 7, and the code starts at 8.
        byte[] b = readPartialFrame();
        if (b == null) {
            Logger.c("没有连接");
            onReceiveDone();
            return;
        } else if (b.length == 0) {
            Logger.c("b.length == 0");
            onReceiveDone();
            return;
        } else if (b.length == 1) {
            Logger.c("b.length ==1");
            onReceiveDone();
            return;
        }
        // The receiver is disabled and the buffer emptied before parsing, so the bytes of this
        // frame cannot be dispatched twice.
        setReceiverEnabled(false);
        Logger.d("doTrade()setReceiver(false);");
        frame = new byte[0];
        onReceiveDone();

        ApduResponse rsp = parsePacket(b);
        if (rsp != null && !rsp.isError()) {
            byte commandID = rsp.getCommandId();
            int mod;
            String data;
            String errorCode;
            try {
                mod = ByteUtil.toInt(rsp.getBytes(2, 1));
                int cmdLen = ByteUtil.toInt(rsp.getBytes(3, 1));
                data = new String(rsp.getBytes(4, cmdLen));
                int offset = cmdLen + 4;
                errorCode = ByteUtil.toHexString(rsp.getBytes(offset + 1, ByteUtil.toInt(rsp.getBytes(offset, 1))));
            } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                Logger.c("frame length error: " + ByteUtil.toHexString(b));
                return;
            }
            Logger.c("mod:" + mod);
            Logger.c("commandID:" + commandID);
            if (mode != null) {
                // Command 51 is reported as a start and end pair with no payload; every other
                // command goes to onResponse.
                if (commandID == 51) {
                    mode.onDataStart();
                    mode.onDataEnd();
                } else {
                    mode.onResponse(mod, data, errorCode);
                }
            }
            Logger.c("MESSAGE_READ:" + ByteUtil.toHexString(b));
            // The receiver is re-enabled only after a frame parses without error.
            setReceiverEnabled(true);
        }
    }

    /**
     * Returns true without bonding on two specific device models. On one other model with a
     * matching brand, an existing bond is removed first. Otherwise it polls the bond state,
     * starting a bond once if the state is BOND_NONE. If the state falls back to BOND_NONE after
     * that, pairing counts as failed.
     */
    public final boolean bondDevice(BluetoothDevice device) {
        try {
            String model = Build.MODEL;
            if (model.equals("HUAWEI D2-6070") || model.equals("Lenovo A798t")) {
                return true;
            } else {
                Logger.c("VPosBluetoothbondtime====" + getTimeoutSec());
                if (model.equals("BL-915441")
                        && Build.BRAND.equals("BL-915441")) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // 删除绑定
                        BondHelper.removeBond(device);
                        Logger.a("+++++" + "BluetoothDevice");
                    }
                }
                boolean isBonded = false, isBonding = false;
                // Each bonding or unbonded pass sleeps 500 ms, so 120 passes cap the wait at about
                // 60 seconds.
                for (int retry = 0; retry < 120 && isBonded == false; retry++) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Logger.c("VPosBluetoothdevice bonded.");
                        isBonded = true;
                        isBonding = false;
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        try {
                            Logger.c("VPosBluetoothbonding ...");
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        try {
                            if (isBonding == false) {
                                Logger.c("VPosBluetoothstart bond device");
                                BondHelper.createBond(device);
                                isBonding = true;
                            } else {
                                Logger.c("VPosBluetoothbond failed");
                                break;
                            }
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return isBonded;
            }
        } catch (Exception e) {
        }

        // An exception anywhere in the bonding check makes the device count as bonded.
        return true;
    }

    @Override
    public boolean isAvailable() {
        if (ConnectionState.getState() != ConnectionState.State.CONNECTED) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getPath() {
        return address;
    }

    /**
     * Needs an enabled adapter and a stored address. If the state is already CONNECTED it only
     * sets connected. Otherwise it may bond, starts a ConnectThread, and waits until CONNECTED,
     * CONNECTED_FAIL, an abort or the timeout.
     */
    @Override
    public boolean open() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        if (address == null || "".equals(address)) {
            return false;
        }
        if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {
            connected = true;
            return true;
        }
        // The abort flag is cleared so that an earlier close does not end this attempt at once.
        sockets.clear();
        setAborted(false);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        boolean paired = false;
        if (isWaitEnabled()) {
            Logger.c("isAutoBondBeforeConnect");
            // 解除绑定
            if (getMaxRetries() > 1 && getOffset() != 0) {
                Logger.c("conect bluetooth: " + getMaxRetries() + " ,: " + getOffset());

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BondHelper.removeBond(device);
                    Logger.c("removebond" + "+++++" + "BluetoothDevice");
                }

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // When pairing is required and fails, open returns false before any connection is
            // tried.
            paired = bondDevice(device);
            Logger.a("pair status:" + paired);
            if (!paired && getMaxRetries() != 1) {
                Logger.a("pair fail");
                return false;
            }
            if (!paired) {
                Logger.a("pair fail");
                return false;
            }
        }
        Logger.a("开始链接 +++++++++++++++++++++++");
        // CONNECTING replaces any CONNECTED_FAIL left by an earlier attempt, which the wait loop
        // would otherwise read as this attempt's failure.
        ConnectionState.setState(ConnectionState.State.CONNECTING);
        connectThread = new ConnectThread(device);
        connectThread.start();
        int timer = 0;
        while (true) {
            if (ConnectionState.getState() != ConnectionState.State.NOCONNECT) {
                if (ConnectionState.getState() == ConnectionState.State.CONNECTED) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logger.a("开启线程查询pos状态");
                    // The socket comes from the static ConnectThread.socket and is read only after
                    // the state reads CONNECTED.
                    readThread = new ReadThread(ConnectThread.socket, listener);
                    readThread.running = true;
                    readThread.start();
                    connected = true;
                    sockets.add(ConnectThread.socket);
                    break;
                }  else if (ConnectionState.getState() == ConnectionState.State.CONNECTED_FAIL) {
                    Logger.c("open false+++");
                    connected = false;
                    break;
                }
            }
            // A close() from another thread ends the wait with connected false.
            if (isAborted()) {
                connected = false;
                break;
            }

            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The counter rises once per pass, and each pass sleeps at least 1 ms. With
            // getTimeoutSec() of 5, the loop gives up after 5000 passes.
            if (timer++ >= (getTimeoutSec() * 1000)) {
                connected = false;
                Logger.a("时间超出连接");
                break;
            }

        }
        // On failure disconnectSocket is called, but it does work only when a read thread exists.
        if (!connected) {
            disconnectSocket();
            connectThread = null;
        }
        return connected;
    }

    /**
     * Success means only that the message was non-empty. With no read thread, nothing is sent but
     * true is still returned.
     */
    public final boolean sendChunk(String msg) {
        lastWriteOk = false;
        if (msg.length() > 0) {
            if (readThread != null) {
                readThread.send(msg);
            }
            lastWriteOk = true;
        }
        return lastWriteOk;
    }
    
    public void setSplitWrites(boolean splitWrites) {
    	this.splitWrites = splitWrites;
    }

    /**
     * Written by the reader thread and polled by the read methods. The size matches the 10240-byte
     * overflow check in onDataReceived.
     */
    public byte[] buffer = new byte[10240];
    public int bufferLength = 0;
    /**
     * Holds the last result of readPartialFrame between calls; dispatchFrame empties it after
     * taking a frame.
     */
    public byte[] frame = new byte[0];
    public boolean splitWrites = true;

    /**
     * Static accessors used by the inner StateListener to reach the buffer fields of a given
     * instance.
     */
    public static int getBufferLength(VPosBluetooth t) {
        return t.bufferLength;
    }

    public static int setBufferLength(VPosBluetooth t, int bufferLength) {
        t.bufferLength = bufferLength;
        return bufferLength;
    }

    public static byte[] getBuffer(VPosBluetooth t) {
        return t.buffer;
    }

    public static boolean isFrameComplete(VPosBluetooth t) {
        return t.isCompleteFrame();
    }

    public static void processFrame(VPosBluetooth t) {
        t.dispatchFrame();
    }
    
    /**
     * Only the length and the first four bytes are reset. A zero first byte is read as "no data"
     * by readUpdateResponse and as "no 'M' header" by isCompleteFrame. Later bytes keep stale
     * values but are overwritten from offset 0 as new data arrives.
     */
    @Override
    public void onReceiveDone() {
        bufferLength = 0;
        for (int i = 0; i < 4; i++) {
            buffer[i] = 0;
        }
    }
}
