/*
 * Talks to a device over a USB serial chip and extracts frames from the bytes it returns. open
 * builds the driver that chipType names for usbDevice, opens its first port with the parameters
 * 115200, 8, 1, 0 and starts an IoManager on a single-thread executor. The IoManager's listener
 * passes every chunk to onDataBytes of the static instance, which appends it to readBuffer. When
 * the receiver flag is on, that chunk also triggers processFrame, which parses a 0x4D frame and
 * hands its fields to mode.onMessage. Otherwise read polls the buffer, using readUpdateResponse
 * during an upgrade and readFrame for other replies. The port and the connected flag are static,
 * so every instance shares them.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.bluetooth.usbserial.Ch340SerialDriver;
import app.bluetooth.usbserial.CdcAcmSerialDriver;
import app.bluetooth.usbserial.Cp21xxSerialDriver;
import app.bluetooth.usbserial.FtdiSerialDriver;
import app.bluetooth.usbserial.IoManager;
import app.bluetooth.usbserial.ProlificSerialDriver;
import app.bluetooth.usbserial.UsbSerialDriver;
import app.bluetooth.usbserial.UsbSerialPortHandle;

public class UsbSerialPort extends Link{
    public UsbDevice usbDevice;
    /**
     * Static, so closePort on any instance closes the port for all of them, and open reuses a port
     * left by an earlier call.
     */
    public static UsbSerialPortHandle port;
    public static boolean connected = false;
    /**
     * Must be set before open whenever usbDevice is, since switching on a null enum throws a
     * NullPointerException.
     */
    public  BluetoothListener.ChipType chipType;
    public UsbSerialDriver driver;
    public Object lock = new Object();
    public IoManager ioManager = null;

    public byte[] readBuffer = new byte[1024 * 10];//接收的内容
    /**
     * Volatile so that the polling loops in the read methods see the lengths that onDataBytes
     * stores.
     */
    public volatile int readLength = 0;// 读到数据的长度
    public boolean isWriting = false;//是否已经写入

    /**
     * A single thread, so one submitted IoManager runs at a time.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created on the first getInstance call, and incoming data always goes to this object rather
     * than to the listener's owner.
     */
    public static UsbSerialPort instance;
    public UsbSerialPort() {
    }
    public static void dispatchData(UsbSerialPort port, byte[] data) {
        port.onDataBytes(data);
    }

    public static UsbSerialPort getInstance() {
        if (null == instance) {
            instance = new UsbSerialPort();
        }
        return instance;
    }
    public static UsbSerialPort peekInstance() {
        return instance;
    }

    /**
     * Each chunk is handed to the static instance and then marks the port ready, which
     * readUpdateResponse waits for. Run errors are ignored.
     */
    public final IoManager.IoListener ioListener = new IoManager.IoListener(){


        @Override
        public void onNewData(byte[] data) {
            Logger.info("onNewData: "+ByteUtil.toHex(data));
            dispatchData(UsbSerialPort.peekInstance(),data);

            setReady(true);
        }

        @Override
        public void onRunError(Exception e) {

        }
    };


    @Override
    public void close() {
        Logger.info("[VPosOTG] close()");
        // Aborting first lets a polling read return once the port is gone.
        setAborted(true);
        synchronized (lock) {
            closePort();
            connected = false;
        }
    }

    @Override
    public String getPath() {
        // No path is used, since the device comes from usbDevice and setPath does nothing.
        return null;
    }

    @Override
    public void setPath(String path) {

    }

    @Override
    public void reset() {
        // Closes the port without setting the abort flag.
        closePort();
    }

    @Override
    public byte[] read() {
        // Any exception from either parser gives an empty array.
        try {
            if(isUpgrading()){
                Logger.debug("Read:readUpdateResponse");
                return readUpdateResponse();
            }else {
                return readFrame();
            }
        } catch (Exception e) {
            return new byte[]{};
        }
    }

    @Override
    public void write(byte[] data) {
        // With the receiver off, onDataBytes no longer calls processFrame, so the reply stays in
        // the buffer for read to poll.
        setReceiverEnabled(false);
        onWriteState(false);
        if (!TextUtils.isEmpty(ByteUtil.toHex(data))) {
            Logger.error("Write:" + ByteUtil.toHex(data));
        }
        // The bytes travel as hex text and sendString turns them back into bytes with hexToBytes.
        sendString(ByteUtil.toHex(data));
        onWriteState(true);
    }

    public final byte[] readUpdateResponse() {
        byte b[] = new byte[]{};
        try {
            // The loop below spins without sleeping while a port exists. It returns empty on
            // abort, on a wrong 'D''P' head, on a check mismatch, on loss of the port or on an
            // exception, and each failure is also recorded to AppLog.
            if (!isWriting) {//如果没有经过写操作，读为无效读取
                Logger.debug("Read:!isWrite");
                AppLog.getInstance().record("Read:!isWrite");
                return b;
            }
            byte[] length = new byte[2];
            int lenght_int = 0;
            while (port != null) {
                if (isAborted()) {
                    return new byte[]{};
                }
                // Nothing is parsed while the buffer is empty or while the listener has not yet
                // marked the last chunk ready.
                if (readLength == 0) continue;
                if(!isReady()) continue;
                if (readLength >= 6) {
                    Logger.debug("head[0]  == " + readBuffer[0]);
                    if (readBuffer[0] != 68) {
                        Logger.debug("head[0] != 'D'");
                        AppLog.getInstance().record( "read_buf_len = "+readLength+"head[0]  == "+readBuffer[0]+"head[0] != 'D'");
                        return new byte[]{};
                    } else if (readBuffer[1] != 80) {
                        Logger.debug("head[1] != 'P'");
                        AppLog.getInstance().record( "read_buf_len = "+readLength+"head[0]  == "+readBuffer[0]+"head[1] != 'P'");
                        return new byte[]{};
                    } else {
                        for (int i = 4,j=0; j < 2; i++,j++) {
                            if (isAborted()) {
                                Logger.debug("超时超时超时超时超时6");
                                AppLog.getInstance().record( "超时超时超时超时超时6");
                                return new byte[]{};
                            }
                            length[j] = readBuffer[i];
                        }
                        lenght_int = ByteUtil.bytesToInt(length);
                    }
                }
                // With a known length but fewer than 13 bytes, keep waiting. The frame is data
                // length plus 12 bytes, so length 4 completes at 16 bytes.
                if (readLength < 13 && lenght_int != 0) {
                    continue;
                }
                if (readLength == lenght_int + 12
                        || (lenght_int != 0 && readLength > lenght_int + 12)) {
                    byte[] buf = new byte[lenght_int + 12];// 12 = 数据以外的固定部分长度
                    System.arraycopy(readBuffer, 0, buf, 0, buf.length);// 源数组(拷贝自)，原数组起始位置，拷贝的目标数组，目标数组的起始位置，长度
                    Logger.debug("Read: " + ByteUtil.toHex(buf));
                    // 读取完成，接下来是判断校验码是否正确
                    byte crc = 0;
                    // XOR of all bytes except index 11, which must equal byte 11 for the frame to
                    // be returned.
                    for (int crc_i = 0; crc_i < buf.length; crc_i++) {
                        if (crc_i != 11) {
                            crc ^= buf[crc_i];
                        }
                    }
                    Logger.debug("crc: " + crc + ", check: " + buf[11]);
                    if (crc == buf[11]) {
                        return buf;
                    } else {
                        Logger.debug("-------crc error------------- " + crc);
                        AppLog.getInstance().record("-------crc error------------- " + crc);
                        return new byte[]{};
                    }
                }
            }
            Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
            AppLog.getInstance().record( "[VPosBluetooth_2mode--]read >> is not connected");
            return b;
        } catch (Exception e) {
            AppLog.getInstance().record(e.toString());
            Logger.error("Read:" + e.toString());
            b = new byte[]{};
        }
        return b;
    }

    public final byte[] readFrame(){
        byte[] b = new byte[] {};
        try {
            // Polling runs when either the receiver flag is on or a write succeeded, and stops
            // only on a frame, a malformed buffer, abort or port loss.
            if (!isReceiverEnabled() && !isWriting) {
                return b;
            }
            int prevLength = 0;
            while (true) {
                if (port == null) {
                    Logger.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[] {};
                }
                int currentLength = readLength;
                if (currentLength > 0 && currentLength != prevLength) {
                    byte[] buffer = new byte[currentLength];
                    System.arraycopy(readBuffer, 0, buffer, 0, currentLength);
                }
                int packetLength = 0;
                if (currentLength > 3) {
                    // Frame size is byte 1 times 256, plus byte 2 read as unsigned, plus 4. Bytes
                    // 4D 00 05 complete at 9 buffered bytes, and a larger buffer or a different
                    // first byte ends with an empty result.
                    if (readBuffer[0] == 0x4D) {
                        packetLength = readBuffer[2] >= 0 ? readBuffer[2] : 256 + readBuffer[2];
                        packetLength += readBuffer[1] * 256;
                        packetLength += 4;
                        if (packetLength == currentLength) {
                            b = new byte[currentLength];
                            System.arraycopy(readBuffer, 0, b, 0, currentLength);
                            break;
                        } else if (packetLength < currentLength) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // 超时
                if (isAborted()) {
                    Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[] {};
                }
                prevLength = currentLength;
            }
        } catch (Exception e) {
            b = new byte[]{};
            e.printStackTrace();
        }
        Logger.info("Read:" + ByteUtil.toHex(b));
        return b;
    }

    public int lastFrameLength = 0;
    public int prevLength = 0;
    public byte[] frame = new byte[] {};
    /**
     * A single non-blocking pass that keeps its state in lastFrameLength, prevLength and frame. It
     * returns null when no port exists, and frame otherwise, which stays empty until a whole frame
     * is buffered.
     */
    public final byte[] readRawFrame(){
        try {
            if (port == null) {
                Logger.debug("mConnService is null");
                return null;
            }
            int currentLength = readLength;
            if (currentLength > 0 && currentLength != prevLength) {
                byte[] buffer = new byte[currentLength];
                System.arraycopy(readBuffer, 0, buffer, 0, currentLength);
            }
            prevLength = currentLength;
            if (currentLength > 3) {
                if (readBuffer[0] == 0x4D) {
                    lastFrameLength = readBuffer[2] >= 0 ? readBuffer[2] : 256 + readBuffer[2];
                    lastFrameLength += readBuffer[1] * 256;
                    lastFrameLength += 4;
                    if (lastFrameLength == currentLength) {
                        frame = new byte[currentLength];
                        System.arraycopy(readBuffer, 0, frame, 0, currentLength);
                    } else if (lastFrameLength < currentLength) {
                        // 长度异常，返回1字节由processFrame清空缓存
                        return new byte[1];
                    }
                } else {
                    // A first byte other than 0x4D never starts a frame, so 1 byte goes back for
                    // processFrame to clear the buffer. An incomplete buffer returns frame, which
                    // processFrame empties once it takes a frame.
                    return new byte[1];
                }
            }
            // 超时
            if (isAborted()) {
                Logger.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                // An abort discards any frame kept from this or an earlier pass.
                frame = new byte[] {};
            }
        } catch (Exception e) {
            frame = new byte[] {};
            e.printStackTrace();
        }
        return frame;
    }

    public void processFrame(){
        byte[] b = readRawFrame();
        // A null or 1-byte result clears the receive buffer and stops here. An empty one, a frame
        // not yet complete, keeps the buffer for the next chunk unless the read was aborted.
        if(b==null){
            Logger.debug("没有连接");
            onReceiveDone();
            return;
        }
        if(b.length == 0){
            Logger.debug("b.length == 0");
            if (isAborted()) {
                onReceiveDone();
            }
            return;
        }else if(b.length == 1){
            Logger.debug("b.length ==1");
            onReceiveDone();
            return;
        }
        // Turning the receiver off stops further chunks from starting another processFrame until
        // this frame is handled.
        setReceiverEnabled(false);//读到数据了开始处理所以清空接收状态
        Logger.error("doTrade()setReceiver(false);");
        // Reset so that the next frame is measured from scratch in an empty buffer, and the
        // frame just taken is not returned again.
        lastFrameLength = 0;
        prevLength = 0;
        this.frame = new byte[] {};
        onReceiveDone();
        ResponseFrame frame = parsePacket(b);
        if (null != frame) {
            if (!frame.isError()) {
                // Byte 2 is the mode, byte 3 a data length n, and the next n bytes become a
                // String. Then one length byte m is followed by m bytes logged as hex. With n = 3
                // the data ends at index 6, m is at index 7, and the hex part starts at index 8.
                int mod = ByteUtil.bytesToInt(frame.slice(2, 1));
                int len = ByteUtil.bytesToInt(frame.slice(3, 1));
                String data = new String(frame.slice(4, len));
                int index = 4;
                index += len;
                len = ByteUtil.bytesToInt(frame.slice(index, 1));
                index++;
                String mac = ByteUtil.toHex(frame.slice(index, len));
                Logger.debug("mod:"+mod);
                if(mode != null){
                    mode.onMessage(mod, data, mac);
                }
                Logger.debug("MESSAGE_READ:" + ByteUtil.toHex(b));
                // The receiver comes back on only after a frame that is not an error. A null or
                // error result leaves it off.
                setReceiverEnabled(true);
            }
        }

    }
    @Override
    public boolean isAvailable() {
        // Reports the static flag, which open sets and closePort clears.
        return connected;
    }

    public final void closePort() {
        // The IoManager is stopped before the port closes, and close errors are ignored because
        // the port is dropped either way.
        stopIoManager();
        try {
            if (port == null) {
                connected = false;
                return;
            }
            port.close();
        } catch (IOException ignored) {
        }
        port = null;
        connected = false;
    }

    public final void stopIoManager() {
        if (ioManager != null) {
            try {
                ioManager.stop();
            } catch (Exception ignored) {
            }
            ioManager = null;
        }
    }

    public final void startIoManager() {
        // Nothing is started without an open port.
        if (port != null) {
            Logger.info( "Starting io manager ..");
            ioManager = new IoManager(port, ioListener);
            executor.submit(ioManager);
        }
    }

    public final void restartIoManager() {
        // Stopping first keeps a single IoManager reading the port.
        stopIoManager();
        startIoManager();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean open(){
        Logger.verbose("dsp open+++");
        onUpgradeState(true);
        // An open port is reused, and the upgrade state set just above applies either way.
        if (connected) {
            return true;
        }
        if (null != usbDevice) {
            Logger.debug("usbdevice 22======" + usbDevice);
            // A driver is built only when no shared port exists. Chip types without their own case
            // fall back to CDC ACM.
            if (port == null) {
                switch (chipType) {
                    case FTDI:
                        driver = new FtdiSerialDriver(usbDevice);
                        break;
                    case CH340:
                        driver = new Ch340SerialDriver(usbDevice);
                        break;
                    case CDCACM:
                        driver = new CdcAcmSerialDriver(usbDevice);
                        break;
                    case CP21XX:
                        driver = new Cp21xxSerialDriver(usbDevice);
                        break;
                    case PROLIFIC:
                        driver = new ProlificSerialDriver(usbDevice);
                        break;
                    default:
                        driver = new CdcAcmSerialDriver(usbDevice);
                        break;
                }
                // Only the driver's first port is used.
                port = driver.getPorts().get(0);
                Logger.verbose("sPort" + port);
            }
        } else {
            Logger.debug("usbdevice======" + usbDevice);
            connected = false;
            return false;
        }

        // getContext must return a context here, because the USB service is looked up on it.
        UsbManager usbManagerst = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection;
        Logger.debug("=====device:" + port.getDeviceInfo().getUsbDevice());
        connection = usbManagerst.openDevice(port.getDeviceInfo().getUsbDevice());
        // UsbManager.openDevice gives null when the device cannot be opened. The port object is
        // kept in that case, so the next open reuses it.
        if (connection == null) {
            Logger.verbose("Opening device failed===");
            return false;
        }
        try {
            port.open(connection);
            port.setParameters(115200, 8, 1, 0);

        } catch (IOException e) {
            Logger.info("OTG USB OPEN EXC e: " + e.getMessage());
            if (port != null) {
                try {
                    port.close();
                } catch (IOException ignored) {
                }
                port = null;
            }
            return false;
        }
        // Reading starts only after the port is configured, and connected is set once it runs.
        restartIoManager();
        connected = true;
        return true;
    }

    /**
     * 处理接收到的数据
     */
    public final synchronized void onDataBytes(byte[] recievedData) {
        // Null or empty chunks are ignored. A chunk that would overflow the 10240-byte buffer is
        // dropped whole.
        if ((null != recievedData) && (recievedData.length > 0)) {
            int buffLength = recievedData.length;
            if (readLength + buffLength <= readBuffer.length) {
                System.arraycopy(recievedData, 0, readBuffer, readLength, buffLength);
                if(recievedData[0] != readBuffer[readLength]){
                    setReady(false);
                }
                readLength += buffLength;
                byte[] log= new byte[buffLength];
                System.arraycopy(recievedData,0,log,0,buffLength);
                Logger.debug("MESSAGE_READ" + ">>"+buffLength+", "
                        + ByteUtil.toHex(log));
                // With the receiver on, each chunk clears the abort flag and tries to take a
                // complete frame straight away.
                if(isReceiverEnabled()){
                    setAborted(false);
                    processFrame();
                }
            }
        }
    }

    public final void sendString(String pinCode) {
        // The buffer is cleared before sending so the reply is parsed from index 0.
        onReceiveDone();
        isWriting = false;
        try {
            if (null != port) {
                // A negative result, an exception or a missing port leaves isWriting false, so
                // read then returns empty.
                int result = port.write(ByteUtil.hexToBytes(pinCode), 5000);
                if (result < 0) {
                    isWriting = false;
                } else {
                    isWriting = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isWriting = false;
        }
    }

    @Override
    public synchronized void onReceiveDone() {
        readLength = 0;
        for (int i = 0; i < 4; i ++) {
            readBuffer[i] = 0;
        }
    }
}
