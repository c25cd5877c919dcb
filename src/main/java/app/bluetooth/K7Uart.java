/*
 * Implements the same serial frame protocol as a Link whose port is chosen by the static portType,
 * and reports itself unavailable through isAvailable(). open() builds the port and waits 200 ms.
 * write() sends a command, and read() polls the input through pollRead(), which gathers bytes in
 * readBuffer and hands them to readDpFrame() while upgrading or to readFrame()/readMFrame()
 * otherwise. reset() closes the port and then writes disable commands to power-control files under
 * /sys/power, without reopening. close() sets stopped and the aborted flag so a running poll loop
 * ends.
 */
package app.bluetooth;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class K7Uart extends Link {

	@Override
	public boolean isAvailable() {
		// Always false, whatever the port's state.
		return false;
	}

	public static K7Uart instance = null;
	/**
	 * Shared by all instances; selects the device in openSerialPort() and the files that
	 * disableVbus() and initPort() write.
	 */
	public static int portType = 3;

	/**
	 * Creates the shared instance on the first call and returns it afterwards.
	 */
	public static K7Uart getInstance() {
		if (instance == null) {
			instance = new K7Uart();
		}
		return instance;
	}

	public android_serialport_api.SerialPort port = null;
	public InputStream input = null;
	public OutputStream output = null;

	public boolean opened = false;

	/**
	 * 设置端口路径
	 * @param address 串口路径
	 */
	@Override
	public void setPath(String address) {
		this.address = address;
	}
	/**
	 * 返回串口路径
	 * @return 串口路径
	 */
	@Override
	public String getPath() {
		return address;
	}

	/**
	 * 打开串口
	 */
	@Override
	public boolean open() {
		if (opened)
			return opened;

		opened = openSerialPort();
		try {
			// The 200 ms pause follows every new open attempt, successful or not; an already open
			// port returns at once without it.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return opened;
	}

	/**
	 * 关闭串口
	 */
	@Override
	public void close() {
		// opened is cleared and the loop flags are set before the streams close, so pollRead()
		// leaves its loop on its next check.
		opened = false;
		setAborted(true);
		stopped = true;
		if (port != null) {
			if (output != null) {
				try {
					output.close();
					output = null;
				} catch (IOException e) {

				}

			}
			if (input != null) {
				try {
					input.close();
					input = null;
				} catch (IOException e) {

				}

			}
			port.close();
			port = null;
		}
	}

	/**
	 * 初始化串口
	 */
	@Override
	public void reset() {
		// Closes first and then runs initPort(); open() must be called again to use the port.
		close();
		initPort();
	}

	/**
	 * 读
	 * @return 读取到的数据
	 */
	@Override
	public byte[] read() {
		byte[] buf = new byte[0];
		// No read happens unless the last write() completed; any polling exception also yields the
		// empty array.
		if (!writeComplete) {
			Logger.info("[VPosUart_K7] write error");
			return buf;
		}
		try {
			buf = pollRead(input);
		} catch (Exception ex) {

		}
		return buf;
	}

	public boolean writeComplete = false;
	/**
	 * 写数据
	 * @param data  写入缓冲区
	 */
	@Override
	public void write(byte[] data) {
		// Cleared before writing, so an IOException leaves it false and the next read() returns
		// empty.
		writeComplete = false;
		onWriteState(false);
		try {
			output.write(data);
			output.flush();
			Logger.verbose("WRITE: " + ByteUtil.toHex(data));
			writeComplete = true;
			onWriteState(true);
		} catch (IOException e) {
			Logger.info("write IOException");
		}
	}

	/**
	 * Used only when portType is 3, through getPath().
	 */
	public String address = "/dev/ttyMT3"; // serial port
	/**
	 * Bytes of the current frame accumulate here across reads, up to 2048.
	 */
	public byte[] readBuffer = new byte[2048];
	public int readLength = 0;
	public boolean stopped = true;

	/**
	 * Returns a DP frame once all of it is buffered: "DP" at bytes 0-1, a data length from bytes
	 * 4-5, and 12 + length bytes in all, with byte 11 equal to the XOR of every other byte. A data
	 * length of 4 needs 16 bytes, and any bytes past those are not included. Returns empty while
	 * waiting, and aborts on a bad header, a checksum mismatch or an exception.
	 */
	public final byte[] readDpFrame() {
		byte[] buffer = new byte[0];
		byte[] header = new byte[2];
		int tmpDataLen = 0;
		try {
			if (this.readLength >= 6) {
				if (this.readBuffer[0] != 'D') {
					Logger.info("head[0] != 'D'");
					setAborted(true);
					return buffer;
				}

				if (this.readBuffer[1] != 'P') {
					Logger.info("head[1] != 'P'");
					setAborted(true);
					return buffer;
				}
				int i = 0;
				for (int j = 4; i < 2; j++) {
					if (isAborted()) {
						Logger.info("超时超时超时超时超时6");
						setAborted(true);
						return buffer;
					}
					header[i] = this.readBuffer[j];
					i++;
				}

				tmpDataLen = ByteUtil.bytesToInt(header);
			}

			// Under 6 bytes the length stays 0, so totalLen is 12 and the check below keeps
			// waiting.
			if ((this.readLength < 13) && (tmpDataLen != 0)) {
				return buffer;
			}
			int totalLen = 12 + tmpDataLen;

			if (this.readLength < totalLen) {
				return buffer;
			}
			byte[] dpFrames = new byte[totalLen];
			System.arraycopy(this.readBuffer, 0, dpFrames, 0, totalLen);
			Logger.info("Read: " + ByteUtil.toHex(dpFrames));
			byte crc = 0;

			// The checksum byte at index 11 is left out of the XOR.
			for (int k = 0; k < totalLen; k++) {
				if (k == 11) {
					continue;
				}
				crc = (byte) (crc ^ dpFrames[k]);
			}

			Logger.info("crc: " + crc + ", check: " + dpFrames[11]);

			if (crc != dpFrames[11]) {
				Logger.info("-------crc error------------- " + crc);
				setAborted(true);
				buffer = new byte[0];
				return buffer;
			}

			return dpFrames;
		} catch (Exception ex) {
			Logger.error("Read:" + ex.toString());
			setAborted(true);
			buffer = new byte[0];
			ex.printStackTrace();
		}
		return buffer;
	}

	public int lastLength = 0;

	/**
	 * Byte 0 must be 'M'; bytes 1-2 give the payload length with byte 2 taken unsigned, and the
	 * frame is that length plus 4. With bytes 1-2 of 0x00, 0x10, a 20-byte frame is returned once
	 * exactly 20 bytes are in, and more than 20 aborts.
	 */
	public final byte[] readMFrame() {
		byte[] buffer = new byte[0];

		try {
			int len = this.readLength;
			if (len > 0) {
				byte[] tmp;
				if (len != this.lastLength) {
					tmp = new byte[len];
					System.arraycopy(this.readBuffer, 0, tmp, 0, len);
				}

			}

			this.lastLength = len;
			if (len > 3) {
				if (this.readBuffer[0] != 'M') {
					setAborted(true);
					return buffer;
				}

				int frameLen = this.readBuffer[2];
				if (frameLen < 0) {
					frameLen += 256;
				}
				frameLen = 256 * this.readBuffer[1] + frameLen + 4;
				if (frameLen == len) {
					byte[] mFrames = new byte[len];
					System.arraycopy(this.readBuffer, 0, mFrames, 0, len);
					return mFrames;
				}

				if (frameLen < len) {
					setAborted(true);
					buffer = new byte[0];
					return buffer;
				}
			}
		} catch (Exception ex) {
			buffer = new byte[0];
			ex.printStackTrace();
			setAborted(true);
		}
		return buffer;
	}

	/**
	 * Writes "disable" to vbus_acc for portType 0 or 1 and to pos for any other type; write errors
	 * are only printed, and the result is always 0.
	 */
	public final int disableVbus() {
		String path;

		if (portType == 1 || portType == 0)
			path = "/sys/power/vbus_acc";
		else
			path = "/sys/power/pos";

		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("disable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * If the constructor throws, port, input and output are not replaced and false is returned.
	 */
	public final boolean openSerialPort() {
		boolean res = false;
		try {
			// portType 1 creates no port here, so the open fails. Types 0 and 2 use fixed devices, 3
			// uses getPath() with false as the first argument, and all others use /dev/ttyS2.
			if (portType == 1) {
				return res;
			} else if (portType == 0) {
				port = new android_serialport_api.SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"),
						115200, 0);
			} else if (portType == 2) {
				port = new android_serialport_api.SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"),
						115200, 0);
			} else if (portType == 3) {
				port = new android_serialport_api.SerialPort(false, "/system/bin/su", new File(getPath()),
						115200, 0);
			} else {
				port = new android_serialport_api.SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);

			}

			// Keeps the results of a() and b() as input and output, which pollRead() and write()
			// use.
			input = port.a();
			output = port.b();
			res = true;
		} catch (SecurityException ex) {
			Logger.info("UART SerialPort SecurityException");
			ex.printStackTrace();
			res = false;
		} catch (IOException ex) {
			ex.printStackTrace();
			Logger.info("UART SerialPort IOException");
			res = false;
		}
		return res;
	}

	/**
	 * Wraps readMFrame() with logging; an aborted parse always yields an empty array.
	 */
	public final byte[] readFrame() {
		byte[] readBuffer = readMFrame();
		if (isAborted()) {
			Logger.info("[VPosUart] read need exit");
			return new byte[0];
		} else if (readBuffer.length > 0) {
			Logger.verbose("READ: " + ByteUtil.toHex(readBuffer));
		} else {
			Logger.verbose("[VPosUart] UART read frame failed");
		}

		return readBuffer;
	}

	/**
	 * The UART switch file is written only for portType 3, after the vbus or pos file.
	 */
	public void initPort() {
		disableVbus();
		if (portType == 3) {
			disableUartSwitch();
		}
	}

	public final byte[] pollRead(InputStream ipt) throws IOException {
		// Resets state for a new frame, then polls every 10 ms until a complete frame arrives, an
		// abort occurs, or close() sets stopped.
		readLength = 0;
		setAborted(false);
		byte[] buffer = new byte[0];
		stopped = false;
		lastLength = 0;
		readBuffer[0] = 0;

		while (!stopped) {
			byte[] chunk = new byte[1024];
			int recv_len = ipt.available();
			if (recv_len != 0) {
				int len = ipt.read(chunk, 0, 1024);
				// Appending at readLength rebuilds a frame that arrives over several reads.
				System.arraycopy(chunk, 0, readBuffer, readLength, len);
				readLength += len;

				Logger.info("len = " + recv_len + ", read_buf_len = " + readLength + ", isUpdate() = " +

				isUpgrading());

				// isUpgrading() selects DP parsing instead of M frames.
				if (this.isUpgrading()) {
					buffer = readDpFrame();
				} else {
					buffer = readFrame();
				}

				if (isAborted()) {
					return buffer;
				}

				// An empty result means the frame is not complete yet, so polling goes on.
				if ((buffer != null) && (buffer.length > 0)) {
					break;
				}
			}

			if (isAborted()) {
				return buffer;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				// The interrupted sleep clears the interrupt status and the loop keeps polling, so
				// an interrupt alone does not end a read.
				ex.printStackTrace();
			}

		}

		return buffer;
	}

	/**
	 * Errors writing the switch file are printed and otherwise ignored.
	 */
	public final void disableUartSwitch() {
		try {
			FileWriter fw = new FileWriter("/sys/power/uart-switch");
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("DISABLE");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
