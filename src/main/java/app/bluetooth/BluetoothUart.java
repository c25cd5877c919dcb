/*
 * Drives a serial device as a Link: open() builds the port and keeps its two streams, write()
 * sends a command and records whether it went out, and read() then polls the input until a
 * complete frame is in readBuffer. pollRead() appends incoming bytes to readBuffer and hands them
 * to readDpFrame() while isUpgrading() is true, or to readFrame()/readMFrame() otherwise. These
 * parsers return an empty array until a full frame has arrived. close() sets stopped and the
 * aborted flag, which ends any polling loop, then releases the streams and port.
 */
package app.bluetooth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothUart extends Link {

	@Override
	public boolean isAvailable() {
		// Always reports this link as usable, whatever the port's state.
		return true;
	}

	public static BluetoothUart instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static BluetoothUart getInstance() {
		if (instance == null) {
			instance = new BluetoothUart();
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
		Logger.debug("VPosUart setBluetoothAddress +++ " + address);
		this.address = address;
	}

	/**
	 * 返回串口路径
	 * @return 串口路径
	 */
	@Override
	public String getPath() {
		Logger.debug("VPosUart getBluetoothAddress +++");
		return address;
	}

	/**
	 * 打开串口
	 */
	@Override
	public boolean open() {
		// A second open() while already open returns true without building another port.
		if (opened)
			return opened;

		opened = openSerialPort();
		Logger.info("[VPosUart] open: " + opened);
		return opened;
	}

	/**
	 * 关闭串口
	 */
	@Override
	public void close() {
		Logger.info("[VPosUart] close");
		// Setting aborted and stopped first makes a pollRead() loop in progress return on its next
		// check.
		setAborted(true);
		stopped = true;
		// Errors while closing are ignored and each field is nulled, so a later open() builds a
		// fresh port.
		if (port != null) {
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
				port.close();
			} catch (Exception e) {

			}
			port = null;
		}

		opened = false;
	}

	/**
	 * 初始化串口
	 */
	@Override
	public void reset() {
		// Only closes; the port stays closed until open() is called again.
		close();
	}


	/**
	 * 读
	 * @return 读取到的数据
	 */
	@Override
	public byte[] read() {
		byte[] buf = new byte[0];
		Logger.info("[VPosUart] read");
		// If the last write() failed or none has run, nothing is read and the empty array is
		// returned.
		if (!writeComplete) {
			Logger.info("[VPosUart] write error");
			return buf;
		}
		// Any exception while polling also ends in the empty array.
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
		// Cleared before writing, so an IOException leaves it false and the next read() returns at
		// once with no data.
		writeComplete = false;
		onWriteState(false);
		try {
			output.write(data);
			output.flush();
			Logger.verbose("[VPosUart] WRITE: " + ByteUtil.toHex(data));
			writeComplete = true;
			onWriteState(true);
		} catch (IOException e) {
			Logger.info("write IOException");
		}
	}

	/**
	 * Device path that openSerialPort() opens through getPath().
	 */
	public String address = "/dev/ttyS1";
	/**
	 * Bytes of one frame accumulate here across reads, up to 2048; pollRead() sets readLength back
	 * to zero for each new frame.
	 */
	public byte[] readBuffer = new byte[2048];
	public int readLength = 0;
	public boolean stopped = true;

	/**
	 * A DP frame is "DP", a data length in bytes 4-5, and a total of 12 + length bytes, where byte
	 * 11 is the XOR of all other bytes. Returns empty until that total has arrived; a data length
	 * of 4 needs 16 bytes, and bytes past those are left out of the frame.
	 */
	public final byte[] readDpFrame() {
		byte[] buffer = new byte[0];
		byte[] header = new byte[2];
		int tmpDataLen = 0;
		try {
			// Bytes 0-1 must be 'D','P'; any other header aborts, so the poll loop stops instead
			// of waiting for a frame that cannot complete.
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
						return buffer;
					}
					header[i] = this.readBuffer[j];
					i++;
				}

				tmpDataLen = ByteUtil.bytesToInt(header);
			}

			// Before six bytes have arrived the data length is still 0 and totalLen is 12, so with
			// readLength under 12 the check below still returns empty.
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

			// A mismatch aborts the poll loop, so read() returns empty rather than a corrupt
			// frame.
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
	 * Returns a complete M frame once readLength equals its size. Byte 0 is 'M', bytes 1-2 give
	 * the payload length with byte 2 taken unsigned, and the frame adds 4 bytes. For bytes 1-2 of
	 * 0x01, 0x05 the size is 256 + 5 + 4 = 265. Returns empty while fewer bytes are in, and aborts
	 * on a wrong first byte or when more bytes than the frame size have arrived.
	 */
	public final byte[] readMFrame() {
		byte[] buffer = new byte[0];

		try {
			int len = this.readLength;
			if (len > 0) {
				if (len != this.lastLength) {
					byte[] tmp = new byte[len];
					System.arraycopy(this.readBuffer, 0, tmp, 0, len);
				}

			}

			// Remembers the length seen on this call; pollRead() clears it for each new frame.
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
			setAborted(true);
			ex.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Returns false when the port constructor throws a SecurityException or IOException. On
	 * success, port keeps the port, and input and output keep the results of a() and b() for
	 * pollRead() and write().
	 */
	public final boolean openSerialPort() {
		boolean res = false;
		try {
			Logger.debug("VPosUart uart_s: " + address);
			port = new android_serialport_api.SerialPort(true, "/system/xbin/su", new File(getPath()),
					115200, 0);

			if (port != null) {
				input = port.a();
				output = port.b();
				res = true;
			}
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

	public final byte[] pollRead(InputStream ipt) throws IOException {
		// Resets state for a new frame, then polls every 10 ms until a complete frame arrives, an
		// abort occurs, the thread is interrupted, or close() sets stopped.
		readLength = 0;
		setAborted(false);
		byte[] buffer = new byte[0];
		stopped = false;
		lastLength = 0;
		while (!stopped) {
			// Each chunk is appended at readLength, so a frame split over several reads is rebuilt
			// before it is parsed.
			byte[] chunk = new byte[1024];
			int recv_len = ipt.available();
			if (recv_len != 0) {
				int len = ipt.read(chunk, 0, 1024);
				System.arraycopy(chunk, 0, readBuffer, readLength, len);
				readLength += len;
				Logger.info("len = " + recv_len + ", read_buf_len = " + readLength + ", isUpdate() = " + this.isUpgrading());

				// isUpgrading() selects DP frame parsing instead of M frames.
				if (this.isUpgrading()) {
					buffer = readDpFrame();
				} else {
					buffer = readFrame();
				}

				if (isAborted()) {
					return buffer;
				}

				// An empty result means the frame is not complete yet, so polling continues.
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
				ex.printStackTrace();
				// Restores the interrupt status that the sleep cleared, and returns whatever has
				// been parsed so far.
				Thread.currentThread().interrupt();
				return buffer;
			}

		}

		return buffer;
	}

	/**
	 * Adds logging around readMFrame() and turns any aborted result into an empty array; the local
	 * readBuffer holds the frame, not the shared field.
	 */
	public final byte[] readFrame() {
		byte[] readBuffer = readMFrame();
		if (isAborted()) {
			Logger.info("[VPosUart] read need exit");
			return new byte[0];
		}
		else if (readBuffer.length > 0) {
			Logger.verbose("READ: " + ByteUtil.toHex(readBuffer));
		} else {
			Logger.verbose("[VPosUart] UART read frame failed");
		}

		return readBuffer;

	}
}
