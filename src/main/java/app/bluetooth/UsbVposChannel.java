/*
 * Drives a device over a serial port as a VposChannel. open() opens the port and its two streams,
 * and write() sends bytes and records in writeOk whether that worked. read() then polls the input
 * stream into a 2048-byte buffer until a whole frame can be parsed from its start. The parser
 * depends on the inherited upgrading flag: DP frames with an XOR check byte while upgrading, M
 * frames otherwise. The aborted flag and iFinish are shared with other threads: close() sets both,
 * and a timed-out wait in the base class sets aborted, so a pending read returns.
 */
package app.bluetooth;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbVposChannel extends VposChannel {

    /**
     * Shared instance handed out by getInstance(); it stays null until the first call creates it.
     */
    public static UsbVposChannel mDenso = null;

    public SerialPort serialPort = null;
    public InputStream input = null;
    public OutputStream output = null;

    public boolean open = false;
    /**
     * Device opened by openPort() unless setPath() changes it; upgrade() in the base class sets it
     * to an empty string when it ends.
     */
    public String serialport_path = "/dev/ttyACM0";

    /**
     * Collects bytes across the polls of one readLoop() call; read_buf_len counts the filled
     * prefix and is reset to 0 at the start of each call, so bytes left over from an earlier frame
     * are dropped.
     */
    public byte[] read_buf = new byte[2048];
    public int read_buf_len = 0;

    /**
     * Loop condition of readLoop(): false while a read runs, and close() sets it true to end that
     * read.
     */
    public boolean iFinish = true;

    /**
     * Set by write(); read() returns an empty array without waiting unless the latest write and
     * flush both succeeded.
     */
    public boolean writeOk = false;

    public static UsbVposChannel getInstance() {
        if (mDenso == null) {
            mDenso = new UsbVposChannel();
        }
        return mDenso;
    }

    @Override
    public void reset() {
        close();
    }

    /**
     * Sets aborted and iFinish first, so a readLoop() on another thread leaves its loop; then
     * closes output, input and port in turn, ignoring each failure so the later ones still close
     * and the fields end up null.
     */
    @Override
    public void close() {
        Logger.debug("[VPosUsb] close");
        this.setAborted(true);
        iFinish = true;
        if (serialPort != null) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
                output = null;
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
                input = null;
            }
            try {
                serialPort.close();
            } catch (Exception ex) {

            }
            serialPort = null;
        }
        open = false;
    }

    @Override
    public void setPath(String path) {
        this.serialport_path = path;
    }

    @Override
    public String getPath() {
        return serialport_path;
    }

    /**
     * Reports onWriteState(false) up front and true only after write and flush both return; an
     * IOException leaves writeOk false, which makes the next read() return an empty array.
     */
    @Override
    public void write(byte[] byte_data) {
        writeOk = false;
        this.onWriteState(false);
        try {
            output.write(byte_data);
            output.flush();
            Logger.info("[VPosUsb] WRITE: " + ByteUtil.toHexString(byte_data));
            writeOk = true;
            this.onWriteState(true);
        } catch (IOException e) {
            Logger.debug("write IOException");
        }
    }

    /**
     * Polls available() every 10 ms, reads each arrival into read_buf and tries to parse a whole
     * frame from the buffer start. It returns the frame once one parses, and returns early when
     * aborted is set by a parser, by a full buffer or by another thread.
     */
    public final byte[] readLoop(InputStream inInput) throws IOException {
        read_buf_len = 0;
        // Clears a stop left by an earlier timeout or parse error; any abort set after this point
        // ends the loop.
        setAborted(false);
        int len;
        byte[] buf = new byte[0];
        iFinish = false;
        lastLength = 0;
        while (!iFinish) {
            len = inInput.available();
            if (len != 0) {
                // Example: with 1900 bytes held, space is 148, so at most 148 bytes are read; once
                // read_buf_len reaches 2048 the next arrival aborts the read.
                int space = read_buf.length - read_buf_len;
                if (space <= 0) {
                    Logger.debug("[VPosUsb] read buffer full");
                    this.setAborted(true);
                    return new byte[0];
                }
                byte[] chunk = new byte[1024];
                int readLength = inInput.read(chunk, 0, Math.min(1024, space));
                // A negative count means the stream ended; the exception makes read() return an
                // empty array.
                if (readLength < 0) {
                    throw new IOException("end of stream");
                }
                System.arraycopy(chunk, 0, read_buf, read_buf_len, readLength);
                read_buf_len += readLength;
                Logger.debug("len = " + len + ", read_buf_len = "
                        + read_buf_len + ", isUpdate() = "
                        + isUpgrading());
                // The parser is picked again for every chunk, so a change to upgrading applies
                // from the next arrival on.
                if (this.isUpgrading()) {
                    buf = this.readDpFrame();
                } else {
                    buf = readFrame();
                }
                if (this.isAborted()) {
                    return buf;
                }
                if (buf != null && buf.length > 0) {
                    return buf;
                }

            }
            // Checked also when nothing arrived, so an abort set by another thread ends the wait
            // within about one 10 ms pause.
            if (this.isAborted()) {
                return buf;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return buf;
    }

    @Override
    public byte[] read() {
        Logger.debug("[VPosUsb] read");
        if (!this.writeOk) {
            Logger.debug("[VPosUsb] write error");
            return new byte[0];
        }
        try {
            return readLoop(input);
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    public int lastLength = 0;

    /**
     * Parses a frame starting 'D','P' whose bytes 4 and 5 give a payload length L and whose total
     * size is L + 12; byte 11 must equal the XOR of every other byte. While the frame is
     * incomplete it returns an empty array; a wrong header, a bad check byte or an exception set
     * aborted.
     */
    public final byte[] readDpFrame() {
        byte[] ret = new byte[0];
        byte[] head = new byte[2];
        int len = 0;
        try {
            if (read_buf_len >= 6) {
                if (read_buf[0] != 'D') {
                    Logger.debug("head[0] != 'D'");
                    this.setAborted(true);
                    return ret;
                }
                if (read_buf[1] != 'P') {
                    Logger.debug("head[1] != 'P'");
                    this.setAborted(true);
                    return ret;
                }
                for (int i = 0; i < 2; i++) {
                    if (this.isAborted()) {
                        Logger.debug("超时超时超时超时超时6");
                        return new byte[0];
                    }
                    head[i] = read_buf[i + 4];
                }

                len = ByteUtil.bytesToInt(head);
            }

            // Until 6 bytes are held len stays 0, and 12 exceeds the held count, so the method
            // just waits. Example: L = 3 needs 15 bytes, so with 13 held it returns empty and
            // waits for more.
            if (read_buf_len < 13 && len != 0) {
                return ret;
            }
            len += 12;
            if (read_buf_len >= len) {
                ret = new byte[len];
                System.arraycopy(read_buf, 0, ret, 0, len);
                Logger.debug("Read: " + ByteUtil.toHexString(ret));
                //判断EDC校验是否正确
                int crc = 0;
                // XOR of sign-extended bytes with index 11 skipped; since ret[11] is sign-extended
                // too, the compare holds exactly when the low bytes match.
                for (int i = 0; i < len; i++) {
                    if (i != 11) {
                        crc = crc ^ ret[i];
                    }
                }
                Logger.debug("crc: " + crc + ", check: " + ret[11]);
                if (crc != ret[11]) {
                    Logger.debug("-------crc error------------- " + crc);
                    this.setAborted(true);
                    return new byte[0];
                }
                return ret;
            }
        } catch (Exception e) {
            Logger.error("Read:" + e.toString());
            this.setAborted(true);
            ret = new byte[0];
            e.printStackTrace();
        }
        return ret;
    }

    // frame: 'M', two length bytes, payload and one more byte
    public final byte[] readMFrame() {
        byte[] ret = new byte[0];
        try {
            // Nothing is consumed: the whole buffer is checked on every call, so a frame comes
            // back only when read_buf holds exactly one frame and nothing after it.
            int length = read_buf_len;
            if (length > 0) {
                if (length != lastLength) {
                    byte[] temp = new byte[length];
                    System.arraycopy(read_buf, 0, temp, 0, length);
                }
            }
            lastLength = length;
            if (length > 3) {
                if (read_buf[0] != 'M') {
                    this.setAborted(true);
                    return new byte[0];
                }
                // Byte 2 is mapped to 0..255 while byte 1 stays signed. Example: 'M', 0x01, 0x90
                // gives left = 144 and w = 256 + 144 + 4 = 404 bytes.
                int left = (256 + read_buf[2]) % 256;
                int w = (read_buf[1] * 256 + left) + 4;
                if (w == length) {
                    ret = new byte[length];
                    System.arraycopy(read_buf, 0, ret, 0, length);
                } else {
                    // More bytes than the declared frame cannot be split here, so the read aborts;
                    // fewer bytes means waiting for the next chunk.
                    if (w < length) {
                        this.setAborted(true);
                        return new byte[0];
                    }
                }
            }
        } catch (Exception ex) {
            ret = new byte[0];
            this.setAborted(true);
            ex.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Turns an abort from readMFrame() into an empty array; an incomplete frame also comes back
     * empty, which keeps readLoop() polling.
     */
    public final byte[] readFrame() {
        byte[] buff = this.readMFrame();
        if (this.isAborted()) {
            Logger.debug("[VPosUsb] read need exit");
            return new byte[0];
        }
        if (buff.length > 0) {
            Logger.info("READ: " + ByteUtil.toHexString(buff));
        } else {
            Logger.info("[VPosUsb] UART read frame failed");
        }
        return buff;
    }

    /**
     * Opens serialport_path through SerialPort and takes its two streams; a SecurityException or
     * IOException returns false and leaves input and output as they were.
     */
    public final boolean openPort() {
        try {

            serialPort = new SerialPort(true,
                    "/system/xbin/su",
                    new File(serialport_path),
                    115200,
                    0);

            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            return true;
        } catch (SecurityException e) {
            Logger.debug("UART SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("UART SerialPort IOException");
            return false;
        }
    }

    /**
     * Returns at once while open is true, so the port is opened again only after close() has
     * cleared the flag.
     */
    @Override
    public boolean open() {
        if (open) {
            return open;
        }
        open = openPort();
        Logger.debug("[VPosUsb] open: " + open);
        return open;
    }
}
