/*
 * Connects to one remote Bluetooth device by address through BluetoothAdapterWrapper and turns the
 * bytes it receives into whole frames. Call setContext first to create the adapter, then setPath
 * for the address, then open to connect, which can also wait for bonding. After that each write
 * sends data and read polls for the reply. Received chunks are appended to readBuffer by
 * onDataReceived, and onReceiveDone clears that buffer before every send. read parses a 'D''P'
 * frame with an XOR check byte while upgrading, and a 0x4D length-prefixed frame otherwise. close
 * sets the aborted flag, which every polling loop checks so it can return.
 */
package app.bluetooth;

import android.content.Context;

import app.bluetooth.bridge.core.BluetoothAdapterWrapper;
import app.bluetooth.bridge.core.BluetoothRemoteDevice;

/**
 * The adapter only calls onDataReceived on this object while it is registered as a listener, which
 * open does and close, setPath and a failed open undo.
 */
public class BluetoothPort extends Link implements BluetoothAdapterWrapper.BluetoothPortInterface {
    /**
     * An empty address makes open return false before it touches the adapter.
     */
    public String address = "";//蓝牙地址
    /**
     * Set true only once the device reports itself connected, and write sends nothing while it is
     * false.
     */
    public boolean isOpen = false;//蓝牙是否打开

    /**
     * Both read methods return an empty array unless the last write reached sendData, so a read
     * that no write preceded cannot block.
     */
    public boolean isWriting = false;//是否已经写入
    public BluetoothRemoteDevice selectedDevice = null;
    public BluetoothAdapterWrapper adapter = null;
    /**
     * Stays true after the connect attempt only if the adapter was enabled and connect returned
     * true, and only then does open wait for bonding and connection.
     */
    public boolean isConnecting = false;//是否正在建立连接

    public Object lock = new Object();

    /**
     * Passed to adapter.connect, but open then overwrites it with 30 for its own poll loop, so a
     * value from setTimeoutSec applies to the first connect call only.
     */
    public int timeoutSeconds = 20;//连接超时时间,s

    public boolean isBonded = false;//是否已经完成配对
 
    public BluetoothListener bondListener;

    /**
     * Holds 10240 bytes, and any chunk that would not fit after readLength is dropped whole.
     */
    public byte[] readBuffer = new byte[1024*10];//接收的内容
    public int readLength = 0;// 读到数据的长度

    public BluetoothPort() {
    }


    /**
     * 关闭蓝牙连接
     *
     */
    @Override
    public void close() {
        Logger.info("VPosBluetooth_IVT: close isOpen: " + isOpen);
        // Setting the abort flag first lets readResponse, readRawFrame and the bond wait in open
        // leave their busy loops.
        setAborted(true);
        // The listener is unregistered only while open, and isOpen is cleared in every case.
        if ((adapter != null) && (isOpen)) {
            adapter.unregisterListener(this);
            synchronized (lock) {
                isOpen = false;
            }
        }
        synchronized (lock) {
            isOpen = false;
        }
    }

    @Override
    public void reset() {
        // Release errors are swallowed and the adapter is dropped, so open returns false until
        // setContext builds a new one.
        if (adapter != null) {
            try {
                adapter.release();
            } catch (Exception e) {
            }
        }
        adapter = null;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* 设置蓝牙地址，并断开当前的蓝牙连接*/
    @Override
    public void setPath(String path) {
        // A null or empty path clears the address and disconnects only when an adapter exists. Any
        // other path disconnects the current device and then stores the new address.
        if (null == path || "".equals(path)) {
            // 空
            address = "";
            try {
                if (adapter != null) {
                    if (isOpen) {
                        adapter.unregisterListener(this);
                    }
                    isOpen = false;
                    disconnectBluetooth();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isOpen = false;
            disconnectBluetooth();
            this.address =path;

        }
        // Clearing the device makes the next open create it from the current address.
        selectedDevice = null;
    }

    @Override
    public String getPath() {
        return address;
    }

    @Override
    public byte[] read() {
        if (isUpgrading()){
            return readResponse();
        }
        return readRawFrame();
    }

    /** 向蓝牙发送数据 */
    @Override
    public void write(byte[] b) {
        Logger.debug(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (selectedDevice != null && selectedDevice.isConnected()));
        // Cleared before the send so that a refused write leaves read returning empty.
        isWriting = false;
        if (isOpen) {
            onReceiveDone();// 写入前清空已读取的数据
            if ((selectedDevice != null)
                    && (adapter != null)
                    && (selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTED)) {
                // Data goes out only when the device's status is STATUS_CONNECTED, and only then
                // is isWriting set.
                adapter.sendData(selectedDevice, b, b.length);
                isWriting = true;
                Logger.debug("[write:" + ByteUtil.toHex(b) + "]");
            } else {
                Logger.info("VPosBluetooth_IVT: write error");
            }
        } else {
            Logger.info("VPosBluetooth_IVT: " + "BluetoothIBridgeDevice connected failed");
        }
    }

    /** 把已打开的蓝牙断开*/
    public final void disconnectBluetooth() {
        Logger.debug(">>>>>>>>>>>>disconnectbt");
        // Without an adapter, or with no selected device, this returns without waiting. Otherwise
        // it pauses 100 ms before and 300 ms after disconnecting.
        if (adapter == null) {
            return;
        }
        if (selectedDevice != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            adapter.disconnect(selectedDevice);
            Logger.debug("disconnect bt success ");
            // Dropping the device forces open to create a fresh one from the address.
            selectedDevice = null;

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /* 读取升级时的返回数据，帧头为'D''P'，第4、5字节为数据长度，第11字节为校验码 */
    public final byte[] readResponse() {
        byte b[] = new byte[]{};
        try {
            // The wait below spins without sleeping while the device reports connected. It returns
            // empty on abort, on a bad head, on a check mismatch, on disconnect or on any
            // exception.
            if (!isWriting) {//如果没有经过写操作，读为无效读取
                Logger.debug("Read:!isWrite");
                return b;
            }
            byte[] length = new byte[2];
            int lenght_int = 0;
            while (adapter != null &&((selectedDevice != null) && selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTED
                    || (selectedDevice != null && selectedDevice.isConnected()))) {
                if (isAborted()) {
                    return new byte[]{};
                }
                // The head is checked only once 6 bytes are buffered, because the length sits at
                // bytes 4 and 5, and lenght_int keeps its value across passes.
                if (readLength >= 6) {
                    if (readBuffer[0] != 68) {
                        Logger.debug("head[0] != 'D'");
                        return new byte[]{};
                    } else if (readBuffer[1] != 80) {
                        Logger.debug("head[1] != 'P'");
                        return new byte[]{};
                    } else {
                        for (int i = 4, j = 0; j < 2; i++, j++) {
                            if (isAborted()) {
                                Logger.debug("超时超时超时超时超时6");
                                return new byte[]{};
                            }
                            length[j] = this.readBuffer[i];
                        }
                        lenght_int = ByteUtil.bytesToInt(length);
                    }
                }
                // With a known length and under 13 bytes buffered, the loop keeps waiting without
                // testing the size.
                if (readLength < 13 && lenght_int != 0) {
                    continue;
                }
                // Total frame size is data length + 12. For example, length 4 needs 16 buffered
                // bytes; once the header is read, bytes past those 16 are left out of the frame.
                if (readLength == lenght_int + 12
                        || (lenght_int != 0 && readLength > lenght_int + 12)) {
                    byte[] buf = new byte[lenght_int + 12];// 12 = 数据以外的固定部分长度
                    System.arraycopy(this.readBuffer, 0, buf, 0, buf.length);// 源数组(拷贝自)，原数组起始位置，拷贝的目标数组，目标数组的起始位置，长度
                    Logger.debug("Read: " + ByteUtil.toHex(buf));
                    // 读取完成，接下来是判断校验码是否正确
                    byte crc = 0;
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
                        return new byte[]{};
                    }
                }
            }
            Logger.debug("VPosBluetooth_IVT: read >> is not connected");
            return b;
        } catch (Exception e) {
            Logger.error("Read:" + e.toString());
            b = new byte[]{};
            e.printStackTrace();
        }
        return b;
    }
    //读取以0x4D开头的数据帧，第1、2字节为数据长度
    public final byte[] readRawFrame(){
        byte[] b = new byte[] {};
        try {
            if (!isWriting) {
                return b;
            }
            // Spins without sleeping while the device reports either a connected status or
            // isConnected.
            int prevLength = 0;
            while ((adapter != null)
                    && ((selectedDevice != null) && ((selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTED) || (selectedDevice.isConnected())))) {
                int currentLength = readLength;
                if (currentLength > 0 && currentLength != prevLength) {
                    byte[] buffer = new byte[currentLength];
                    System.arraycopy(readBuffer, 0, buffer, 0, currentLength);
                }
                // A frame needs at least 4 bytes: head 0x4D, length high byte at index 1, length
                // low byte at index 2, and 4 bytes of overhead.
                if (currentLength > 3) {
                    if (readBuffer[0] == 0x4D) {
                        // The low length byte is read as unsigned, so (byte)0x85, which Java holds
                        // as -123, becomes 133.
                        int packetLength = readBuffer[2] >= 0 ? readBuffer[2] : 256 + readBuffer[2];
                        packetLength += readBuffer[1] * 256;
                        packetLength += 4;
                        // Bytes 4D 00 05 give 5 + 4 = 9, so the frame is returned once exactly 9
                        // bytes are buffered.
                        if (packetLength == currentLength) {
                            b = new byte[currentLength];
                            System.arraycopy(readBuffer, 0, b, 0, currentLength);
                            return b;
                        } else if (packetLength < currentLength) {
                            return b;
                        }
                    } else {
                        return b;
                    }
                }
                // 超时
                if (isAborted()) {
                    Logger.info("VPosBluetooth_IVT: read >> isNeedQuit");
                    return new byte[] {};
                }
                prevLength = currentLength;
            }
            Logger.debug("VPosBluetooth_IVT: read >> is not connected");
            return b;
        } catch (Exception e) {
            b = new byte[] {};
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public void onReceiveDone() {
        // The first four bytes cover the head and length bytes that the parsers read, so no header
        // left from an earlier frame survives the reset.
        readLength = 0;
        for (int i = 0; i < 4; i ++) {
            readBuffer[i] = 0;
        }
    }

    @Override
    public void setTimeoutSec(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public boolean isBonded() {
        return isBonded;
    }

    /**
     *
     * 打开蓝牙连接
     */
    @Override
    public boolean open() {
        // Clears any abort left by close so the loops below can run.
        setAborted(false);
        Logger.info("VPosBluetooth_IVT: open: " + isOpen);
        if (getPath() == null || "".equals(getPath())) {
            Logger.debug("VPosBluetooth_IVT: bluetooth address is null");
            return false;
        }
        if(adapter ==null){
            Logger.debug("VPosBluetooth_IVT: mAdapter is null");
            return  false;
        }
        // An existing device object is reused, and setPath and disconnectBluetooth are what clear
        // it.
        if (selectedDevice == null) {
            selectedDevice = BluetoothRemoteDevice.create(address);
        }
        Logger.debug("VPosBluetooth_IVT: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): "
                + selectedDevice.isConnected());
        if (!isOpen) {
            Logger.debug("VPosBluetooth_IVT: ___________registerDataReceiver");
            adapter.registerListener(this);
        }
        // A link that is already up is reported as open without another connect.
        if (selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTED
                && selectedDevice.isConnected()) {
            Logger.debug("VPosBluetooth_IVT: is connet----------------------");
            isOpen = true;
            return true;
        }
        synchronized (lock) {
            isOpen = false;
            isConnecting = true;
        }
        // A disabled adapter or a refused connect clears isConnecting, so open skips the waits and
        // goes straight to the failure cleanup.
        if (adapter.isEnabled()) {
            adapter.setWaitBond(isWaitEnabled());

            if (!adapter.connect(selectedDevice, timeoutSeconds)) {
                synchronized (lock) {
                    isConnecting = false;
                }
            }
        } else {
            synchronized (lock) {
                isConnecting = false;
            }
        }
        if (isConnecting) {
            isBonded = false;
            // When waiting is enabled, only STATE_BONDED lets the connect wait go on. Failure,
            // timeout, no bond or an abort all unregister, disconnect and return false.
            if (isWaitEnabled()) {
                boolean hasNotify = false;
                // Busy polls the bond state with no sleep. bondListener must be set when waiting is
                // enabled. onBonding fires once, and STATE_BONDNONE counts as failure.
                while (true) {
                    if (selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondStatus.STATE_BONDING) {
                        if (!hasNotify) {
                            hasNotify = true;
                            bondListener.onBonding();
                        }
                    } else if (selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondStatus.STATE_BONDED) {
                        isBonded = true;
                        bondListener.onBonded();
                        break;
                    } else if (selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondStatus.STATE_BONDFAILED) {
                        bondListener.onBondFailed();
                        break;
                    } else if (selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondStatus.STATE_BOND_OVERTIME) {
                        bondListener.onBondTimeout();
                        break;
                    } else if (selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondStatus.STATE_BONDNONE) {
                        bondListener.onBondFailed();
                        break;
                    }
                    if (isAborted()) {
                        adapter.cancelConnect();
                        break;
                    }
                }
                Logger.debug("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
                if (selectedDevice.getBondStatus() == BluetoothRemoteDevice.BondStatus.STATE_BONDED) {
                    // 配对成功，继续等待连接
                } else {
                    isOpen = false;
                    adapter.unregisterListener(this);
                    disconnectBluetooth();
                    return false;
                }
            } else {
                // Without bond waiting the device is treated as bonded.
                isBonded = true;
            }
            long begin, end;
            begin = System.currentTimeMillis();
            Logger.verbose("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + selectedDevice.getConnectStatus());
            // The abort flag and the timeout are reset here so the connect wait starts fresh. A
            // limit of 30 allows 3000 polls of 10 ms, about 30 seconds plus time spent in sleeps.
            setAborted(false);
            timeoutSeconds = 30;
            int i = 0;
            int count = 0;
            while (true) {
                if (isAborted()) {
                    isOpen = false;
                    break;
                }
                // The first STATUS_CONNECTFAILED sleeps 1.5 s, calls reconnect and restarts the
                // timeout count. A second one seen afterwards ends the wait as failed.
                if (selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTFAILED) {
                    Logger.verbose("connect status =  " + selectedDevice.getConnectStatus());
                    if (i == 1) {
                        isOpen = false;
                        break;
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    adapter.reconnect(selectedDevice);
                    i++;
                    count = 0;
                }
                // Success needs both the status and isConnected, then a 200 ms pause comes before
                // open returns true.
                if (selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTED
                        && selectedDevice.isConnected()) {
                    end = System.currentTimeMillis();
                    Logger.info(">>>>>>>>>>>>>>>>>connected time: " + (end - begin));
                    isOpen = true;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }// 超时
                else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                    if (count > timeoutSeconds * 100) {// 连接或者 启用超时
                        isOpen = false;
                        break;
                    }
                }
            }
            Logger.verbose(">>>>>connect end status =  " + selectedDevice.getConnectStatus());
        }
        // Every failed path that reaches here unregisters the listener and drops the device, so
        // the next open starts from the address again.
        if (adapter != null && !isOpen) {
            Logger.debug("VPosBluetooth_IVT:  is not open");
            adapter.unregisterListener(this);
            disconnectBluetooth();
        }
        return isOpen ;
    }






    /**
     * 返回当前是否能使用
     */
    @Override
    public boolean isAvailable() {
        // Requires both the connect status and isConnected, the same test open uses for success.
        if ((selectedDevice != null)
                && (selectedDevice.getConnectStatus() == BluetoothRemoteDevice.ConnectStatus.STATUS_CONNECTED)
                && (selectedDevice.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

 
    @Override
    public boolean setContext(Context ctx) {
        // The adapter is built only once. A later context is ignored while an adapter exists, and
        // false is returned only if the constructor throws.
        if(adapter ==null) {
            try {
                adapter = new BluetoothAdapterWrapper(ctx);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    //处理蓝牙返回的数据
    @Override
    public void onDataReceived(BluetoothRemoteDevice remoteDevice, byte[] recievedData, int length) {
        Logger.verbose("VPosBluetooth_IVT: onDataReceived>>len = "+length);
        // With readLength at 10200, a 50-byte chunk would end at 10250 and is discarded rather
        // than cut.
        if(readLength + length <= readBuffer.length){
            System.arraycopy(recievedData, 0, readBuffer, readLength, length);
            readLength += length;
        }
    }
 
}
