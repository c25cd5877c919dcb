/*
 * Turns card requests into CommandFrame messages, sends them over a Link and reports each outcome
 * to the BluetoothListener given at construction. processRecords() checks and wraps each record's
 * APDU according to its mode, sends it through sendApdu(), and collects hex responses by record
 * key. readBlock(), readDeviceInfo() and powerOn() each send one command and decode its reply.
 * Every method passes the reply to reader.checkResponse() first and returns with no further
 * callback when that is false; format errors end in reader.abort().
 */
package app.bluetooth;

import java.util.LinkedHashMap;
import java.util.Map;

public class CardCommands {
	public BluetoothListener reader = null;

	public CardCommands(BluetoothListener reader) {
		this.reader = reader;
	}

	/**
	 * 处理APDU指令
	 */
	public void processRecords(Link link, LinkedHashMap<Integer, String[]> records) {
		// Results keep the order of the records. On an input format error the method returns
		// without delivering them, while an APDU error delivers the results gathered so far plus
		// the failing one.
		LinkedHashMap<Integer, String> results = new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer, String[]> entry : records.entrySet()) {
			Integer key = entry.getKey();
			Logger.debug("key: " + key);
			String[] apdus = entry.getValue();
			// Each record must hold a 2-character mode, a 14-character slot and a non-empty APDU
			// of even hex length.
			if (apdus == null || apdus.length != 3) {
				reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
				return;
			}
			// apdus: mode, slot, apdu
			String mode = apdus[0];
			if (mode == null || "".equals(mode) || mode.length() != 2) {
				reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
				return;
			}
			String slot = apdus[1];
			if (slot == null || "".equals(slot) || slot.length() != 14) {
				reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
				return;
			}
			String apdu = apdus[2];
			if (apdu == null || "".equals(apdu) || apdu.length() % 2 != 0) {
				reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
				return;
			}
			
			// Every command for this record starts with mode, slot and "80".
			String str = mode + slot + "80";
			// Mode FE sends the APDU unchanged and stores the whole response, status bytes
			// included, without checking them.
			if ("FE".equals(mode)) {
				ResponseFrame response = sendApdu(link, str + apdu);
				if(!reader.checkResponse(response)){
					return;
				}
				String res = ByteUtil.toHex(response.slice(
						0, response.length()));
				results.put(key, res);
			}else if ("13".equals(mode)
					|| "14".equals(mode)
					|| "80".equals(mode)) {
				// These modes need the APDU in 8-byte blocks, 16 hex characters each.
				if (apdu == null || "".equals(apdu) || apdu.length() % 16 != 0) {
					reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
					return;
				}
				// Wraps the data in an 80 FA 00 00 header followed by its byte count from
				// intToBytes; a 32-character APDU gives a count of 16.
				String comm = "80" + "FA" + "0000"
						+ ByteUtil.toHex(ByteUtil.intToBytes(apdu.length() / 2));
				String apdusend = str + comm + apdu;
				ResponseFrame response = sendApdu(link, apdusend);
				if(!reader.checkResponse(response)){
					return;
				}
				// The last two response bytes are the status word; only 9000 counts as success,
				// and the bytes before it are stored as the result.
				String res = ByteUtil.toHex(response.slice(
						0, response.length() - 2));
				String sw = ByteUtil.toHex(response.slice(response.length() - 2,
						2));
				if (!"9000".equals(sw)) {
					reader.abort(BluetoothListener.AbortReason.APDU_ERROR);
					results.put(key, res+sw);
					reader.onRecordsProcessed(results);
					return;
				}
				results.put(key, res);
			} else if ("15".equals(mode)) {
				if (apdu == null || "".equals(apdu) || apdu.length() % 16 != 0) {
					reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
					return;
				}
				// 需要分多包发送
				apdu = "0000000000000000" + apdu;
				int totalLen = apdu.length(); // 针对APDU总长度需分包
				int packLen = 256; // 包长
				int startPos=0; // 开始位置
				String compareResponse="";// 最后一包的返回值
				int firstUpdate=0;// 已发送的包数，第一包的指令不同

				while (totalLen > 0) {
					// 针对发送APDU包长小于256或包长大于256时处理
					Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>: "+firstUpdate);
					int pos = 0;
					// Pieces are at most 256 hex characters, which is 128 bytes; a 496-character
					// string goes out as 256 and then 240.
					if (totalLen > packLen) {
						pos = packLen;
					} else {
						pos = totalLen;
					}
					String head = mode + slot + "80";
					
					if(firstUpdate==0){
						head=head + "80" + "FA" + "05"+"00";//"80FA0500"
					}else{
						head=head + "80" + "FA" + "01"+"00"; //"80FA0100"
					}
					
					String chunk = apdu.substring(startPos, startPos+pos);
					// Each piece is preceded by its own byte count, half its hex length.
					String comm =
							 ByteUtil.toHex(ByteUtil
									.intToBytes(pos / 2)) + chunk;
					String apdusend = head + comm;// 指令
					Logger.verbose(">>>>chunk:  "+chunk);
					Logger.verbose(">>>>str:  "+apdusend);
					ResponseFrame response = sendApdu(link, apdusend);
					if(!reader.checkResponse(response)){
						return;
					}
					String res = ByteUtil.toHex(response.slice(0,response.length() - 2));
					String sw = ByteUtil.toHex(response.slice(response.length() - 2,2));
					if (!"9000".equals(sw)) {
						reader.abort(BluetoothListener.AbortReason.APDU_ERROR);
						results.put(key, res+sw);
						reader.onRecordsProcessed(results);
						return;
					}
					// Only the last piece's response is kept for the final check.
					compareResponse=res;
					totalLen = totalLen - pos;
					firstUpdate++;
					startPos=startPos+pos;
					if(totalLen==0)
						break;
				}
				Logger.verbose(">>>>res:  "+compareResponse);
				// The final response must be exactly 8 bytes; its first 4 bytes, 8 hex characters,
				// become the result.
				if(compareResponse==null || "".equals(compareResponse) || compareResponse.length()!=16){
					reader.abort(BluetoothListener.AbortReason.APDU_ERROR);
					results.put(key,compareResponse);
					reader.onRecordsProcessed(results);
					return;
				}
				results.put(key, compareResponse.substring(0, 8));
			}else{
				reader.abort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
				return;
			}
		}
		reader.onRecordsProcessed(results);
	}

	/**
	 * Sends the hex string as the payload of a CommandFrame(22, 192, 10) and blocks in
	 * receiveCommandWaitResult(10) for the reply, which callers pass to checkResponse() before
	 * using it.
	 */
	public final ResponseFrame sendApdu(Link link, String str) {
		CommandFrame cmd = new CommandFrame(22, 192,
				10, ByteUtil.hexToBytes(str));
		link.sendCommand(cmd);
		return link.receiveCommandWaitResult(10);
	}

	/**
	 * 读块
	 */
	public void readBlock(Link link, String comm) {
		// A status byte of 0, or a reply shorter than 3 bytes, is reported as failure.
		CommandFrame cmd = new CommandFrame(22, 112, 30,
				ByteUtil.hexToBytes(comm));
		link.sendCommand(cmd);
		ResponseFrame response = link.receiveCommandWaitResult(30);
		if(!reader.checkResponse(response)){
			return;
		}
		byte sta = response.byteAt(0);
		int status = ByteUtil.bytesToInt(new byte[] { sta });
		if (status == 0x00) {
			reader.onBlockRead(false, null, 0);
			return;
		}
		if (response.length() < 3) {
			reader.onBlockRead(false, null, 0);
			return;
		}
		byte databByte = response.byteAt(1);
		byte datacByte = response.byteAt(2);
		int datab = ByteUtil.bytesToInt(new byte[] { databByte });
		int datac = ByteUtil.bytesToInt(new byte[] { datacByte });
		// Status 0x11 adds 255 to both datab and datac, and 0x12 adds it only to datac; with 0x12
		// and a length byte read as 16, datac becomes 271.
		if (status == 0x11) {
			datab = datab + 255;
			datac = datac + 255;
		} else if (status == 0x12) {
			datac = datac + 255;
		}
		// The data length must fit in the bytes after the 3-byte header, or failure is reported
		// instead of slicing past the end.
		if (datac < 0 || datac > response.length() - 3) {
			reader.onBlockRead(false, null, 0);
			return;
		}
		String databstr = ByteUtil.toHex(response.slice(3, datac));

		reader.onBlockRead(true, databstr, datab);
	}

	/**
	 * 获取设备信息
	 */
	public void readDeviceInfo(Link link) {
		CommandFrame cmd = new CommandFrame(22, 96, 30);
		link.sendCommand(cmd);
		ResponseFrame response = link.receiveCommandWaitResult(30);
		if(!reader.checkResponse(response)){
			return;
		}
		byte sta = response.byteAt(0);
		byte flag = 0;
		String devid = null;
		String symm = null;
		if (sta == 0) {
			reader.onDeviceInfo(false, null, null,0);
			return;
		}
		// At least 13 bytes are needed: a status byte, 10 bytes of devid from index 1, a byte at
		// 11 passed on as flag, and a length byte at 12.
		if (response.length() < 13) {
			reader.onDeviceInfo(false, null, null,0);
			return;
		}
		devid = ByteUtil.toHex(response.slice(1, 10));

		byte version = response.byteAt(11);
		flag = version;
		byte syml = response.byteAt(12);
		// The length byte is signed, so values above 127 read as negative and are rejected, as are
		// lengths longer than the rest of the reply.
		if (syml < 0 || syml > response.length() - 13) {
			reader.onDeviceInfo(false, null, null,0);
			return;
		}
		symm = ByteUtil.toHex(response.slice(13, syml));

		reader.onDeviceInfo(true, devid, symm, flag);
	}

	/**
	 * 上电
	 */
	public void powerOn(Link link) {
		CommandFrame cmd = new CommandFrame(22, 128, 10);
		link.sendCommand(cmd);
		ResponseFrame response = link.receiveCommandWaitResult(10);
		if(!reader.checkResponse(response)){
			return;
		}
		// Any reply that passes checkResponse() counts as success; its content is not examined.
		reader.onPowerOn(true);
	}
}
