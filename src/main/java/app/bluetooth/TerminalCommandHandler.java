/*
 * Sends commands to a card terminal over a Link and turns each reply into a call on the
 * BluetoothListener. Nearly every method follows one pattern: it builds a CommandFrame from two
 * command bytes, a timeout and an optional payload (often decoded from hex), sends it, and waits
 * on receiveCommandWaitResult. If callback.isResponseValid rejects the reply, it returns with no
 * result callback; otherwise it branches on result(), where 0 means success. Replies with
 * length-prefixed fields are checked with fits before each subBytes read, and a failed check
 * reports the same outcome as a non-zero result. The only state shared between calls is
 * attainedList and emvData: the two list-command methods write them and dispatchResult and
 * executeAndNotify read them back after their own result check.
 */
package app.bluetooth;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * 终端指令处理类。
 */
public class TerminalCommandHandler {

    /**
     * These fields hold the last AttainList and getEmv responses as hex. Both list command paths
     * write them, so each call (for AttainList, each one answered with result 0) overwrites the
     * previous value.
     */
    public String attainedList;
    /**
     * Starts as an empty string, while attainedList starts as null. Unlike attainedList, it is
     * written on every getEmv call, whatever the result code.
     */
    public String emvData = "";
    /**
     * Receives every outcome and also decides reply validity. The constructor stores it, and every
     * command method dereferences it, so it must be non-null before any command is sent.
     */
    public BluetoothListener callback;

    public TerminalCommandHandler(BluetoothListener callback) {
        this.callback = callback;
    }

    /**
     * Sends cryptoId, decoded from hex, with command bytes 0x22/0x00. The same timeout is used as
     * the frame field and as the wait. Only a success flag is reported: the table passed to
     * onCommandResult is always empty.
     */
    public void queryPinCheck(Link active, String cryptoId, int timeout) {
        active.sendCommand(new CommandFrame(0x22, 0x00, timeout, ByteUtil.hexToBytes(cryptoId)));
        ResponseFrame response = active.receiveCommandWaitResult(timeout);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, Object> resultTable = new Hashtable<>();
        // Result 0 gives true. 0x08 and every other non-zero code both give false with the same
        // empty table.
        if (response.result() == 0) callback.onCommandResult(true, resultTable);
        else if (response.result() == 0x08) callback.onCommandResult(false, resultTable);
        else callback.onCommandResult(false, resultTable);
    }

    /**
     * Reports the whole reply data as hex on result 0, or null on any non-zero result. An invalid
     * reply produces no callback at all.
     */
    public void readSerialNumber(Link active, int timeout) {
        // Left-pads the hex timeout to four digits so that it fills two bytes; 300 gives "12c" and
        // then "012c", and 10 gives "000a". The reply wait is fixed at 30 whatever the timeout.
        String to = Integer.toHexString(timeout);
        // A timeout above 65535 already has five or more hex digits, so it passes through unpadded
        // and the payload is longer than two bytes.
        if (to.length() == 1) to = "000" + to;
        else if (to.length() == 2) to = "00" + to;
        else if (to.length() == 3) to = "0" + to;
        // The frame's timeout field is the fixed 0x14; the caller's timeout only travels inside
        // the payload.
        active.sendCommand(new CommandFrame(0x21, 0xa0, 0x14, ByteUtil.hexToBytes(to)));
        ResponseFrame response = active.receiveCommandWaitResult(30);
        if (!callback.isResponseValid(response)) return;
        // The hex string is built and logged before the result is checked, so it is also produced
        // for failed replies.
        String serialNumberData = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
        Logger.info("rea===" + serialNumberData);
        if (response.result() == 0) callback.onSerialNumberResult(serialNumberData);
        else callback.onSerialNumberResult(null);
    }

    /**
     * timeOut is a hex string sent as the payload, and code is used both as the frame timeout and
     * as the wait. On result 0 the entire reply data goes out as hex; any other result gives false
     * and an empty string.
     */
    public void checkCardPresence(Link active, String timeOut, int code) {
        active.sendCommand(new CommandFrame(0x17, 0x40, code, ByteUtil.hexToBytes(timeOut)));
        ResponseFrame response = active.receiveCommandWaitResult(code);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            String data = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
            callback.onCardPresenceResult(true, data);
        } else if (response.result() == 0x08) {
            callback.onCardPresenceResult(false, "");
        } else {
            callback.onCardPresenceResult(false, "");
        }
    }

    /**
     * Expects reply data laid out as a card-type byte, then a track1 length byte and track1, then
     * a length byte and track2, then a length byte and track3. For example, lengths 3, 4 and 0 put
     * track1 at bytes 2–4, its successor length at 5, track2 at 6–9 and the last length at 10, so
     * 11 bytes are needed. Every truncated reply and every non-zero result reports BAD_SWIPE with
     * an empty table.
     */
    public void readSwipeData(Link active, int timeOut) {
        active.sendCommand(new CommandFrame(0x10, 0x30, timeOut));
        ResponseFrame response = active.receiveCommandWaitResult(timeOut);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, String> resultTable = new Hashtable<>();
        if (response.result() == 0) {
            // The card-type byte and the track1 length byte must both be present before either is
            // read.
            if (!fits(response, 0, 2)) {
                callback.onCardReadResult(BluetoothListener.CardReadMode.BAD_SWIPE, resultTable);
                return;
            }
            int cardType = ByteUtil.bytesToInt(response.subBytes(0, 1));
            int track1Len = ByteUtil.bytesToInt(response.subBytes(1, 1));
            // Each step checks both the track bytes and the following length byte, so the next
            // length read cannot run past the data.
            if (!fits(response, 2, track1Len) || !fits(response, 2 + track1Len, 1)) {
                callback.onCardReadResult(BluetoothListener.CardReadMode.BAD_SWIPE, resultTable);
                return;
            }
            // new String(byte[]) decodes with the platform default charset, not as hex.
            String track1 = new String(response.subBytes(2, track1Len));
            int track2Len = ByteUtil.bytesToInt(response.subBytes(2 + track1Len, 1));
            if (!fits(response, 2 + track1Len + 1, track2Len) || !fits(response, 2 + track1Len + 1 + track2Len, 1)) {
                callback.onCardReadResult(BluetoothListener.CardReadMode.BAD_SWIPE, resultTable);
                return;
            }
            String track2 = new String(response.subBytes(2 + track1Len + 1, track2Len));
            int track3Len = ByteUtil.bytesToInt(response.subBytes(2 + track1Len + 1 + track2Len, 1));
            if (!fits(response, 2 + track1Len + 1 + track2Len + 1, track3Len)) {
                callback.onCardReadResult(BluetoothListener.CardReadMode.BAD_SWIPE, resultTable);
                return;
            }
            String track3 = new String(response.subBytes(2 + track1Len + 1 + track2Len + 1, track3Len));
            resultTable.put("formatID", "FF");
            // The card type is stored as a decimal string of the int read from byte 0.
            resultTable.put("type", cardType + "");
            resultTable.put("formatID", "FF");
            resultTable.put("encTrack1", track1);
            resultTable.put("encTrack2", track2);
            resultTable.put("encTrack3", track3);
            // MCR is reported only when all three tracks were read in full.
            callback.onCardReadResult(BluetoothListener.CardReadMode.MCR, resultTable);
        } else if (response.result() == 0x08) {
            callback.onCardReadResult(BluetoothListener.CardReadMode.BAD_SWIPE, resultTable);
        } else {
            callback.onCardReadResult(BluetoothListener.CardReadMode.BAD_SWIPE, resultTable);
        }
    }

    /**
     * Uses the same 0x17 group as checkCardPresence with second byte 0x50, and reports only a
     * flag: true for result 0, false for any other code.
     */
    public void checkChipPresence(Link active, String timeOut, int code) {
        active.sendCommand(new CommandFrame(0x17, 0x50, code, ByteUtil.hexToBytes(timeOut)));
        ResponseFrame response = active.receiveCommandWaitResult(code);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) callback.onChipPresenceResult(true);
        else if (response.result() == 0x08) callback.onChipPresenceResult(false);
        else callback.onChipPresenceResult(false);
    }

    /**
     * On result 0, reports true only when the first data byte converts to exactly "0E". The
     * comparison is case-sensitive, so it depends on bytesToHex giving upper-case digits.
     */
    public void checkFallback(Link active, String timeOut, int code) {
        active.sendCommand(new CommandFrame(0x17, 0x30, code, ByteUtil.hexToBytes(timeOut)));
        ResponseFrame response = active.receiveCommandWaitResult(code);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            String data = ByteUtil.bytesToHex(response.subBytes(0, 1));
            if (data.equals("0E")) callback.onFallbackResult(true);
            else callback.onFallbackResult(false);
        } else if (response.result() == 0x08) callback.onFallbackResult(false);
        else callback.onFallbackResult(false);
    }

    /**
     * Expects reply data where byte 4 is the KSN length K, the KSN follows from byte 5, then one
     * byte gives the pin data length, then the pin data follows. With K = 10, the KSN is bytes
     * 5–14, the pin data length is byte 15, and the pin data starts at byte 16. Success hands
     * pinKsn and pinBlock as hex; every other case hands null.
     */
    public void readPinBlock(Link active, String timeOut, int code) {
        active.sendCommand(new CommandFrame(0x10, 0x71, code, ByteUtil.hexToBytes(timeOut)));
        ResponseFrame response = active.receiveCommandWaitResult(code);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, String> resultTable = new Hashtable<>();
        if (response.result() == 0) {
            // Five bytes are required so that byte 4 can be read as the KSN length.
            if (!fits(response, 0, 5)) {
                callback.onPinBlockResult(null);
                return;
            }
            ByteUtil.bytesToInt(response.subBytes(2, 2));
            // If byteAt yields a negative value here or at the pin data length, fits rejects it
            // and null is reported.
            int pinKsnLen = response.byteAt(4);
            if (!fits(response, 4 + 1, pinKsnLen) || !fits(response, 4 + 1 + pinKsnLen, 1)) {
                callback.onPinBlockResult(null);
                return;
            }
            String pinKsn = ByteUtil.bytesToHex(response.subBytes(4 + 1, pinKsnLen));
            int pinPadDataLen = response.byteAt(4 + 1 + pinKsnLen);
            if (!fits(response, 4 + 1 + pinKsnLen + 1, pinPadDataLen)) {
                callback.onPinBlockResult(null);
                return;
            }
            String pinPadData = ByteUtil.bytesToHex(response.subBytes(4 + 1 + pinKsnLen + 1, pinPadDataLen));
            resultTable.put("pinKsn", pinKsn);
            resultTable.put("pinBlock", pinPadData);
            callback.onPinBlockResult(resultTable);
        } else if (response.result() == 0x08) {
            callback.onPinBlockResult(null);
        } else {
            callback.onPinBlockResult(null);
        }
    }

    /**
     * Expects byte 2 of the reply data to be the card number length L, with the number in the L
     * bytes after it. L = 8 reads bytes 3–10 and gives 16 hex digits. Any non-zero result, 0x08
     * included, reports false with null.
     */
    public void readCardNumber(Link active, String timeOut, int code) {
        active.sendCommand(new CommandFrame(0x10, 0xc0, code, ByteUtil.hexToBytes(timeOut)));
        ResponseFrame response = active.receiveCommandWaitResult(code);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            // Three bytes are needed before byte 2 can be read as the length.
            if (!fits(response, 0, 3)) {
                callback.onCardNumberResult(false, null);
                return;
            }
            int panLen = response.byteAt(2);
            if (!fits(response, 2 + 1, panLen)) {
                callback.onCardNumberResult(false, null);
                return;
            }
            byte[] cardByte = response.subBytes(2 + 1, panLen);
            String pan = ByteUtil.bytesToHex(cardByte);
            callback.onCardNumberResult(true, pan);
        } else {
            callback.onCardNumberResult(false, null);
        }
    }

    /**
     * Builds a payload of an opcode byte per action, followed by value for Add, Delete, update and
     * getEmv, and sends it with 0x17/0xa0 and a fixed timeout of 0x0a. An action with no case here
     * sends an empty payload. The reply is returned without a validity check, so callers must run
     * isResponseValid themselves.
     */
    public ResponseFrame executeListAction(Link active, BluetoothListener.KeyAction action, String value) {
        String inputInfo = "";
        switch (action) {
            case Clear: inputInfo = "01"; break;
            case Add: inputInfo = "02" + value; break;
            case Delete: inputInfo = "03" + value; break;
            case AttainList: inputInfo = "04"; break;
            case update: inputInfo = "05" + value; break;
            case getEmv: inputInfo = "06" + value; break;
        }
        active.sendCommand(new CommandFrame(0x17, 0xa0, 0x0a, ByteUtil.hexToBytes(inputInfo)));
        ResponseFrame response = active.receiveCommandWaitResult(0x0a);
        // The list is parsed only for result 0. The first two hex digits are the record count.
        // Each occurrence of the fixed 34-digit pattern is dropped in turn and takes the count down
        // by one. The count is re-encoded as two upper-case digits, so 0A becomes 09.
        if (action == BluetoothListener.KeyAction.AttainList && response.result() == 0) {
            // Kept in a field so that dispatchResult and executeAndNotify can hand it out after
            // their result check. Each AttainList call answered with result 0 overwrites it.
            attainedList = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
            // The count is the first reply byte as two hex digits.
            String countStr = attainedList.substring(0, 2);
            // The loop bound is read again as the string shrinks, and each pass removes at most
            // one occurrence. The search covers the whole string, count digits included, and is
            // not aligned to record boundaries. For example, a count of 10 with one match becomes
            // 15, written as 0F.
            for (int i = 0; i < attainedList.length(); i++) {
                if (attainedList.contains("1000000000000000000000000000000000")) {
                    int countInt = Integer.parseInt(countStr, 16) - 1;
                    attainedList = attainedList.replaceFirst("1000000000000000000000000000000000", "");
                    // Pads counts below 16 to two digits so that the prefix always replaces
                    // exactly two characters.
                    if (countInt < 16) {
                        countStr = "0" + Integer.toHexString(countInt).toUpperCase();
                    } else {
                        countStr = Integer.toHexString(countInt).toUpperCase();
                    }
                }
            }
            // Swaps the recomputed count in for the original two leading digits.
            attainedList = countStr + attainedList.substring(2);
        }
        if (action == BluetoothListener.KeyAction.getEmv) {
            // Stored even for non-zero results, so emvData then holds the failed reply's data.
            emvData = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
        }
        // This is the raw reply. dispatchResult validates it before using it.
        return response;
    }

    // 数据按 320 字节分包发送，每包附带上一包返回的 RN
    public void sendLongData(Link active, int cmd1, int cmd2, int promptId, String writeData, int timeout) {
        // Splits hex-encoded writeData into packets sent with 0x11/0x13. Each packet carries a
        // header of two zero bytes, cmd1, cmd2, a flag byte (0 for an intermediate packet, 1 for
        // the last), and length bytes covering the RN plus the data, followed by the RN and the
        // data. Each intermediate reply supplies an 8-byte RN that the next packet must carry.
        // Only the last reply's data reaches onLongDataResult; a failing result at any step gives
        // null.
        byte[] totalData = ByteUtil.hexToBytes(writeData);
        int totalLength = totalData.length;
        int index = 0;
        // Starts empty, so the first packet carries no RN and its length field counts data only.
        String RN = "";
        int sendLen;
        String header;
        byte[] sendData;
        // Chunks of up to 320 bytes go out while the carried RN plus the remaining data is more
        // than 320 bytes. For 700 bytes, the first chunk goes without an RN. Then 8 + 380 > 320, so
        // a second chunk goes. Then 8 + 60 = 68 is left for a last packet of 60 data bytes behind
        // the RN. When 315 bytes remain after an RN, all 315 go in one chunk and the last packet
        // carries only the RN. Empty input skips the loop and sends one last packet with no data.
        while (RN.length() / 2 + totalLength - index > 320) {
            sendLen = Math.min(320, totalLength - index);
            sendData = new byte[sendLen];
            System.arraycopy(totalData, index, sendData, 0, sendData.length);
            header = "0000";
            header += ByteUtil.bytesToHex(new byte[]{(byte) cmd1});
            header += ByteUtil.bytesToHex(new byte[]{(byte) cmd2});
            header += ByteUtil.bytesToHex(new byte[]{0});
            // The length includes the RN bytes: the first chunk declares 320, and each later full
            // chunk declares 8 + 320 = 328.
            byte[] sendLenByte = ByteUtil.intToLengthBytes(sendLen + RN.length() / 2);
            header += ByteUtil.bytesToHex(sendLenByte);
            String pack = header + RN + ByteUtil.bytesToHex(sendData);
            active.sendCommand(new CommandFrame(0x11, 0x13, timeout, ByteUtil.hexToBytes(pack)));
            ResponseFrame response = active.receiveCommandWaitResult(timeout);
            Logger.debug("---------send:" + pack + "-----------------------------------");
            // An invalid reply stops the transfer with no onLongDataResult call.
            if (!callback.isResponseValid(response)) return;
            if (response.result() == 0) {
                // The RN from this reply replaces the previous one and goes into the next packet,
                // intermediate or last.
                RN = ByteUtil.bytesToHex(response.subBytes(0, 8));
                index += sendLen;
                Logger.debug((index - 64) + "~" + ((index - 64) + 63) + "-------------result:====" + RN);
                continue;
            } else if (response.result() == 0x08) {
                callback.onLongDataResult(null);
                Logger.error(index + "-------------indexindexindexindex=================================");
                return;
            } else {
                callback.onLongDataResult(null);
                Logger.error(index + "-------------indexindexindexindex=================================");
                return;
            }
        }
        // Whatever the loop left, possibly zero bytes, goes in this last packet.
        sendLen = totalLength - index;
        sendData = new byte[sendLen];
        System.arraycopy(totalData, index, sendData, 0, sendData.length);
        header = "0000" + ByteUtil.bytesToHex(new byte[]{(byte) cmd1});
        header += ByteUtil.bytesToHex(new byte[]{(byte) cmd2});
        // Flag byte 1 marks the closing packet, whose reply carries the overall result.
        header += ByteUtil.bytesToHex(new byte[]{1});
        byte[] sendLenByte = ByteUtil.intToLengthBytes(sendLen + RN.length() / 2);
        header += ByteUtil.bytesToHex(sendLenByte);
        String pack = header + RN + ByteUtil.bytesToHex(sendData);
        active.sendCommand(new CommandFrame(0x11, 0x13, timeout, ByteUtil.hexToBytes(pack)));
        ResponseFrame response = active.receiveCommandWaitResult(timeout);
        Logger.debug("---------send:" + pack + "-----------------------------------");
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            String result = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
            Logger.debug(index + "~" + (index + totalLength - index - 1) + "------result:====" + result);
            callback.onLongDataResult(result);
            return;
        } else if (response.result() == 0x08) {
            callback.onLongDataResult(null);
            return;
        } else {
            callback.onLongDataResult(null);
            return;
        }
    }

    /**
     * Sends keyValue unchanged with 0x11/0x10 and hands the reply data as hex to onRawDataResult.
     * The result code is not consulted, so a failing reply's data is reported the same way.
     */
    public void getKeyCheckValue(Link active, byte[] keyValue, int timeOut) {
        active.sendCommand(new CommandFrame(0x11, 0x10, timeOut, keyValue));
        ResponseFrame response = active.receiveCommandWaitResult(timeOut);
        if (!callback.isResponseValid(response)) return;
        callback.onRawDataResult(ByteUtil.bytesToHex(response.subBytes(0, response.dataLength())));
    }

    /**
     * Sends value with 0x10/0xf0, using time as both the frame timeout and the wait. Result 0
     * reports UPDATE_SUCCESS and then onKeyUpdated with the caller's key details plus two fixed
     * literal values. timeOut is only forwarded there and is not used as a timeout. Result 0x08
     * reports UPDATE_FAIL, and any other code produces no callback.
     */
    public void finishUpdate(Link active, byte[] value, int time, int keyId, int keyType, int timeOut, String keyNo, String kcv) {
        active.sendCommand(new CommandFrame(0x10, 0xf0, time, value));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            Logger.debug("work++++++++++++++++++++++UPDATE_SUCCESS");
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_SUCCESS);
            callback.onKeyUpdated(keyId, keyType, timeOut, kcv, keyNo, "20170101", 30);
        } else if (response.result() == 0x08) {
            Logger.debug("work++++++++++++++++++++++UPDATE_FAIL");
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
        }
    }

    /**
     * Sends the two keys in order: workKey with 0x10/0xf0, then transferKey with 0x10/0xf1, and
     * the second only if the first returned 0. A single onUpdateResult covers both steps. An
     * invalid reply at either step ends the method with no callback.
     */
    public void loadWorkKeys(Link active, byte[] workKey, byte[] transferKey, int time) {
        Logger.debug("start........workKey........");
        active.sendCommand(new CommandFrame(0x10, 0xf0, time, workKey));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            Logger.debug("success........workKey........");
            Logger.debug("start........transferKey........");
            active.sendCommand(new CommandFrame(0x10, 0xf1, time, transferKey));
            response = active.receiveCommandWaitResult(time);
            if (!callback.isResponseValid(response)) return;
            if (response.result() == 0) {
                Logger.debug("success........transferKey........");
                callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_SUCCESS);
            } else if (response.result() == 0x08) {
                callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
            } else {
                callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
            }
        } else if (response.result() == 0x08) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
        } else {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
        }
    }

    /**
     * Works like executeListAction but sends 0x17/0xa1 instead. It has no update case, so update
     * sends an empty payload. The reply is returned unvalidated, and executeAndNotify checks it.
     */
    public ResponseFrame executeListCommand(Link active, BluetoothListener.KeyAction action, String value) {
        String inputInfo = "";
        switch (action) {
            case Clear: inputInfo = "01"; break;
            case Add: inputInfo = "02" + value; break;
            case Delete: inputInfo = "03" + value; break;
            case AttainList: inputInfo = "04"; break;
            case getEmv: inputInfo = "06" + value; break;
        }
        active.sendCommand(new CommandFrame(0x17, 0xa1, 0x0a, ByteUtil.hexToBytes(inputInfo)));
        ResponseFrame response = active.receiveCommandWaitResult(0x0a);
        if (action == BluetoothListener.KeyAction.AttainList && response.result() == 0) {
            // The count rewrite works the same way as in executeListAction and overwrites the same
            // field.
            attainedList = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
            String countStr = attainedList.substring(0, 2);
            for (int i = 0; i < attainedList.length(); i++) {
                if (attainedList.contains("1000000000000000000000000000000000")) {
                    int countInt = Integer.parseInt(countStr, 16) - 1;
                    attainedList = attainedList.replaceFirst("1000000000000000000000000000000000", "");
                    if (countInt < 16) {
                        countStr = "0" + Integer.toHexString(countInt).toUpperCase();
                    } else {
                        countStr = Integer.toHexString(countInt).toUpperCase();
                    }
                }
            }
            attainedList = countStr + attainedList.substring(2);
        }
        if (action == BluetoothListener.KeyAction.getEmv) {
            // Written whatever the result, as in executeListAction.
            emvData = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
            Logger.debug("aidEmvData" + emvData);
        }
        return response;
    }

    /**
     * Two steps: common goes with 0x21/0x40, and only on result 0 does detail go with 0x21/0x00.
     * Success requires both steps to return 0. Any non-zero result reports false, and the table is
     * always empty.
     */
    public void readDeviceInfo(Link active, String common, String detail, int timeOut) {
        active.sendCommand(new CommandFrame(0x21, 0x40, timeOut, ByteUtil.hexToBytes(common)));
        ResponseFrame response = active.receiveCommandWaitResult(timeOut);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.result() == 0) {
            active.sendCommand(new CommandFrame(0x21, 0x00, timeOut, ByteUtil.hexToBytes(detail)));
            ResponseFrame detailResponse = active.receiveCommandWaitResult(timeOut);
            // An invalid second reply ends the method silently, even though the first step
            // succeeded.
            if (!callback.isResponseValid(detailResponse)) return;
            if (detailResponse.result() == 0) callback.onCommandResult(true, resultTable);
            else if (response.result() == 0x08) callback.onCommandResult(false, resultTable);
            else callback.onCommandResult(false, resultTable);
        } else if (response.result() == 0x08) {
            callback.onCommandResult(false, resultTable);
        } else {
            callback.onCommandResult(false, resultTable);
        }
    }

    /**
     * Sends value with 0x11/0x12 and reports the reply data as hex whatever the result code.
     */
    public void readAnswer(Link active, byte[] value, int time) {
        active.sendCommand(new CommandFrame(0x11, 0x12, time, value));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        callback.onRawDataResult(ByteUtil.bytesToHex(response.subBytes(0, response.dataLength())));
    }

    /**
     * Runs executeListAction, then reports the outcome. Because attainedList is only rewritten on
     * result 0, the value read here after success is the one this call produced. Add, Delete,
     * Clear and update only report a flag.
     */
    public void dispatchResult(Link active, BluetoothListener.KeyAction action, String value) {
        ResponseFrame response = executeListAction(active, action, value);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            if (action == BluetoothListener.KeyAction.AttainList) callback.onListDataResult(attainedList);
            else if (action == BluetoothListener.KeyAction.getEmv) callback.onListDataResult(emvData);
            else callback.onListActionResult(true);
        } else {
            callback.onListActionResult(false);
        }
    }

    /**
     * Uploads firmware in 64-byte blocks with 0x40/0x00, then sends the finishing command
     * 0x40/0x10 with timeout 0xb4 and maps its result: 0 is success, 1 is fail, 3 is a packet
     * verify error, and 4 is a length error. Any other code gives no callback.
     */
    public void sendFirmwarePacket(Link active, byte[] firmbytes) {
        int countSize = firmbytes.length;
        int len = firmbytes.length;
        // One buffer is reused for every block; each block overwrites both prefix bytes and all 64
        // data bytes.
        byte[] temp = new byte[64 + 2];
        Logger.debug("len = " + len);
        // A multiple of 256 is also a multiple of 64, so the inner copy never reads past the
        // array. For example, 1024 bytes give 16 blocks.
        if (len % 256 != 0) {
            callback.onAbort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
            return;
        }
        int index = 0;
        while (countSize > 0) {
            // The prefix is the block's byte offset in 16-byte units: the third block starts at
            // 128 and carries 8.
            int fixValue = index / 16;
            // When intToBytes gives two or more bytes, the first two become the prefix; a single
            // byte becomes the low byte after a zero.
            if (ByteUtil.intToBytes(fixValue).length > 1) {
                temp[0] = ByteUtil.intToBytes(fixValue)[0];
                temp[1] = ByteUtil.intToBytes(fixValue)[1];
            } else {
                temp[0] = (byte) 0;
                temp[1] = ByteUtil.intToBytes(fixValue)[0];
            }
            for (int i = 0; i < 64; i++) {
                temp[i + 2] = firmbytes[index++];
                countSize--;
            }
            active.sendCommand(new CommandFrame(0x40, 0x00, 0x0a, temp));
            ResponseFrame response = active.receiveCommandWaitResult(10);
            // Only validity gates each block. The block's result code is not read before the loop
            // moves on.
            if (!callback.isResponseValid(response)) return;
            Logger.debug("countSize = " + len);
            Logger.debug("index = " + index);
        }
        active.sendCommand(new CommandFrame(0x40, 0x10, 0xb4));
        ResponseFrame response = active.receiveCommandWaitResult(0xb4);
        if (!callback.isResponseValid(response)) return;
        Logger.debug("=======response.result()=" + response.result());
        if (response.result() == 0) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_SUCCESS);
        } else if (response.result() == 1) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
        } else if (response.result() == 3) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (response.result() == 4) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_PACKET_LEN_ERROR);
        }
    }

    /**
     * Sends value with 0x11/0x11 and reports the reply data as hex, whatever the result code.
     */
    public void readResponseData(Link active, byte[] value, int time) {
        active.sendCommand(new CommandFrame(0x11, 0x11, time, value));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        callback.onRawDataResult(ByteUtil.bytesToHex(response.subBytes(0, response.dataLength())));
    }

    /**
     * Same exchange as finishUpdate without the onKeyUpdated call: 0 gives success, 0x08 gives
     * fail, and any other code gives no callback.
     */
    public void sendUpdateCommit(Link active, byte[] value, int time) {
        active.sendCommand(new CommandFrame(0x10, 0xf0, time, value));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            Logger.debug("work++++++++++++++++++++++UPDATE_SUCCESS");
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_SUCCESS);
        } else if (response.result() == 0x08) {
            Logger.debug("work++++++++++++++++++++++UPDATE_FAIL");
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
        }
    }

    /**
     * Uploads 128-byte blocks with 0x40/0x00 and no finishing command. The frame timeout is 0x1e
     * while the wait is 10. Returns false after an abort or an invalid reply, and true once every
     * block has been sent. An empty array passes the length check and returns true without sending
     * anything.
     */
    public boolean sendFirmwareBlocks(Link active, byte[] firmData) {
        int countSize = firmData.length;
        int len = firmData.length;
        byte[] temp = new byte[128 + 2];
        Logger.debug("len = " + len);
        if (len % 128 != 0) {
            callback.onAbort(BluetoothListener.AbortReason.INPUT_INVALID_FORMAT);
            return false;
        }
        int index = 0;
        while (countSize > 0) {
            // The offset in 16-byte units again, so the second block, starting at 128, carries 8.
            int fixValue = index / 16;
            if (ByteUtil.intToBytes(fixValue).length > 1) {
                temp[0] = ByteUtil.intToBytes(fixValue)[0];
                temp[1] = ByteUtil.intToBytes(fixValue)[1];
            } else {
                temp[0] = (byte) 0;
                temp[1] = ByteUtil.intToBytes(fixValue)[0];
            }
            for (int i = 0; i < 128; i++) {
                temp[i + 2] = firmData[index++];
                countSize--;
            }
            active.sendCommand(new CommandFrame(0x40, 0x00, 0x1e, temp));
            ResponseFrame response = active.receiveCommandWaitResult(10);
            if (!callback.isResponseValid(response)) return false;
            Logger.debug("countSize ======= " + len);
            Logger.debug("index ======= " + index);
        }
        return true;
    }

    /**
     * Because && binds tighter than ||, value is upper-cased whenever it is non-null. It is passed
     * through as null only for Clear and AttainList. For example, ("ab", Add) sends "AB" and
     * (null, Clear) sends the opcode alone. A null value with any other action makes toUpperCase
     * throw NullPointerException.
     */
    public void executeAndNotify(Link active, BluetoothListener.KeyAction action, String value) {
        ResponseFrame response = executeListCommand(active, action,
                value != null || action != BluetoothListener.KeyAction.Clear && action != BluetoothListener.KeyAction.AttainList
                        ? value.toUpperCase() : value);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            // attainedList is read after the result-0 check, and it is rewritten only on result 0,
            // so it holds this call's list.
            if (action == BluetoothListener.KeyAction.AttainList) callback.onListDataResult(attainedList);
            else if (action == BluetoothListener.KeyAction.getEmv) callback.onListDataResult(emvData);
            else callback.onListCommandResult(true);
        } else {
            callback.onListCommandResult(false);
        }
    }

    /**
     * Expects reply data where bytes 2–3 give the key length L, the key follows from byte 4, byte
     * L+4 gives the check value length C, and the check value follows from byte L+5. With L = 16,
     * the key is bytes 4–19, C is byte 20, and the check value starts at byte 21. Any failure
     * reports null.
     */
    public void readRandomKey(Link active, String keyIndex, int timeOut) {
        active.sendCommand(new CommandFrame(0x16, 0xd0, timeOut, ByteUtil.hexToBytes(keyIndex)));
        ResponseFrame response = active.receiveCommandWaitResult(timeOut);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            HashMap<String, String> resultTable = new HashMap<>();
            // The || short-circuits, so the two-byte length is read only after the first check
            // proves bytes 0–3 exist. The second check then covers the key, and the third covers
            // the check-value length byte.
            if (!fits(response, 0, 4) || !fits(response, 2 + 2, ByteUtil.bytesToInt(response.subBytes(2, 2)))
                    || !fits(response, ByteUtil.bytesToInt(response.subBytes(2, 2)) + 4, 1)) {
                callback.onRandomKeyResult(null);
                return;
            }
            String tagLen = ByteUtil.bytesToHex(response.subBytes(2, 2));
            String rand = ByteUtil.bytesToHex(response.subBytes(2 + 2, ByteUtil.bytesToInt(response.subBytes(2, 2))));
            // randomKeyLen holds the raw two length bytes as hex; for L = 16 that is the four
            // digits of 0x0010.
            resultTable.put("randomKeyLen", tagLen);
            resultTable.put("randomKey", rand);
            int checkDataLen = ByteUtil.bytesToInt(response.subBytes(2, 2)) + 4;
            if (!fits(response, checkDataLen + 1, ByteUtil.bytesToInt(response.subBytes(checkDataLen, 1)))) {
                callback.onRandomKeyResult(null);
                return;
            }
            String clen = ByteUtil.bytesToHex(response.subBytes(checkDataLen, 1));
            String cdata = ByteUtil.bytesToHex(response.subBytes(checkDataLen + 1, ByteUtil.bytesToInt(response.subBytes(checkDataLen, 1))));
            resultTable.put("randomKeyCheckValueLen", clen);
            resultTable.put("randomKeyCheckValue", cdata);
            callback.onRandomKeyResult(resultTable);
        } else if (response.result() == 0x08) {
            callback.onRandomKeyResult(null);
        } else {
            callback.onRandomKeyResult(null);
        }
    }

    /**
     * Sends para with 0x10/0xe2. Result 0 gives true and 0x08 gives false; any other code produces
     * no callback.
     */
    public void setEnabled(Link active, String para, int timeOut) {
        active.sendCommand(new CommandFrame(0x10, 0xe2, timeOut, ByteUtil.hexToBytes(para)));
        ResponseFrame response = active.receiveCommandWaitResult(timeOut);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) callback.onSetEnabledResult(true);
        else if (response.result() == 0x08) callback.onSetEnabledResult(false);
    }

    /**
     * First uploads the fixed block with sendFirmwareBlocks. If that fails, it reports UPDATE_FAIL
     * on top of any onAbort raised there. It then sends IdleInfo with 0x40/0x11 and maps the
     * result as sendFirmwarePacket does. Returns true once a valid final reply arrives, even when
     * its code is non-zero.
     */
    public boolean runUpdate(Link active, String IdleInfo, int timeout) {
        // Must decode to a whole multiple of 128 bytes, or sendFirmwareBlocks aborts before
        // anything is sent.
        String input = "FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        if (!sendFirmwareBlocks(active, ByteUtil.hexToBytes(input))) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
            return false;
        }
        active.sendCommand(new CommandFrame(0x40, 0x11, timeout, ByteUtil.hexToBytes(IdleInfo)));
        ResponseFrame response = active.receiveCommandWaitResult(timeout);
        if (!callback.isResponseValid(response)) return false;
        Logger.debug("=======response.result()=" + response.result());
        if (response.result() == 0) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_SUCCESS);
        } else if (response.result() == 1) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_FAIL);
        } else if (response.result() == 3) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (response.result() == 4) {
            callback.onUpdateResult(BluetoothListener.UpdateResult.UPDATE_PACKET_LEN_ERROR);
        }
        return true;
    }

    /**
     * Expects reply data where byte 2 is the record number, byte 3 is the name length N, the name
     * follows from byte 4, byte 4+N is the card number length M, and the number follows from byte
     * 5+N. With N = 5 and M = 8, the name is bytes 4–8, M is byte 9, and the number is bytes
     * 10–17, so 18 bytes are needed. Every failure reports -1 with nulls.
     */
    public void readCardInfo(Link active, String countStr, int second) {
        active.sendCommand(new CommandFrame(0x11, 0x50, second));
        ResponseFrame response = active.receiveCommandWaitResult(second);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            if (!fits(response, 0, 4)) {
                callback.onCardInfoResult(-1, null, null);
                return;
            }
            int recordNumber = ByteUtil.bytesToInt(response.subBytes(2, 1));
            int nameLen = ByteUtil.bytesToInt(response.subBytes(3, 1));
            if (!fits(response, 4, nameLen) || !fits(response, 4 + nameLen, 1)) {
                callback.onCardInfoResult(-1, null, null);
                return;
            }
            // The name is decoded with the platform default charset, while the card number is
            // hex-encoded.
            String appNameData = new String(response.subBytes(4, nameLen));
            int cardNumLen = ByteUtil.bytesToInt(response.subBytes(4 + nameLen, 1));
            if (!fits(response, 4 + nameLen + 1, cardNumLen)) {
                callback.onCardInfoResult(-1, null, null);
                return;
            }
            String cardNumber = ByteUtil.bytesToHex(response.subBytes(4 + nameLen + 1, cardNumLen));
            callback.onCardInfoResult(recordNumber, appNameData, cardNumber);
        } else if (response.result() == 0x08) {
            callback.onCardInfoResult(-1, null, null);
        } else {
            callback.onCardInfoResult(-1, null, null);
        }
    }

    /**
     * Sends 0x16/0xe0 with no payload and expects reply data of a length byte R, RN1, another
     * length byte, then POSID. With R = 8, RN1 is bytes 1–8, the POSID length is byte 9, and POSID
     * starts at byte 10. The table always carries step "1", on failures too.
     */
    public void readStepOne(Link active, String checkData, int time) {
        active.sendCommand(new CommandFrame(0x16, 0xe0, time));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        String RN1, posId;
        Hashtable<String, String> resultTable = new Hashtable<>();
        resultTable.put("step", "1");
        if (response.result() == 0) {
            if (!fits(response, 0, 1)) {
                callback.onUpdateMasterKeyResult(false, resultTable);
                return;
            }
            int lenthr = ByteUtil.bytesToInt(response.subBytes(0, 1));
            // The second check makes sure the POSID length byte exists before it is read.
            if (!fits(response, 1, lenthr) || !fits(response, lenthr + 1, 1)) {
                callback.onUpdateMasterKeyResult(false, resultTable);
                return;
            }
            RN1 = ByteUtil.bytesToHex(response.subBytes(1, lenthr));
            Logger.info("===========" + RN1);
            int lenth = ByteUtil.bytesToInt(response.subBytes(lenthr + 1, 1));
            if (!fits(response, lenthr + 2, lenth)) {
                callback.onUpdateMasterKeyResult(false, resultTable);
                return;
            }
            posId = ByteUtil.bytesToHex(response.subBytes(lenthr + 2, lenth));
            resultTable.put("RN1", RN1);
            resultTable.put("POSID", posId);
            callback.onUpdateMasterKeyResult(true, resultTable);
        } else if (response.result() == 0x08) {
            callback.onUpdateMasterKeyResult(false, resultTable);
        } else {
            callback.onUpdateMasterKeyResult(false, resultTable);
        }
    }

    /**
     * Sends RndKeIndex with 0x16/0xe1 and reads one length byte followed by that many RN2 bytes.
     * The table carries step "2" in every outcome.
     */
    public void readStepTwo(Link active, String RndKeIndex, int time) {
        Logger.info(RndKeIndex + "--------------------------");
        active.sendCommand(new CommandFrame(0x16, 0xe1, time, ByteUtil.hexToBytes(RndKeIndex)));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        String RN2;
        // The full reply is logged before its result code is checked.
        Logger.info("---------------------" + ByteUtil.bytesToHex(response.subBytes(0, response.dataLength())));
        Logger.info("---------------------response.result()==" + response.result());
        Hashtable<String, String> resultTable = new Hashtable<>();
        resultTable.put("step", "2");
        if (response.result() == 0) {
            if (!fits(response, 0, 1) || !fits(response, 1, ByteUtil.bytesToInt(response.subBytes(0, 1)))) {
                callback.onUpdateMasterKeyResult(false, resultTable);
                return;
            }
            int lenthr = ByteUtil.bytesToInt(response.subBytes(0, 1));
            RN2 = ByteUtil.bytesToHex(response.subBytes(1, lenthr));
            resultTable.put("RN2", RN2);
            callback.onUpdateMasterKeyResult(true, resultTable);
        } else if (response.result() == 0x08) {
            callback.onUpdateMasterKeyResult(false, resultTable);
        } else {
            callback.onUpdateMasterKeyResult(false, resultTable);
        }
    }

    /**
     * Sends KcvData with 0x16/0xe2 and reports only the flag, with step "3" in the table.
     */
    public void readStepThree(Link active, String KcvData, int time) {
        active.sendCommand(new CommandFrame(0x16, 0xe2, time, ByteUtil.hexToBytes(KcvData)));
        ResponseFrame response = active.receiveCommandWaitResult(time);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, String> resultTable = new Hashtable<>();
        resultTable.put("step", "3");
        if (response.result() == 0) {
            callback.onUpdateMasterKeyResult(true, resultTable);
        } else if (response.result() == 0x08) {
            callback.onUpdateMasterKeyResult(false, resultTable);
        } else {
            callback.onUpdateMasterKeyResult(false, resultTable);
        }
    }

    /**
     * Sends para with 0x11/0x20. Result 0 gives the reply data as hex; any other code gives null.
     */
    public void readStatusString(Link active, String para, int Timeout) {
        active.sendCommand(new CommandFrame(0x11, 0x20, Timeout, ByteUtil.hexToBytes(para)));
        ResponseFrame response = active.receiveCommandWaitResult(Timeout);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            String status = ByteUtil.bytesToHex(response.subBytes(0, response.dataLength()));
            callback.onStatusResult(status);
        } else if (response.result() == 0x08) {
            callback.onStatusResult(null);
        } else {
            callback.onStatusResult(null);
        }
    }

    /**
     * The step number comes from hex digits 6–7 of para, which is its fourth byte, so "AABBCC01…"
     * gives type 1. A para shorter than eight characters throws StringIndexOutOfBoundsException
     * before anything is sent. Only type 1 reads a random value, the first 16 reply bytes as 32
     * hex digits; other types store "".
     */
    public void readMasterKeyStep(Link active, String para, int Timeout) {
        byte[] typeByte = ByteUtil.hexToBytes(para.substring(6, 8));
        int type = ByteUtil.bytesToInt(typeByte);
        Logger.debug("typetypetypetypetypetypetypetypetyeptyep====" + type);
        active.sendCommand(new CommandFrame(0x10, 0xe3, Timeout, ByteUtil.hexToBytes(para)));
        ResponseFrame response = active.receiveCommandWaitResult(Timeout);
        if (!callback.isResponseValid(response)) return;
        String random;
        Hashtable<String, String> resultTable = new Hashtable<>();
        // The step is written in decimal and is present on failures too.
        resultTable.put("step", type + "");
        if (response.result() == 0) {
            if (type == 1) {
                random = ByteUtil.bytesToHex(response.subBytes(0, 16));
                Logger.debug("randomrandomrandomrandomrandom=======" + random);
                resultTable.put("random", random);
            } else {
                resultTable.put("random", "");
            }
            Logger.debug("esc.onUpdateMasterKeyResult(true,resultTable);");
            callback.onUpdateMasterKeyResult(true, resultTable);
        } else if (response.result() == 0x08) {
            callback.onUpdateMasterKeyResult(false, resultTable);
        } else {
            callback.onUpdateMasterKeyResult(false, resultTable);
        }
    }

    /**
     * Sends the same 0x21/0x00 command as the second step of readDeviceInfo, as a single exchange,
     * and reports only a flag with an empty table.
     */
    public void readStatus(Link active, String CrypToGramData, int Timeout) {
        active.sendCommand(new CommandFrame(0x21, 0x00, Timeout, ByteUtil.hexToBytes(CrypToGramData)));
        ResponseFrame response = active.receiveCommandWaitResult(Timeout);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.result() == 0) callback.onCommandResult(true, resultTable);
        else if (response.result() == 0x08) callback.onCommandResult(false, resultTable);
        else callback.onCommandResult(false, resultTable);
    }

    /**
     * Sends the same 0x21/0x40 command as the first step of readDeviceInfo, without the follow-up,
     * and reports only a flag with an empty table.
     */
    public void readStatusWithTable(Link active, String data, int Timeout) {
        active.sendCommand(new CommandFrame(0x21, 0x40, Timeout, ByteUtil.hexToBytes(data)));
        ResponseFrame response = active.receiveCommandWaitResult(Timeout);
        if (!callback.isResponseValid(response)) return;
        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.result() == 0) callback.onCommandResult(true, resultTable);
        else if (response.result() == 0x08) callback.onCommandResult(false, resultTable);
        else callback.onCommandResult(false, resultTable);
    }

    /**
     * Sends info with 0x16/0xf0. Result 0 gives the reply data decoded as text with the platform
     * default charset; any other code gives false with the text "00".
     */
    public void readStringResult(Link active, String info, int timeout) {
        active.sendCommand(new CommandFrame(0x16, 0xf0, timeout, ByteUtil.hexToBytes(info)));
        ResponseFrame response = active.receiveCommandWaitResult(timeout);
        if (!callback.isResponseValid(response)) return;
        if (response.result() == 0) {
            String result = new String(response.subBytes(0, response.dataLength()));
            callback.onStringResult(true, result);
        } else if (response.result() == 0x08) {
            callback.onStringResult(false, "00");
        } else {
            callback.onStringResult(false, "00");
        }
    }

    /**
     * True when the bytes from offset up to offset+length lie within the reply data. Comparing
     * length with total - offset, after offset <= total is known, avoids the int overflow that
     * offset + length could hit. With 10 bytes, (8, 2) and (10, 0) fit and (8, 3) does not.
     */
    private static boolean fits(ResponseFrame response, int offset, int length) {
        int total = response.dataLength();
        return offset >= 0 && length >= 0 && offset <= total && length <= total - offset;
    }
}
