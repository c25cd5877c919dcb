/*
 * Builds request and reply handling on top of a byte channel whose open, close, read and write
 * come from subclasses. A reply is awaited by starting a ReceiveTask thread that blocks in read(),
 * while the caller polls the received flag one millisecond at a time; on timeout the caller sets
 * aborted, interrupts the thread and joins it. receiveCommandWaitResult() adds follow-up exchanges
 * for 0x23 and 0x36 replies, and upgradeProcess() executes a type-length-value script held in
 * upgradeData. The flags aborted, received and upgrading, along with lastPacket and rxBuffer, are
 * shared between the caller thread, the reader thread and the subclass parser.
 */
package app.bluetooth;

import android.content.Context;

abstract public class VposChannel {

    public Context context;
    /**
     * Set by ReceiveTask after read() returns; the waiting loops end on it.
     */
    public boolean received = false;
    /**
     * Stop signal shared with the subclass read loop: waiters set it on timeout, and the parser
     * sets it on bad data.
     */
    public boolean aborted = false;
    public boolean skipQuery;//跳过查询
    /**
     * Frame from the latest read, or the merged frame built by receiveCommandWaitResult().
     */
    public Frame lastPacket = null;
    /**
     * When true, the subclass parses replies as DP frames; sendCommand() clears it, and
     * upgradeProcess() sets it for step 0x11.
     */
    public boolean upgrading = false;
    /**
     * Raw bytes of the latest read(); receiveUpgradeData() returns this array unparsed.
     */
    public byte[] rxBuffer = new byte[0];
    public boolean receiverEnabled = true;
    public boolean waitEnabled = true;
    public int timeoutSec = 20;
    /**
     * Added as extra seconds to the waits in receiveCommandWaitResult(), except the 2-second wait
     * after a missed 0x23 follow-up.
     */
    public int retryCount = 5;
    public Callback callback;
    public boolean ready;
    public int offset = 0;
    public BluetoothListener mode;

    public VposChannel() {
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isWaitEnabled() {
        return waitEnabled;
    }

    public boolean isReceiverEnabled() {
        return receiverEnabled;
    }

    public boolean isReady() {
        return ready;
    }

    public int getTimeoutSec() {
        return timeoutSec;
    }

    public void setMode(BluetoothListener listener) {
        this.mode = listener;
    }

    static public void sleepMs(int pause) {
        try {
            Thread.sleep(pause);
        } catch (InterruptedException e) {
            Logger.debug("Vpos sleepMs: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * These static helpers let ReceiveTask set the outer instance's fields from its own thread.
     */
    static public Frame setLastPacket(VposChannel x, Frame frame) {
        x.lastPacket = frame;
        return x.lastPacket;
    }

    static public Frame readPacket(VposChannel vpos) {
        return vpos.receivePacket();
    }

    static public boolean setReceived(VposChannel x, boolean flag) {
        x.received = flag;
        return x.received;
    }

    public final void send(final byte[] m) {
        write(m);
    }

    public void setAborted(boolean flag) {
        aborted = flag;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public void onUpgradeState(boolean f) {

    }

    public void onWriteState(boolean f) {

    }

    public void onPacketState(boolean f) {

    }

    public void onReceiveDone() {

    }

    public void applyMode(BluetoothListener.ConnectMode m) {

    }

    public void setUpgrading(boolean flag) {
        this.upgrading = flag;
    }

    // Starts a reader thread and waits up to sec seconds for a packet
    public final ApduResponse receiveCommand(int sec) {
        // clearState() has to run before the thread starts: a received flag left true from the
        // last exchange would end the wait at once with the old packet.
        clearState();
        ApduResponse response = null;
        Thread thread = new Thread(new ReceiveTask());
        thread.start();
        // Each pass sleeps 1 ms, so sec = 5 allows 5000 passes; the real wait is at least that and
        // longer when sleeps overrun.
        int tie = sec * 1000;
        while (!received) {
            tie--;
            sleepMs(1);
            // The wait also ends early when another path sets aborted, such as the subclass parser
            // rejecting a frame.
            if (tie != 0 && !this.isAborted()) {
                continue;
            }
            Logger.debug("[Vpos] receiveCommand: timeout: "
                    + this.isAborted() + ", tie: " + tie);
            try {
                // Setting aborted lets the subclass read loop see the stop and return, which
                // join() waits for.
                this.setAborted(true);
                thread.interrupt();
                thread.join();
            } catch (Exception ex) {
                Logger.debug("-111111111111111");
                ex.printStackTrace();
                return null;
            }
            Logger.debug("--------------receiveCommand-----------");
            return null;
        }
        // A response is built only from a packet that has bytes and passes isValid(); an empty
        // packet gives null, and an invalid one gives null after onPacketState(true).
        Frame frame = this.lastPacket;
        if (frame != null) {
            byte[] data = frame.getBytes();
            if (data.length != 0) {
                if (lastPacket.isValid()) {
                    response = new ApduResponse(lastPacket);
                    this.onPacketState(false);
                } else {
                    Logger.debug("Vpos: read packet crc error");
                    this.onPacketState(true);
                }
            }
        }
        return response;
    }

    /**
     * Runs on its own thread: it stores the packet from read() and only then sets received, so the
     * waiter finds lastPacket filled. An exception leaves received false, and the waiter runs
     * until its timeout.
     */
    public class ReceiveTask implements Runnable {

        @Override
        public void run() {
            try {
                setLastPacket(VposChannel.this, readPacket(VposChannel.this));
                setReceived(VposChannel.this, true);
                Logger.info("receivePacketOk====true");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("Vpos: receivePacket Exception");
            }
        }
    }

    /**
     * Waits n + retryCount seconds for a reply. A 0x23 reply starts query rounds: it sends command
     * 34 and waits again, and if that wait yields nothing it sends command 34 with 12 and takes
     * one 2-second reply. A 0x36 reply starts collection: it sends command 54 for each further
     * part and appends the data into a 20480-byte buffer. Each return path calls onReceiveDone()
     * and re-enables the receiver.
     */
    public ApduResponse receiveCommandWaitResult(int n) {
        int pkg_len = 0;
        int indexPkg = 0;
        ApduResponse response = null;
        try {
            response = receiveCommand(n + retryCount);
            if (response == null) {
                Logger.debug("[Vpos] receiveCommandWaitResult time out");
            }
            if (response == null) {
                this.setReceiverEnabled(true);
                this.onReceiveDone();
                Logger.error("receiveCommandWaitResult(1)setReceiver(true);");
                return response;
            }
            setAborted(false);
            // tic counts loop passes, not time, since each pass also waits for a reply; with n =
            // 10 and retryCount = 5 it allows 15000 passes.
            int tic = (n + retryCount) * 1000;
            // keep querying while the reader answers 0x23
            while (response.getCommand() == 0x23 && !skipQuery) {
                Logger.debug("uc.commandID--查询等待等待中");
                tic--;
                sleepMs(1);
                if (tic == 0 || this.isAborted()) {
                    response = null;
                    break;
                }
                sendCommand(new ApduCommand(34, 0, 0, 15));
                // a receive that throws leaves no response
                response = null;
                // Example: n = 10 and retryCount = 5 give a wait of 15 + 5 + 8 = 28 seconds for
                // the next reply.
                response = receiveCommand(15 + retryCount + (n - 2));
                // A reply, which may again be 0x23, runs another round; skipQuery also goes back
                // to the loop condition, which then ends the loop.
                if (response != null || skipQuery) {
                    continue;
                }
                sendCommand(new ApduCommand(34, 0, 0, 12));
                response = receiveCommand(2);
                break;
            }
            if (response == null || response.getCommand() != 0x36) {
                this.onReceiveDone();
                this.setReceiverEnabled(true);
                return response;
            }
            // P1 and P2 of the first part are kept for the merged frame.
            byte c = response.getP1();
            byte p = response.getP2();

            tic = 20 * 1024;
            pkg_len = response.getDataLength();
            byte[] wholePkg = new byte[tic];
            // Each part must fit the space left in the buffer; a part that would overflow ends
            // collection with null.
            if (pkg_len < 0 || pkg_len > wholePkg.length) {
                this.onReceiveDone();
                this.setReceiverEnabled(true);
                return null;
            }
            System.arraycopy(response.getData(indexPkg,
                    pkg_len), 0, wholePkg, indexPkg, pkg_len);
            indexPkg += pkg_len;
            tic = 15000;
            // collect the following parts while the reader answers 0x36
            while (response.getCommand() == 0x36) {
                tic--;
                sleepMs(10);
                if (tic == 0 || isAborted()) {
                    response = null;
                    break;
                }
                sendCommand(new ApduCommand(54, 0, 0, 15));
                response = null;
                response = receiveCommand(15 + retryCount);
                if (response == null) {
                    break;
                }
                // The reply that ends the loop, whose command is no longer 0x36, still has its
                // data appended before the condition is checked.
                int partLen = response.getDataLength();
                if (partLen < 0 || partLen > wholePkg.length - indexPkg) {
                    response = null;
                    break;
                }
                System.arraycopy(response.getData(0,
                        response.getDataLength()), 0, wholePkg, indexPkg,
                        response.getDataLength());
                indexPkg += response.getDataLength();
            }
            // Example: parts of 1000, 1000 and 500 bytes become one 0x24 frame with 2500 data
            // bytes and the first part's P1 and P2. A timeout, abort or oversized part leaves
            // response null, so no frame is built.
            if (response != null) {
                byte[] wholePkg2 = new byte[indexPkg];
                System.arraycopy(wholePkg, 0, wholePkg2, 0, indexPkg);
                lastPacket = new Frame(20 * 1024);
                lastPacket.setCommand((byte) 0x24);
                lastPacket.setP1(c);
                lastPacket.setP2(p);
                lastPacket.setTimeout((byte) 15);
                lastPacket.setData(wholePkg2);
                lastPacket.build();
                response = new ApduResponse(lastPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Vpos: receiveCommandWaitResult Exception");
            response = null;
        }
        this.onReceiveDone();
        this.setReceiverEnabled(true);
        return response;
    }

    public void setWaitEnabled(boolean f) {
        this.waitEnabled = f;
    }

    public void setReceiverEnabled(boolean f) {
        Logger.debug("setReceiver;;;;;;;;;;;;;;;;;; " + f);
        this.receiverEnabled = f;
    }

    /**
     * 跳过是否查询
     *
     * @param f
     */
    public void setSkipQuery(boolean f) {
        skipQuery = f;
    }

    public void setReady(boolean f) {
        this.ready = f;
    }

    /**
     * Wraps raw bytes with no thread or wait: no bytes gives null, and an invalid frame gives null
     * after onPacketState(true).
     */
    public ApduResponse parsePacket(byte[] r) {//把接受的数据包装为appduResponse
        ApduResponse response = null;
        Frame frame = new Frame(r);
        if (frame.getBytes().length == 0) {
            return null;
        }
        if (frame.isValid()) {
            response = new ApduResponse(frame);
            Logger.debug("[READ:" + ByteUtil.toHexString(response.getBytes()) + "]");
            this.onPacketState(false);
        } else {
            Logger.debug("Vpos: read packet crc error");
            this.onPacketState(true);
        }
        return response;
    }

    public void setTimeoutSec(int n) {
        timeoutSec = n;
    }

    public int maxRetries = 1;

    public void setMaxRetries(int n) {
        maxRetries = n;
    }

    public void setOffset(int n) {
        offset = n;
    }

    public boolean verifyEnabled = true;

    /**
     * 清除内部变量
     */
    public final void clearState() {
        // Resetting aborted keeps a stop left from the last timeout from ending the new wait at
        // once.
        this.setAborted(false);
        lastPacket = null;
        this.onPacketState(false);
        received = false;
        rxBuffer = new byte[0];
    }

    /**
     * Android ==> VPOS
     *
     * @param m
     */
    public void sendCommand(ApduCommand m) {
        this.onWriteState(false);
        // Clearing upgrading makes the subclass parse the reply as a normal frame, not a DP frame.
        this.setUpgrading(false);
        send(m.getBytes());
    }

    /**
     * VPos初始化
     */
    public boolean setContext(Context m) {
        this.context = m;
        return true;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * Runs on the ReceiveTask thread; the raw bytes stay in rxBuffer for receiveUpgradeData(),
     * while the Frame goes on to lastPacket.
     */
    public final Frame receivePacket() {
        Logger.debug("receivePacket====");
        rxBuffer = read();
        return new Frame(rxBuffer);
    }

    /**
     * Uses the same thread-and-poll wait as receiveCommand(), but returns the raw rxBuffer with no
     * frame validation; a timeout or abort returns an empty array.
     */
    public byte[] receiveUpgradeData(int sec) {
        Thread thread = null;
        byte[] ret = new byte[0];
        clearState();
        thread = new Thread(new ReceiveTask());
        thread.start();
        int tie = sec * 1000;
        while (!received) {
            tie--;
            sleepMs(1);
            if (tie != 0 && !this.isAborted()) {
                continue;
            }
            Logger.debug("[Vpos] receiveUpgradeData: timeout");
            AppLog.getInstance().log("[Vpos] receiveUpgradeData: timeout");
            this.setAborted(true);
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ex) {
            }
            Logger.debug("[Vpos] receiveUpgradeData: timeout end");
            return ret;
        }
        ret = this.rxBuffer;
        return ret;
    }

    public enum UpgradeResult {
        SUCCESS,        //success
        FAIL,           //FAIL
        LOWPOWER,       //LowPower
        PACKED_ERROR,    //Verification and error
        AGAIN,        //Read It Again
        USBRECONNECT       //Usb Reconnect
    }

    /**
     * Runs the script from its current position, then closes the channel, clears the path and
     * clears the upgrading flag whatever the result.
     */
    public UpgradeResult upgrade(String path, boolean f) {
        UpgradeResult ret = upgradeProcess(null, 0, path, f);
        this.close();
        this.setPath("");
        this.setUpgrading(false);
        return ret;
    }

    /**
     * Reads records from upgradeData at upgradeOffset: one type byte T, two length bytes that
     * ByteUtil.bytesToInt turns into L, then L value bytes. Each record moves upgradeOffset
     * forward and lowers remaining by 3 + L, and the loop ends only when remaining is exactly 0,
     * so remaining has to equal the total size of the records left. Example: a record with L = 4
     * moves upgradeOffset from 0 to 7 and lowers remaining by 7.
     */
    public final UpgradeResult upgradeProcess(byte[] data, int msTimeoutDefault,
                                         String address, boolean f) {
        int remain = 0;
        Logger.warn("Vpos UpgradeProcess address: " + address);

        do {
            // Fewer than three bytes left for a record header ends the script with FAIL.
            if (this.upgradeOffset + 3 > this.upgradeData.length) {
                return UpgradeResult.FAIL;
            }
            byte T = this.upgradeData[this.upgradeOffset];
            byte[] byte_len = new byte[]{
                    this.upgradeData[this.upgradeOffset + 1],
                    this.upgradeData[this.upgradeOffset + 2],
            };
            int len = ByteUtil.bytesToInt(byte_len);
            byte[] V = new byte[len];
            try {
                System.arraycopy(this.upgradeData, this.upgradeOffset + 3, V, 0, len);
            } catch (Exception ee) {
                if (ee instanceof ArrayIndexOutOfBoundsException) {
                    return UpgradeResult.FAIL;
                }
            }
            Logger.debug("g_UpgPackDataIndex: " + this.upgradeOffset + "T: " +
                    T + " ,L: " + len + " ,V: " + ByteUtil.toHexString(V));
            this.upgradeOffset += (3 + len);
            this.remaining -= (3 + len);
            Logger.debug("开始升级-----------");
            // Unknown types are skipped; a failing step returns at once, leaving upgradeOffset
            // just past the failing record.
            switch (T) {
                case 0x01://Waitting Connection
                    Logger.debug("升级Waitting Connection ...");
                    if (f) {
                        AppLog.getInstance().log("升级Waitting Connection ...");
                    }
                    try {
                        // Waits up to 5 seconds for any data; what arrives, if anything, is not
                        // checked.
                        this.receiveUpgradeData(5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppLog.getInstance().log("握手断开");
                        return UpgradeResult.FAIL;
                    }
                    break;
                case 0x02://休眠
                    Logger.debug("休眠Thread.sleep(" + ByteUtil.bytesToInt(V) + ")");
                    try {
                        // V holds the pause in seconds.
                        Thread.sleep(ByteUtil.bytesToInt(V) * 1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    Logger.debug("----------->升级后");
                    break;
                case 0x03://Open Link//打开连接
                    Logger.debug("打开连接open ...");
                    if (f) {
                        AppLog.getInstance().log("打开连接open ...");
                    }
                    // Waits 3000 ms, or 500 ms when f is set, before opening address; up to three
                    // open() attempts follow, 500 ms apart, each preceded by mode.reconnect() when
                    // f is set.
                    try {
                        if (!f) {
                            Thread.sleep(3000);
                        } else {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    this.setPath(address);
                    boolean success = false;
                    if (f) {
                        this.mode.reconnect();
                    }
                    success = this.open();
                    Logger.debug("+++++++++++++++111111111: open f = " + success);
                    if (f) {
                        AppLog.getInstance().log("+++++++++++++++111111111: open f = " + success);
                    }
                    if (!success) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (f) {
                            this.mode.reconnect();
                        }
                        success = this.open();
                        Logger.debug("+++++++++++++++222222222: open f = " + success);
                        if (f) {
                            AppLog.getInstance().log("+++++++++++++++22222222222: open f = " + success);
                        }
                        if (!success) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (f) {
                                this.mode.reconnect();
                            }
                            success = this.open();
                            Logger.debug("+++++++++++++++33333333: open f = " + success);
                            if (f) {
                                AppLog.getInstance().log("+++++++++++++++33333333333: open f = " + success);
                            }
                            if (!success) {
                                Logger.warn("+++++++++++++++4444444: open f = " + success);
                                if (f) {
                                    AppLog.getInstance().log("+++++++++++++++444444444444: open f = " + success);
                                }
                                // After the third failed attempt, f chooses USBRECONNECT over
                                // FAIL.
                                if (f) {
                                    AppLog.getInstance().log("device open error");
                                    return UpgradeResult.USBRECONNECT;
                                }
                                return UpgradeResult.FAIL;
                            }
                        }
                    }
                    break;
                case 0x04://Close Link
                    Logger.debug("关闭连接open ...");
                    if (f) {
                        AppLog.getInstance().log("关闭连接open ...");
                    }
                    this.close();
                    this.setPath("");
                    break;
                case 0x11://设置更新模式
                    //设置升级标志，读取数据改用readDpFrame
                    this.setUpgrading(true);
                    if (f) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // With upgrading set, the reply is parsed as a DP frame; it must be non-empty
                    // with byte 6 equal to 0. A reply of 1 to 6 bytes throws on that index and
                    // lands in the catch, which also returns FAIL.
                    this.write(V);
                    if (f) {
                        AppLog.getInstance().log("Write: " + ByteUtil.toHexString(V));
                    }
                    try {
                        byte[] response = this.receiveUpgradeData(5);
                        Logger.debug("Read: " + ByteUtil.toHexString(response));
                        if (f) {
                            AppLog.getInstance().log("Read: " + ByteUtil.toHexString(response));
                        }
                        if (response.length == 0 ||
                                response[6] != 0) {
                            Logger.warn("0x11升级失败");
                            Logger.warn("data legth:" + response.length);
                            Logger.warn("data [6]:" + response[6]);
                            if (f) {
                                AppLog.getInstance().log("0x11升级失败");
                            }
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        if (f) {
                            AppLog.getInstance().log("0x11升级失败" + e.toString());
                        }
                        Logger.error("Read:" + e.toString());
                        return UpgradeResult.FAIL;
                    }
                    break;
                case 0x12://更新数据
                    Logger.debug("开始升级");
                    if (f) {
                        AppLog.getInstance().log("开始升级");
                    }
                    //取消升级标志
                    this.setUpgrading(false);
                    this.write(V);
                    if (f) {
                        AppLog.getInstance().log("Write: " + ByteUtil.toHexString(V));
                    }
                    try {
                        byte[] response = this.receiveUpgradeData(5);
                        Logger.debug("Read: " + ByteUtil.toHexString(response));
                        if (f) {
                            AppLog.getInstance().log("Read: " + ByteUtil.toHexString(response));
                        }
                        if (response.length == 0) {
                            return UpgradeResult.FAIL;
                        }
                        // Byte 3 of the reply must be 0x24; 0x27 maps to PACKED_ERROR and any
                        // other value to LOWPOWER. A reply shorter than 4 bytes throws and returns
                        // FAIL.
                        if (response.length != 0 &&
                                response[3] != 0x24) {
                            if (response[3] == 0x27) {
                                if (f) {
                                    AppLog.getInstance().log("包验证错误");
                                }
                                return UpgradeResult.PACKED_ERROR;
                            }
                            Logger.warn("0x12电量低!");
                            return UpgradeResult.LOWPOWER;
                        }
                    } catch (Exception e) {
                        Logger.warn("0x12升级失败 ...");
                        if (f) {
                            AppLog.getInstance().log(e.toString());
                        }
                        if (f) {
                            AppLog.getInstance().log("0x12升级失败");
                        }
                        return UpgradeResult.FAIL;
                    }
                    break;
                default:
                    break;
            }
            remain = this.remaining;
        } while (remain != 0);
        if (remain == 0) {
            Logger.debug("升级Success!");
            if (f) {
                AppLog.getInstance().log("升级Success!");
            }
            return UpgradeResult.SUCCESS;
        }
        return UpgradeResult.FAIL;
    }

    /**
     * Upgrade script and its cursor: callers set all three before upgrade(), with remaining equal
     * to the bytes from upgradeOffset to the end of the records to run.
     */
    public byte[] upgradeData = new byte[0];
    public int upgradeOffset = 0;
    public int remaining = 0;

    public abstract void setPath(String path);

    /**
     * Called on the ReceiveTask thread; after a timeout join() waits until it returns, so it needs
     * to return once aborted is set.
     */
    public abstract byte[] read();

    public abstract void write(byte[] b);

    public abstract String getPath();

    public abstract void close();

    public abstract void reset();

    public abstract boolean open();

    public abstract boolean isAvailable();
}
