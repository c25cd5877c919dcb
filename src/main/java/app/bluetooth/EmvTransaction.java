/*
 * Runs one EMV card transaction, either through the native A01Kernel on this host (local mode, or
 * device types 1 and 2) or by exchanging APDU commands with a remote device over a VposChannel. In
 * the kernel path, startTransaction or doCardRead starts a KernelLoop thread. That thread polls
 * the kernel's status, passes each request (card power, card exchange, PIN, app choice, online
 * step, result, error) to a handler, and writes the reply back into the kernel's temp buffer. In
 * the channel path, startTransaction sends a start command, loops over app-choice and PIN replies,
 * and hands the final packet to handleOnlineResponse. Waits for user or host input poll the
 * volatile state field until some caller moves it off WAITING through setState. parsePacket and
 * parseTrackData decode the result packets, and outcomes go out through the BluetoothListener
 * callbacks.
 */
package app.bluetooth;

import com.dspread.xpos.A01Kernel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the state of the transaction in progress. The fields below are read and written both by
 * the calling thread and by the KernelLoop thread.
 */
public class EmvTransaction {
    /**
     * Listener that receives every callback. It also supplies the channel, the localReader, the
     * mode flags, the PIN, the selected app and the timeout.
     */
    public BluetoothListener transaction;
    /**
     * Volatile because one thread polls it in sleep loops while another thread sets it. WAITING
     * means no answer has arrived yet. Each wait loop sets it back to WAITING once the wait ends.
     */
    public volatile EmvState state = EmvState.WAITING;
    /**
     * Hex text of the host reply. buildGoOnlineData and sendOnline read it after the online wait
     * has ended.
     */
    public volatile String onlineData = "";
    /**
     * KernelLoop keeps polling while this is true. It is set to true just before the loop thread
     * starts and to false once the kernel call returns and is released.
     */
    public volatile boolean running = true;
    /**
     * Set as a side effect of every parsePacket call, from byte 1 of the packet. parseTrackData
     * later uses it to choose its decoding branch and passes it to ByteUtil.parseExtraData.
     */
    public int formatId = 0;
    /**
     * Static, so every instance shares it. It is the poll interval in milliseconds for the
     * user-input waits; sendOnline polls every 10 ms instead.
     */
    public static int sleepMs = 30;
    /**
     * Only parseTrackData with flag true refills this field; sendOnline clears it first.
     * parseTrackData puts its current value in every detailed result map.
     */
    public String posId = "";
    /**
     * Hex of the issuer script results. parsePacket overwrites it, and handleTransResult and
     * handleOnlineResponse overwrite it again from the parsed map.
     */
    public String issuerScript = "";

    public EmvTransaction(BluetoothListener transaction) {
        this.transaction = transaction;
    }

    /**
     * 保存结果的回掉的
     **/
    public final int saveEmvWater(byte[] data, int len) {
        // Handles kernel status 7. Only the first len bytes are copied so that parsing sees
        // exactly the valid data. The bytes are then treated as a result packet. The return value
        // is always 0, and KernelLoop passes it back to the kernel as the buffer length.
        byte[] newData = new byte[len];
        System.arraycopy(data, 0, newData, 0, len);

        handleTransResult(newData);
        return 0;
    }

    /**
     * Handles kernel status 8. handleOnlineResponse may block inside sendOnline until the host
     * reply arrives (transResult 03). The onlineData text held after that returns is sent back to
     * the kernel as bytes.
     */
    public final byte[] buildGoOnlineData(byte[] data, int len) {
        byte[] newData = new byte[len];
        System.arraycopy(data, 0, newData, 0, len);

        handleOnlineResponse(newData);
        String onlineString = getOnlineData();
        return ByteUtil.fromHex(onlineString);
    }

    /**
     * Handles kernel status 9. The result packet is published through handleTransResult, and the
     * same copied bytes are echoed back to the kernel.
     */
    public final byte[] handleGoOnlineResult(byte[] data, int len) {
        byte[] newData = new byte[len];
        System.arraycopy(data, 0, newData, 0, len);

        handleTransResult(newData);
        return newData;
    }

    /**
     * Handles kernel status 6. The card number bytes are decoded with the platform default
     * charset. The method always returns 0.
     */
    public final int handleCardNumber(byte[] data, int len) {
        byte[] newData = new byte[len];
        System.arraycopy(data, 0, newData, 0, len);

        String cardNo = new String(newData);
        transaction.returnCardNumber(cardNo);
        return 0;
    }

    /**
     * Packet layout: byte 1 is formatId, byte 2 transResult, byte 3 packType, byte 4 the script
     * length, then the script. After that come a one-byte force-accept length and its bytes, a
     * two-byte ICC length and the ICC data, then optional trailing bytes. Null or empty input
     * gives an empty map, so callers get null for every key.
     */
    public Hashtable<String, String> parsePacket(byte[] dat) {
        Hashtable<String, String> map = new Hashtable<>();
        if (null == dat || dat.length == 0) {
            return map;
        }

        int dataLen, index = 0;

        formatId = dat[1];
        String transResult = ByteUtil.toHex(new byte[]{dat[2]});
        String packType = ByteUtil.toHex(new byte[]{dat[3]});
        // 脚本
        dataLen = ByteUtil.toInt(new byte[]{dat[4]});
        byte[] issResData = new byte[dataLen];
        System.arraycopy(dat, 5, issResData, 0, dataLen);
        issuerScript = ByteUtil.toHex(issResData);
        index = 5+dataLen;

        // 强制接受
        dataLen = dat[index++];
        byte[] forceAccByte = new byte[dataLen];
        System.arraycopy(dat, index, forceAccByte, 0, dataLen);
        String forceAccept = ByteUtil.toHex(forceAccByte);
        index = index + dataLen;
        // iccData
        byte[] temp = {dat[index], dat[index+1]};
        dataLen = ByteUtil.toInt(temp);
        index = index + 2;
        byte[] data = new byte[dataLen];
        System.arraycopy(dat, index, data, 0, dataLen);
        String iccData = ByteUtil.toHex(data);
        index = index + dataLen;


        String remain = "";
        // Outside batch mode, when bytes remain after the ICC data, iccData gets its own length
        // prepended as hex. A one-byte result such as "30" is padded to "0030". All the remaining
        // bytes are then appended as hex through remain.
        if(!transaction.isBatchMode()) {
            Logger.info("+++++++++++no batch");
            if (index < dat.length) {
                Logger.debug("index ======" + index + "===" + dat.length);
                String iTemp =  ByteUtil.toHex(ByteUtil.intToBytes(dataLen));
                if(iTemp.length() == 2)
                    iTemp = "00" + iTemp;
                iccData = iTemp + iccData;
                byte[] data2 = new byte[dat.length - index];
                System.arraycopy(dat, index, data2, 0, dat.length - index);
                remain = ByteUtil.toHex(data2);
                index = index + dataLen;
            }
        }

        // In batch mode, or when nothing remains, remain is empty and iccData stays as parsed.
        iccData = iccData + remain;

        // Optional trailer: one length byte, then that many bytes, stored under "tagC". The key is
        // added only when the whole value is present.
        if (index < dat.length) {
            byte[] tmp = new byte[1];
            tmp[0] = dat[index];
            index = index + 1;
            int iTemp=ByteUtil.toInt(tmp);
            if(iTemp <= dat.length-index) {
                byte[] data2 = new byte[iTemp];
                System.arraycopy(dat, index, data2, 0, iTemp);
                String tagC = ByteUtil.toHex(data2);
                map.put("tagC", tagC);
                Logger.info("=======icc90");
            }
        }


        // handleTransResult and handleOnlineResponse read these keys. tagC is left out when the
        // trailer is absent.
        map.put("transResult", transResult);
        map.put("packType", packType);
        map.put("issScriptRes", issuerScript);
        map.put("forceAccept", forceAccept);
        map.put("iccData", iccData);

        return map;
    }



    /**
     * Handles kernel status 12. The data is sent through onlineDataEncryption as hex. A null or
     * empty reply becomes an empty array, which KernelLoop passes on with length 0.
     */
    public final byte[] encryptOnlineData(byte[] onlineData, int len) {
        byte[] newData = new byte[len];
        System.arraycopy(onlineData, 0, newData, 0, len);

        String encryOnlineData = onlineDataEncryption(ByteUtil.toHex(newData));

        if (encryOnlineData == null || "".equals(encryOnlineData) || encryOnlineData.length() == 0) {
            return new byte[0];
        }
        return ByteUtil.fromHex(encryOnlineData);
    }

    /**
     * Asks the kernel for the value of the given tag and returns it as hex text.
     */
    public String getTag(byte[] tag)
    {
        return ByteUtil.toHex(A01Kernel.a().java_get_tag(tag));
    }

    /**
     * Handles kernel status 1. The incoming buffer is not used; power-on is requested with an
     * empty payload. It returns the ATR bytes, or an empty array when power-on failed.
     */
    public final byte[] handleIccPowerOn(byte[] data, int len) {
        Logger.info("[DoEmvApp]__icc_card_power_on");
        String result = iccPowerOn("");

        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        }
        return ByteUtil.fromHex(result);
    }

    /**
     * Handles kernel status 2. The fixed reply text of iccPowerOff is converted to bytes; a failed
     * power-off gives an empty array.
     */
    public byte[] handleIccPowerOff(byte[] data, int len) {
        Logger.info("[DoEmvApp] __icc_card_power_off");
        String result = iccPowerOff("");

        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        }
        return ByteUtil.fromHex(result);
    }



    /**
     * Handles kernel status 3. The bytes go to the card as hex, and the card's reply comes back as
     * bytes, or as an empty array when there is none.
     */
    public final byte[] iccTransmit(byte[] data, int len) {
        Logger.info("[DoEmvApp] __icc_data_transmit: " + ByteUtil.toHex(data));
        String result = transmitIccString(ByteUtil.toHex(data));

        if (result == null || "".equals(result) || result.length() == 0) {
            return new byte[0];
        }
        return ByteUtil.fromHex(result);
    }

    /**
     * Parses the packet and reports the outcome. transResult 01 with packType 07 gives decline
     * data and DECLINED. 01 with 03 or 04 gives ICC data and APPROVED. 02 with 05 or 06 gives ICC
     * data and DECLINED. 02 with 07 gives decline data and DECLINED. Any other pair, empty input
     * included, returns false and makes no callbacks.
     */
    public boolean handleTransResult(byte[] data) {
        String transResult;
        String packType;
        String iccData;
        String forceAccept;
        Hashtable<String, String> map = parsePacket(data);
        transResult = map.get("transResult");
        packType    = map.get("packType");
        issuerScript = map.get("issScriptRes");

        forceAccept = map.get("forceAccept");
        iccData    = map.get("iccData");


        // When ICC data is present but does not begin with the DF31 prefix (checked
        // case-insensitively), the issuer script kept on the instance is cleared.
        if (iccData != null && !"".equals(iccData)) {
            if (!iccData.toUpperCase().startsWith("DF31"))
                issuerScript = "";
        }

        // handle data
        if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                // In every matched branch, REMOVE_CARD is shown before the data is returned, and
                // the trade outcome comes last.
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnDeclineData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DECLINED);
                return true;
            } else if ("03".equals(packType) || "04".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnIccData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.APPROVED);
                return true;
            }
        } else if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnIccData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DECLINED);
                return true;
            } else if ("07".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnDeclineData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DECLINED);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles kernel status 11. The reason is the first byte of the kernel buffer. Each of the six
     * listed codes maps to a display and/or trade outcome; any other code makes no callback. The
     * reason is returned unchanged, so KernelLoop echoes it back as the buffer length.
     */
    public final int handleNoDataPacket(int reason) {
        BluetoothListener tran = getTransaction();
        switch (reason) {
            case 40:
                tran.notifyDisplay(BluetoothListener.DisplayMessage.TRANSACTION_TERMINATED);
                tran.notifyTradeOutcome(BluetoothListener.TradeOutcome.CANCEL);
                break;
            case 49:
                tran.notifyCardResult(BluetoothListener.CardResult.NOT_ICC, null);
                break;
            case 51:
                tran.notifyDisplay(BluetoothListener.DisplayMessage.TRANSACTION_TERMINATED);
                tran.notifyTradeOutcome(BluetoothListener.TradeOutcome.TERMINATED);
                break;
            case 68:
                tran.notifyTradeOutcome(BluetoothListener.TradeOutcome.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 69:
                tran.notifyTradeOutcome(BluetoothListener.TradeOutcome.SELECT_APP_FAIL);
                break;
            case 70:
                tran.notifyTradeOutcome(BluetoothListener.TradeOutcome.CAPK_FAIL);
                break;
            default:
                break;
        }
        return reason;
    }

    public void setOnlineData(String data) {
        // Callers should set this before moving state off WAITING. sendOnline and
        // buildGoOnlineData read it right after their wait ends, so setting it later could leave
        // them with the previous value.
        onlineData = data;
    }


    public String getOnlineData() {
        return onlineData;
    }

    public EmvState getState() {
        return state;
    }

    public void setState(EmvState state) {
        // This is the only way the waits in this class end. SET versus any other value decides the
        // PIN choice byte in startTransaction and the result of enterPin.
        this.state = state;
    }

    public final BluetoothListener getTransaction() {
        return transaction;
    }



    /**
     * Both CANCEL and SET end a wait. Only SET counts as a supplied answer in the PIN paths.
     */
    public enum EmvState {
        // emv process cancel
        CANCEL,
        // set a result
        SET,
        // wait result
        WAITING;
    }


    /**
     * In local mode with a ready card, the hex goes to the local reader as an int array and the
     * reply is converted back to hex; an empty or null reply gives "". Otherwise the command is
     * sent and the reply is read with the same 5-unit timeout. A failed response check gives "".
     */
    public String transmitIccString(String data) {
        String reply = "";
        if (transaction.isLocalMode() && transaction.localReader.icc.isReady()) {
            int[] recvData = transaction.localReader.icc.transmit(ByteUtil.toIntArray(ByteUtil.fromHex(data)));
            if (recvData == null || recvData.length == 0) {
                reply = "";
            } else {
                reply = ByteUtil.toHex(ByteUtil.toByteArray(recvData));
            }
            return reply;
        }
        ApduCommand command = new ApduCommand(22, 112, 5, ByteUtil.fromHex(data));
        transaction.channel.send(command);
        ApduResponse response = transaction.channel.receive(5);
        if (!transaction.checkResponse(response)) {
            return reply;
        }
        byte[] arr = response.getBytes(0, response.dataLength());
        String tempString = ByteUtil.toHex(arr);
        Logger.info("icc_transmit read: " + tempString);
        // Byte 0 of the response is a status. 0 means no data. The data length is read from byte
        // 2, and the data itself starts at byte 3.
        int ENResult = ByteUtil.toInt(new byte[]{response.byteAt(0)});
        if(ENResult == 0)
            reply = "";
        else {
            int len = ByteUtil.toInt(new byte[]{response.byteAt(1)});
            len = ByteUtil.toInt(new byte[]{response.byteAt(2)});
            // For status 17 or 18, 255 is added to the length. For example, a length byte of 16
            // yields 271 bytes read from offset 3.
            if ((ENResult == 17) || (ENResult == 18)) {
                len = len + 255;
            }
            byte[] b = response.getBytes(3, len);
            reply = ByteUtil.toHex(b);
        }
        return reply;
    }

    /**
     * In local mode the whole local reader is closed. Both success paths return the same fixed
     * reply text; a failed response check returns "".
     */
    public String iccPowerOff(String data) {
        String reply = "";
        if (transaction.isLocalMode() && transaction.localReader.icc.isReady()) {
            transaction.localReader.close();
            return "1122";
        }
        ApduCommand command = new ApduCommand(22, 128, 10, ByteUtil.fromHex(data));
        transaction.channel.send(command);
        ApduResponse response = transaction.channel.receive(10);
        if (!transaction.checkResponse(response)) {
            return reply;
        }
        reply = "1122";
        return reply;
    }

    /**
     * In local mode the card is reset once more when the first reset returns an empty ATR; if it
     * is still empty, the reply is "". In remote mode, byte 0 of the response set to 0 means no
     * card answer. Otherwise the ATR length is byte 12 and the ATR starts at byte 13.
     */
    public String iccPowerOn(String data) {
        String reply = "";
        if (transaction.isLocalMode() && transaction.localReader.icc.isReady()) {
            int[] atr = transaction.localReader.icc.reset();
            if (atr.length == 0) {
                Logger.info("reset fail ");
                atr = transaction.localReader.icc.reset();
            }
            if (atr.length == 0) {
                reply = "";
            } else {
                reply = ByteUtil.toHex(ByteUtil.toByteArray(atr));
            }
            return reply;
        }
        ApduCommand command = new ApduCommand(22, 96, 10, ByteUtil.fromHex(data));
        transaction.channel.send(command);
        ApduResponse response = transaction.channel.receive(10);
        if (!transaction.checkResponse(response)) {
            return reply;
        }

        int len = response.byteAt(0);

        if(len == 0)
            reply = "";
        else {
            ByteUtil.toHex(response.getBytes(1, 10));
            response.byteAt(11);
            byte lenATR = response.byteAt(12);
            reply = ByteUtil.toHex(response.getBytes(13, lenATR));
        }

        return reply;
    }

    /**
     * In local mode the kernel builds the packet from the data. Otherwise the device's whole
     * response data is returned as hex, or "" when the response check fails or the data is empty.
     */
    public String onlineDataEncryption(String data) {
        String reply;
        if (transaction.isLocalMode() && transaction.localReader.icc.isReady()) {
            Logger.info("emv_online_data_encrypt");
            byte[] packet = A01Kernel.a().java_get_packet_emv_online_data(ByteUtil.fromHex(data));
            reply = ByteUtil.toHex(packet);
            return  reply;
        }

        ApduCommand command = new ApduCommand(22, 51, 10, ByteUtil.fromHex(data));
        transaction.channel.send(command);
        ApduResponse response = transaction.channel.receive(10);
        if (!transaction.checkResponse(response)) {
            return "";
        }

        int len = response.dataLength();
        if(len == 0)
            reply = "";
        else {
            reply = ByteUtil.toHex(response.getBytes(0, response.dataLength()));
        }
        return reply;
    }

    /**
     * Used only for device type 1. The result byte maps as follows: 254 becomes -2, 255 and 238
     * become -3, and any other value is returned as it is. A failed response check also gives -3.
     */
    public int verifyPin(String data) {
        int reply = -3;
        ApduCommand command = new ApduCommand(16, 114, 30, ByteUtil.fromHex(data));
        transaction.channel.send(command);
        ApduResponse response = transaction.channel.receive(30);
        if (!transaction.checkResponse(response)) {
            return reply;
        }
        int result = ByteUtil.toInt(response.getBytes(0,1));
        if (result == 255 || result == 238) {
            // the kernel is told about the failure, the caller still gets -3
            byte[] lastPIN = new byte[2];
            // Both bytes carry the same result value that the device returned.
            lastPIN[0] = lastPIN[1] = (byte) result;
            A01Kernel.a().java_set_emv_pin(lastPIN, 2);
        } else if (result == 254) {
            reply = -2;
        } else {
            reply = result;
        }
        return reply;
    }

    /**
     * Handles kernel status 4. Device type 1 verifies the PIN on the device. Device type 2, or a
     * ready local reader, collects the PIN on this host through enterPin. For a PIN of "1234",
     * result is 4, and the kernel receives 04 followed by the four ASCII digits, length 5. Any
     * other setup returns 6 and never asks for a PIN.
     */
    public final int getEmvPin(int cardLen, int lastTry, int cardNoFormat) {
        A01Kernel kernel = A01Kernel.a();
        BluetoothListener tran = getTransaction();
        int result;

        if (tran.getDeviceType() == 1) {
            // The three kernel parameters are packed as three bytes and sent as hex.
            String para = ByteUtil.toHex(new byte[]{(byte)cardLen, (byte)lastTry, (byte)cardNoFormat});
            return verifyPin(para);
        } else if (tran.getDeviceType() == 2 || (transaction.isLocalMode() && transaction.localReader.icc.isReady())){
            int cardLength = 16;
            byte[] requestInfo = new byte[cardLength];
            for (int x = 0; x < cardLength; x++) {
                requestInfo[x] = 0x00;
            }

            result = enterPin();

            if (result < 0) {
                if (result == -3) {
                    // (byte)-18 is 0xEE, that is 238, the same value verifyPin passes to the
                    // kernel for its 238 case. Only the -3 result is reported to the kernel here;
                    // -2 returns without a kernel call.
                    requestInfo[0] = requestInfo[1] = (byte) (-18);
                    kernel.java_set_emv_pin(requestInfo, 2);
                }
                return result;
            }
            // The PIN text is converted with the default charset. For the EMPTYPIN marker the
            // result is 0, so no bytes are copied and the kernel receives a single zero length
            // byte.
            byte[] dat = tran.getPin().getBytes();
            requestInfo[0] = (byte) result;
            System.arraycopy(dat, 0, requestInfo, 1, result);
            kernel.java_set_emv_pin(requestInfo, result + 1);
            kernel.java_set_jni_temp_buf(dat, result);

        } else {
            result = 6;
        }
        return result;
    }

    /**
     * Handles kernel status 10. The code argument is not used. The exception bytes are returned as
     * hex between the TRANSACTION_TERMINATED display and the TERMINATED outcome. The length is
     * echoed back to the kernel.
     */
    public final int handleIccException(int code, byte[] byteArray, int length) {
        BluetoothListener tran = getTransaction();
        tran.notifyDisplay(BluetoothListener.DisplayMessage.TRANSACTION_TERMINATED);

        byte[] info = new byte[length];
        System.arraycopy(byteArray, 0, info, 0, length);
        tran.returnIccException(ByteUtil.toHex(info));
        tran.notifyTradeOutcome(BluetoothListener.TradeOutcome.TERMINATED);
        return length;
    }



    /**
     * Handles kernel status 5. Byte 0 is the app count. Each entry is two skipped bytes, a length
     * byte and a label. For example, in 02, x, x, 03, "ABC", y, y, 02, "DE", the lengths sit at
     * offsets 3 and 9. Labels are decoded with the default charset. The wait has no time limit.
     */
    public final int selectAppResult(byte[] data, int len, int timeout) {
        Logger.info("__get_select_emv_app_result: ");

        ArrayList<String> list = new ArrayList<>();
        int istrlen;
        int result = 0;
        byte tmpLen;
        tmpLen = data[0];
        int n = 1;
        byte lenIdx;
        for (int i = 0; i < tmpLen; i++) {
            n++;
            n++;
            lenIdx = data[n];
            n++;

            istrlen = lenIdx;
            byte[] dat = new byte[istrlen];
            System.arraycopy(data, n, dat, 0, istrlen);
            String str = new String(dat);
            n = n + istrlen;
            list.add(i, str);
        }
        BluetoothListener tran = getTransaction();

        // State is reset before the request so that an earlier SET or CANCEL cannot end this wait
        // at once.
        setState(EmvState.WAITING);
        tran.requestSelectApp(list);

        while (getState() == EmvState.WAITING) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        setState(EmvState.WAITING);
        // When the trade has stopped, the kernel is not told which app was chosen. Both paths
        // return 0.
        if (!tran.isTradeRunning()) {
            return 0;
        }
        A01Kernel.a().java_set_emv_app(tran.getSelectedApp());

        return result;
    }

    /**
     * Sends the query and returns the response data as hex, or "" when the response check fails.
     * startTransaction uses it with "00" to get the data encryption mode.
     */
    public final String sendTagQuery(VposChannel channel, String data) {
        channel.send(new ApduCommand(22, 48, 10, ByteUtil.fromHex(data)));
        ApduResponse response = channel.receive(10);
        if (!transaction.checkResponse(response)) {
            return "";
        }
        return ByteUtil.toHex(response.getBytes(0, response.dataLength()));
    }

    /**
     * Clears the listener's trade state, then sends the read request. In the kernel path, taken
     * when the response code is 73 or in local mode, the card number is fetched while KernelLoop
     * serves the kernel's requests. Otherwise the device answers directly, possibly after one or
     * more app-choice rounds.
     */
    public void doCardRead(VposChannel channel, String cardType, String randomNumber, String source) {
        transaction.resetTradeState();
        String tradeTime = randomNumber + "FF";

        ApduResponse send;
        // Request: card type, then 05, the character count of tradeTime (14 for a 12-character
        // randomNumber), tradeTime itself, and source as hex of its bytes.
        byte[] cmdData = ByteUtil.fromHex(cardType + "05" + ByteUtil.toHex(ByteUtil.intToBytes(tradeTime.length())) + tradeTime + ByteUtil.toHex(source.getBytes()));
        channel.send(new ApduCommand(22, 176, 30, cmdData));
        ApduResponse response = channel.receive(30);
        if (!transaction.checkResponse(response)) {
            return;
        }

        if (response.code() == 73 || transaction.isLocalMode()) {
            transaction.notifyDisplay(BluetoothListener.DisplayMessage.PLEASE_WAIT);
            String cardNo;
            byte[] respData;
            byte[] kernalAmount;
            byte[] buf;
            A01Kernel kernel = A01Kernel.a();

            // A negative result from either init step ends the read silently, before the loop
            // thread starts.
            if (kernel.java_initializeEMVFile() < 0) {
                return;
            }
            if (kernel.java_initializeEMVOper() < 0) {
                return;
            }
            kernel.java_initEMVSession();
            buf = ByteUtil.fromHex(tradeTime);
            kernel.java_set_trans_datatime(buf, buf.length);

            // running must be true before the thread starts, or KernelLoop would exit at once.
            running = true;
            new Thread(new KernelLoop()).start();

            kernel.java_a01kernel_init();
            // Blocks until the kernel finishes. Its requests meanwhile run on the KernelLoop
            // thread.
            respData = kernel.java_get_icc_card_no(5, (ByteUtil.fromHex(cardType))[0]);

            // Powers the card off from this thread, after the kernel call has returned.
            iccPowerOff("");

            kernel.java_a01kernel_release();
            // Clearing running makes KernelLoop exit after its current poll.
            running = false;

            // Card type 01 returns the kernel bytes as card number text. Type 02 returns nothing
            // in this path. Any other type returns the bytes as hex ICC data.
            if (cardType.equals("01")) {
                kernalAmount = new byte[respData.length];
                System.arraycopy(respData, 0, kernalAmount, 0, respData.length);
                cardNo = new String(kernalAmount);
                transaction.returnCardNumber(cardNo);
            } else if (!cardType.equals("02")) {
                cardNo = ByteUtil.toHex(respData);
                transaction.returnIccData(cardNo);
            }
            return;
        } else {

            // An empty first response triggers a follow-up command, whose reply replaces the
            // response.
            if (response.dataLength() == 0) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.PLEASE_WAIT);
                channel.send(new ApduCommand(34, 0, 0, 30));
                response = channel.receive(30);
                if (!transaction.checkResponse(response)) {
                    return;
                }
            }
            // Result 0x02 carries an app list with the same layout as in selectAppResult. For the
            // first entry i is 1, so the length is read at offset 3. Each round waits without a
            // time limit for the choice and sends it, and the reply is checked by the next round.
            while (response.result() == 0x02){
                Logger.trace("select emv app");
                ArrayList<String> list = new ArrayList<>();
                Logger.trace("alllen = " + response.dataLength());
                byte appCnt = response.byteAt(0);
                Logger.trace("appCount = " + appCnt);
                int i = 1;
                for (int n = 0; n < appCnt; n++) {

                    int lenIdx = i+1;
                    lenIdx = lenIdx + 1;
                    byte tmpLen = response.byteAt(lenIdx);
                    lenIdx = lenIdx + 1;

                    int istrlen = tmpLen;
                    String str = new String(response.getBytes(lenIdx, istrlen));
                    i = lenIdx + istrlen;
                    list.add(n, str);
                }

                setState(EmvState.WAITING);
                transaction.requestSelectApp(list);
                while (getState() == EmvState.WAITING) {
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.trace("select emv app getEmvTradeState()= "+getState());
                setState(EmvState.WAITING);
                if (!transaction.isTradeRunning()) {
                    return;
                }
                send = sendSelectAppChoice(channel, transaction.getSelectedApp());
                if (!transaction.checkResponse(send)) {
                    return;
                }
                response = send;
            }
            // The final response is decoded according to the card type given by the caller.
            if (cardType.equals("01")) {
                String cardNo = new String(response.getBytes(0, response.dataLength()));
                Logger.trace("cardNoStr : " + cardNo);
                transaction.returnCardNumber(cardNo);
            } else if (cardType.equals("02")) {
                Logger.trace("ss: "+ByteUtil.toHex(response.getBytes(0, response.dataLength())));
                int n = 0;
                int lenIdx;
                byte tmpLen;
                lenIdx = response.byteAt(n);
                String serviceCode = new String(response.getBytes(n+1, lenIdx));
                n = n + 1 + lenIdx;
                tmpLen = response.byteAt(n);
                lenIdx = ByteUtil.toInt(new byte[]{tmpLen});
                String trackBlockStr = ByteUtil.toHex(response.getBytes(n, lenIdx+1));
                Hashtable<String, String> data2 = new Hashtable<>();
                data2.put("serviceCode", serviceCode);
                data2.put("trackblock", trackBlockStr);
                transaction.returnTrackBlock(data2);
            } else {
                String cardNo = ByteUtil.toHex(response.getBytes(0, response.dataLength()));
                transaction.returnIccData(cardNo);
            }
        }
        return;
    }
    /**
     * Reports TIMEOUT at once if the trade is no longer running. Local mode and device types 1 and
     * 2 run the native kernel inside the try block and return. Other devices only clear
     * issuerScript there and then run the APDU exchange after the try block.
     */
    public void startTransaction(String amount, String tradeType, String tagValue, String countryCode,
                          VposChannel channel, String source) {
        if (!transaction.isTradeRunning()) {
            transaction.notifyError(BluetoothListener.AbortReason.TIMEOUT);
            return;
        }
        try {
            if (!transaction.isLocalMode() && transaction.getDeviceType() != 1 && transaction.getDeviceType() != 2) {
                issuerScript = "";
            }
            else {
                String encryptMode;
                if (!transaction.isLocalMode()) {
                    // Remote kernel runs ask the device for the encryption mode; an empty reply
                    // aborts with TIMEOUT. Local mode uses a fixed value. Two bytes are passed to
                    // the kernel.
                    encryptMode = sendTagQuery(channel, "00");
                    if (encryptMode == null || "".equals(encryptMode)) {
                        transaction.notifyError(BluetoothListener.AbortReason.TIMEOUT);
                        return;
                    }
                }
                else {
                    encryptMode = "0008";
                }
                A01Kernel kernel = A01Kernel.a();

                Logger.info("a01 jni init ok");
                byte[] format = ByteUtil.fromHex(encryptMode);
                kernel.java_set_data_encryption_mode(format, 2);

                if (kernel.java_initializeEMVFile() < 0) {
                    return;
                }
                if (kernel.java_initializeEMVOper() < 0) {
                    return;
                }
                kernel.java_initEMVSession();
                // The kernel gets 1 only for START_WITH_FORCE_ONLINE; every other step gives 0.
                if (transaction.getProcessStep() == BluetoothListener.ProcessStep.START) {
                    kernel.java_set_start_with_force_online(0);
                } else if (transaction.getProcessStep() == BluetoothListener.ProcessStep.START_WITH_FORCE_ONLINE) {
                    kernel.java_set_start_with_force_online(1);
                } else {
                    kernel.java_set_start_with_force_online(0);
                }

                byte[] k = ByteUtil.fromHex(tradeType);

                byte kernalTradeType = k[0];
                // tagValue with "FF" appended becomes the date-time bytes, the same form
                // doCardRead uses.
                byte[] trans_date_time = ByteUtil.fromHex(tagValue + "FF");
                kernel.java_set_trans_datatime(trans_date_time, trans_date_time.length);
                // The amount digits are left-padded with F to 8 hex characters (4 bytes), or to 12
                // (6 bytes) when longer than 8. For example, "1000" becomes FFFF1000, and
                // "123456789" becomes FFF123456789.
                String cn = amount;
                int clen = cn != null && !"".equals(cn) ? cn.length() : 0;
                cn = clen > 8 ? "FFFFFFFFFFFF" : "FFFFFFFF";
                int rk = cn.length() - clen;
                String temp = cn.substring(0, rk);
                String tradeAmount = temp + amount;
                byte[] kernalAmount = ByteUtil.fromHex(tradeAmount);
                kernel.java_set_amount(kernalAmount, kernalAmount.length);
                // A 3-digit code such as 356 becomes 0356. Two bytes go to the kernel.
                String tradeCurrency = countryCode.length() == 3 ? "0" + countryCode : countryCode;
                byte[] kernalCurrency = ByteUtil.fromHex(tradeCurrency);
                kernel.java_set_trans_currency_code(kernalCurrency, 2);
                Logger.info("a01kernel inti start： "+transaction);

                // running and a zero kernel status are set before the loop starts, so the loop
                // acts only on statuses the new session raises.
                running = true;
                kernel.java_set_emv_status(0);
                new Thread(new KernelLoop()).start();

                kernel.java_a01kernel_init();
                Logger.info("java_startEmvApp start>>>>>>>>>");
                // Blocks for the whole EMV flow, while KernelLoop serves the kernel's callbacks on
                // its own thread.
                kernel.java_startEmvApp(kernalTradeType);
                Logger.info("java_startEmvApp end");
                kernel.java_a01kernel_release();
                running = false;
                Logger.info("java_a01kernel_release end");
                // In local mode the local reader is closed after each kernel run.
                if (transaction.isLocalMode()) {
                    transaction.localReader.close();
                }
                return;
            }
        } catch (Exception e) {
            // Any exception in this block is printed and ends the call with no listener callback.
            e.printStackTrace();
            return;
        }

        // APDU path: sends the start request. The response result then drives app choice (2), PIN
        // entry (10) and the further reads (codes 67 and 65). The final data goes to
        // handleOnlineResponse.
        ApduResponse send = startEmv(channel,transaction.getProcessStep(), tradeType, tagValue, amount, countryCode, source);
        if (!transaction.checkResponse(send)) {
            return;
        }
        byte[] t = send.getBytes(0, send.dataLength());

        Logger.trace("emv uc result==" + ByteUtil.toHex(t));
        Logger.trace("uc.result()" + send.result());
        byte lenIdx;
        // Each app-choice wait allows 2051 sleeps of sleepMs, about 61.5 s at 30 ms. After that,
        // trade running is cleared and APP_SELECT_TIMEOUT is reported.
        while (send.result() == 2) {
            Logger.trace("select emv app");
            Logger.trace("1630:" + ByteUtil.toHex(send.getBytes(0, send.dataLength())));
            ArrayList<String> list = new ArrayList<>();
            int result = 0;
            Logger.trace("alllen = " + send.dataLength());
            byte appCnt = send.byteAt(0);
            Logger.trace("appCount = " + appCnt);
            int n = 1;
            for (int j = 0; j < appCnt; j++) {
                // The entry layout matches selectAppResult: two skipped bytes, a length byte, then
                // the label.
                n = n + 2;
                lenIdx = send.byteAt(n);
                n++;

                result = lenIdx;
                String str = new String(send.getBytes(n, result));
                n = n + result;
                list.add(j, str);
            }

            setState(EmvState.WAITING);

            transaction.requestSelectApp(list);
            int i1 = 0;
            while (getState() == EmvState.WAITING) {
                if (i1 <= 2050) {
                    try {
                        Thread.sleep(sleepMs);
                        i1++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    transaction.setTradeRunning(false);
                    break;
                }
            }

            if (!transaction.isTradeRunning()) {
                // i1 above 2050 is what separates a timeout from a trade stopped by another
                // caller. Only the timeout reports an error.
                if (i1 > 2050) {
                    transaction.notifyError(BluetoothListener.AbortReason.APP_SELECT_TIMEOUT);
                }
                return;
            }
            Logger.trace("select emv app getEmvTradeState()= " + getState());
            setState(EmvState.WAITING);

            if (!transaction.isTradeRunning()) {
                return;
            }
            send = sendSelectAppChoice(channel, transaction.getSelectedApp());
            if (!transaction.checkResponse(send)) {
                return;
            }
        }
        Logger.trace("doemvapp: log");
        // Response code 67 carries the card number. It is returned, and the next device response
        // is read.
        if (send.code() == 67) {
            String cardNo = new String(send.getBytes(0, send.dataLength()));
            transaction.returnCardNumber(cardNo);
            send = transaction.readNextResponse(channel);
            Logger.debug("====cardNo====" +ByteUtil.toHex(send.getBytes(0, send.dataLength())));
            if (!transaction.checkResponse(send)) {
                return;
            }
        }
        boolean flag = false;
        // Result 10 asks for a PIN. The choice byte is 01 when state was SET and 00 otherwise. The
        // EMPTYPIN marker turns it into FF with no PIN data. The loop repeats for as long as the
        // device asks again.
        while (send.result() == 10) {
            Logger.trace("set pin");
            setState(EmvState.WAITING);

            transaction.requestPin();
            while (getState() == EmvState.WAITING) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.trace("set emv pin getEmvTradeState()= " + getState());

            // The choice is taken from state before state is reset.
            String choice = getState() == EmvState.CANCEL ? "00" :
                    getState() == EmvState.SET ? "01" : "00";
            setState(EmvState.WAITING);

            if (!transaction.isTradeRunning()) {
                return;
            }
            String pin = transaction.getPin();
            // The PIN is cleared from the listener as soon as it has been read.
            transaction.clearPin();
            if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
                choice = "FF";
                pin = "";
            }

            send = setPin(channel, choice, pin);
            Logger.trace(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            if (!transaction.checkResponse(send)) {
                Logger.trace(">>>>>>>>>set emv pin failed");
                return;
            }
            flag = true;
        }
        // The PIN_OK and PROCESSING displays appear only if at least one PIN reply was sent.
        if(flag) {
            transaction.notifyDisplay(BluetoothListener.DisplayMessage.PIN_OK);
            transaction.notifyDisplay(BluetoothListener.DisplayMessage.PROCESSING);
        }


        // Code 65 responses are skipped by reading again until another code arrives.
        while (send.code() == 65) {
            Logger.trace("input pining===");
            send = transaction.readNextResponse(channel);
            if (!transaction.checkResponse(send)) {
                return;
            }
        }

        // Result 48 ends the trade with TRADE_LOG_FULL, before any online processing.
        if (send.result() == 48) {
            transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.TRADE_LOG_FULL);
            return;
        }
        Logger.trace("kaishi goOnline__"+ByteUtil.toHex(new byte[]{send.result()}));
        Logger.trace("---------"+ByteUtil.toHex(send.getBytes(0, send.dataLength())));
        byte[] m = send.getBytes(0, send.dataLength());
        handleOnlineResponse(m);
    }

    /**
     * The app index is cast to one byte, so only its low 8 bits are sent.
     */
    public final ApduResponse sendSelectAppChoice(VposChannel channel, int appIndex) {
        channel.send(new ApduCommand(22, 49, 60, new byte[]{(byte) appIndex}));
        return channel.receive(60);

    }

    /**
     * Request layout: step byte, trade type, randomNumber plus one suffix byte, amount, currency,
     * amount length+1 with the amount text, a zero, source length+1 with the source text, a zero,
     * and one timeout byte. For amount "1000" and source "abc", the buffer is 19+4+1+3+2+1 = 30
     * bytes.
     */
    public final ApduResponse startEmv(VposChannel channel, BluetoothListener.ProcessStep processStep,
                                  String tradeType, String randomNumber, String amount,
                                  String currencyCode, String source) {
        byte[] req;
        int n = 0;
        Logger.debug("EMVStart>> tradeAmount: " + amount);
        req = new byte[19 + amount.length() + 1 + source.length() + 2 + 1];
        // A step other than START or START_WITH_FORCE_ONLINE writes no byte, so every later field
        // starts one byte earlier.
        if (processStep == BluetoothListener.ProcessStep.START) {
            req[n++] = 0x00;
        } else if (processStep == BluetoothListener.ProcessStep.START_WITH_FORCE_ONLINE) {
            req[n++] = 0x01;
        }

        // 交易类型
        req[n++] = (ByteUtil.fromHex(tradeType))[0];

        // Amounts of at most 8 characters end the date field with FF; longer amounts end it with
        // 06.
        byte[] dat = ByteUtil.fromHex(amount.length() <= 8 ? randomNumber + "FF" : randomNumber + "06");
        System.arraycopy(dat, 0, req, n, dat.length);
        n = n + dat.length;

        // 交易金额
        String str_cnt = "FFFFFFFF";

        if (amount.length() > 8) {
            str_cnt = "FFFFFFFFFFFF";
        }
        int iAmount = 0;

        if (amount != null && !"".equals(amount)) {
            iAmount = amount.length();
        }
        Logger.debug("tradeamount:" + amount);
        int istr_cnt = str_cnt.length();

        String temp = str_cnt.substring(0, istr_cnt - iAmount);
        String tradeAmount = temp + amount;

        Logger.debug("EMVStart>> str: " + tradeAmount);
        byte[] dat1 = ByteUtil.fromHex(tradeAmount);
        System.arraycopy(dat1, 0, req, n, dat1.length);
        n = n + dat1.length;

        // 货币类型
        String tradeCurrency = amount.length() <= 8 ? "0000" : "";
        tradeCurrency =
                tradeCurrency + (currencyCode.length() == 3 ? "0" + currencyCode : currencyCode);
        byte[] dat2 = ByteUtil.fromHex(tradeCurrency);
        System.arraycopy(dat2, 0, req, n, dat2.length);
        n = n + dat2.length;

        int result;
        byte tmp;
        // amount length and text
        result = amount.length();
        // Each length byte counts the text plus its zero terminator.
        tmp = (byte) (result + 1);
        req[n++] = tmp;
        byte[] field = amount.getBytes();
        System.arraycopy(field, 0, req, n, result);
        n = n + result;

        // zero terminator
        n++;

        // source length and text
        result = source.length();
        tmp = (byte) (result + 1);
        req[n++] = tmp;
        field = source.getBytes();
        System.arraycopy(field, 0, req, n, result);
        n = n + result;
        // zero terminator
        n++;
        // The transaction timeout divided by 10 goes in the last byte, taken as the first byte of
        // ByteUtil.intToBytes.
        field = ByteUtil.intToBytes(getTransaction().getTimeout() / 10);
        System.arraycopy(field, 0, req, n, 1);

        channel.send(new ApduCommand(22, 48, 60, req));

        return channel.receive(60);
    }

    public final ApduResponse sendPlainCommand(VposChannel channel, String plainData) {

        // Sends hex data as is and returns the device reply after a 30-unit wait.
        channel.send(new ApduCommand(22, 64, 30, ByteUtil.fromHex(plainData)));
        return channel.receive(30);
    }

    // 设置密码
    public final ApduResponse setPin(VposChannel channel, String type, String pinBlock) {
        // The PIN characters become hex, are padded with F to 32 hex characters (16 bytes) and go
        // through DesCipher.encrypt with the same array as input and output. The command is type,
        // then the length, then the block, the block only when the length is above 0. For "1234"
        // the length is 4; an empty PIN sends just type and length.
        byte[] dat = new byte[0];
        int len = 0;
        if (!"".equals(pinBlock) && pinBlock != null) {
            dat = pinBlock.getBytes();
            len = dat.length;
        }

        pinBlock = ByteUtil.toHex(dat) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        // A PIN longer than 16 characters is cut to 16 bytes here, while len still holds the full
        // length.
        pinBlock = pinBlock.substring(0, 32);
        byte[] k = ByteUtil.fromHex(pinBlock);
        DesCipher.encrypt(k, k);

        byte[] s = ByteUtil.intToBytes(len);
        String typeStr = ByteUtil.toHex(s) + (len > 0 ? ByteUtil.toHex(k) : "");

        String cmd = type + typeStr;
        channel.send(new ApduCommand(22, 50, 60, ByteUtil.fromHex(cmd)));
        return channel.receive(60);
    }

    /**
     * With flag false, posId is not refreshed, but its current value still goes into the detailed
     * map.
     */
    public Hashtable<String, String> parseData(String data) {
        return parseTrackData(false,data);
    }

    /**
     * formatId values 0, 16, 0x26 and 0x30 return the raw text under "tlv". 32, 17 and 23 go to
     * the ByteUtil parsers. Other values are parsed here: a two-byte length and ICC data, two
     * skipped bytes, then fields each led by a one-byte length. The byte lengths are signed, so
     * each must be below 128.
     */
    public final Hashtable<String, String> parseTrackData(boolean flag, String data) {
        Hashtable<String, String> map = new Hashtable<>();
        Logger.trace("Hashtable-anlysData:" + formatId);
        if ((formatId == 0) || (formatId == 16)
                || (formatId == 0x26) || (formatId == 0x30)) {
            map.put("tlv", data);
            return map;
        } else if (formatId == 32) {
            return ByteUtil.parseMainData(data);
        } else if (formatId == 17) {
            return ByteUtil.parseMsdData(data);
        } else if (formatId == 23) {
            return ByteUtil.parseIccData(data);
        }

        int n = 0;
        byte lenIdx;
        int iTemp = 0;
        byte[] dat = ByteUtil.fromHex(data);
        int index = dat.length;

        byte[] lenByte = new byte[2];
        lenByte[0] = dat[n++];
        lenByte[1] = dat[n++];
        iTemp = ByteUtil.toInt(lenByte);
        byte[] iccData = new byte[iTemp];
        System.arraycopy(dat, n, iccData, 0, iTemp);
        String des = ByteUtil.toHex(iccData);
        n = n + iTemp;
        // When the ICC data fills the whole input, the map holds only "iccdata".
        if (n >= index) {
            map.put("iccdata", des);
            return map;
        }

        // two bytes are skipped before the track 1 length
        n = n + 2;
        lenIdx = dat[n++];

        // Tracks 1 to 3 are kept as hex. Format ID, masked PAN, expiry, service code and name are
        // decoded as default-charset text.
        byte[] track1Data = new byte[lenIdx];
        System.arraycopy(dat, n, track1Data, 0, lenIdx);
        String encTrack1 = ByteUtil.toHex(track1Data);
        n = n + lenIdx;

        lenIdx = dat[n++]; //tk2
        byte[] track2Data = new byte[lenIdx];
        System.arraycopy(dat, n, track2Data, 0, lenIdx);
        String encTrack2 = ByteUtil.toHex(track2Data);
        n = n + lenIdx;

        lenIdx = dat[n++]; //tk3
        byte[] track3Data = new byte[lenIdx];
        System.arraycopy(dat, n, track3Data, 0, lenIdx);
        String encTrack3 = ByteUtil.toHex(track3Data);
        n = n + lenIdx;

        lenIdx = dat[n++]; //FormatId
        byte[] formatIdData = new byte[lenIdx];
        System.arraycopy(dat, n, formatIdData, 0, lenIdx);
        String formatID = new String(formatIdData);
        n = n + lenIdx;

        lenIdx = dat[n++]; //PAN
        byte[] maskedPANByte = new byte[lenIdx];
        System.arraycopy(dat, n, maskedPANByte, 0, lenIdx);
        String maskedPAN = new String(maskedPANByte);
        n = n + lenIdx;

        lenIdx = dat[n++]; //Expire
        byte[] ExpireDate = new byte[lenIdx];
        System.arraycopy(dat, n, ExpireDate, 0, lenIdx);
        String expiryDate = new String(ExpireDate);
        n = n + lenIdx;

        lenIdx = dat[n++]; //SvrCode
        byte[] ser = new byte[lenIdx];
        System.arraycopy(dat, n, ser, 0, lenIdx);
        String serviceCode = new String(ser);
        n = n + lenIdx;

        lenIdx = dat[n++]; //Name
        byte[] chName = new byte[lenIdx];
        System.arraycopy(dat, n, chName, 0, lenIdx);
        String cardholderName = new String(chName);
        n = n + lenIdx;

        lenIdx = dat[n++];
        byte[] PIN = new byte[lenIdx];
        System.arraycopy(dat, n, PIN, 0, lenIdx);
        String pinBlock = ByteUtil.toHex(PIN);
        n = n + lenIdx;

        lenIdx = dat[n++];
        byte[] dukptKsn = new byte[lenIdx];  //track Ksn
        System.arraycopy(dat, n, dukptKsn, 0, lenIdx);
        String trackksn = ByteUtil.toHex(dukptKsn);
        n = n + lenIdx;

        lenIdx = dat[n++];
        byte[] pinKsn = new byte[lenIdx];  //pin Ksn
        System.arraycopy(dat, n, pinKsn, 0, lenIdx);
        String pinKsnStr = ByteUtil.toHex(pinKsn);
        n = n + lenIdx;

        // The fields from here on are optional and are each read only while bytes remain. A field
        // that is not present stays "".
        String trackRandomNumber = "";
        if (n < index) {
            lenIdx = dat[n++];
            byte[] ptRandomNumber = new byte[lenIdx];  //track random
            System.arraycopy(dat, n, ptRandomNumber, 0, lenIdx);
            trackRandomNumber = ByteUtil.toHex(ptRandomNumber);
            n = n + lenIdx;
        }
        String pinRandomNumber = "";
        if (n < index) {
            lenIdx = dat[n++];
            byte[] pinRandom = new byte[lenIdx];  //pin random
            System.arraycopy(dat, n, pinRandom, 0, lenIdx);
            pinRandomNumber = ByteUtil.toHex(pinRandom);
            n = n + lenIdx;
        }

        String psamNo = "";
        if (n < index) {
            lenIdx = dat[n++];
            byte[] size = new byte[lenIdx];
            System.arraycopy(dat, n, size, 0, lenIdx);
            psamNo = new String(size);
            n = n + lenIdx;
        }


        String track1Length  = "";
        String track2Length  = "";
        String track3Length  = "";
        // Three bare length bytes with no data follow. Their values are stored as decimal text.
        if (n < index) {
            lenIdx = dat[n++]; //track1 data length
            int track1Len = lenIdx;
            lenIdx = dat[n++];  //track2 data length
            int track2Len = lenIdx;
            lenIdx = dat[n++];  //track3 data length
            int track3Len = lenIdx;

            track1Length = track1Len + "";
            track2Length = track2Len + "";
            track3Length = track3Len + "";
        }

        String encPAN  = "";
        if (n < index) {
            lenIdx = dat[n++];
            byte[] encPANByte = new byte[lenIdx];
            System.arraycopy(dat, n, encPANByte, 0, lenIdx);
            encPAN = ByteUtil.toHex(encPANByte);
            n = n + lenIdx;
        }

        // A length byte of 1 means the next byte is the sequence number. Any other length skips
        // that many bytes and then reads a fresh length-prefixed value. For example, 01 05 gives
        // "05", and 02 x x 01 07 gives "07".
        String cardSquNo  = "";
        if (n < index) {
            lenIdx = dat[n++];
            if (lenIdx == 1) {
                if (n >= index) {
                    cardSquNo = "";
                }
                else {
                    byte[] cardSquarByte = new byte[lenIdx];
                    System.arraycopy(dat, n, cardSquarByte, 0, lenIdx);
                    cardSquNo = ByteUtil.toHex(cardSquarByte);
                    n = n + lenIdx;
                }
            }
            else {
                n = n + lenIdx;
                if (n >= index) {
                    cardSquNo = "";
                }
                else {
                    lenIdx = dat[n++];
                    byte[] cardSquarByte = new byte[lenIdx];
                    System.arraycopy(dat, n, cardSquarByte, 0, lenIdx);
                    cardSquNo = ByteUtil.toHex(cardSquarByte);
                    n = n + lenIdx;
                }
            }
        }

        String iccCardAppexpiryDate  = "";
        if (n < index) {
            lenIdx = dat[n++];
            byte[] iccCardAppExpirydateByte = new byte[lenIdx];
            System.arraycopy(dat, n, iccCardAppExpirydateByte, 0, lenIdx);
            iccCardAppexpiryDate = ByteUtil.toHex(iccCardAppExpirydateByte);
            n = n + lenIdx;
        }


        // With flag true, posId comes from parseExtraData over every remaining byte, or becomes ""
        // when nothing remains.
        if (flag) {
            if (n < index) {
                int data_len = index-n;
                byte[] mdata = new byte[data_len];
                System.arraycopy(dat, n, mdata, 0, data_len);
                posId =  (String) ByteUtil.parseExtraData(formatId, mdata).get("posID");
            }
            else {
                posId = "";
            }
        }

        map.put("posID", posId);

        // An app expiry of at least 12 hex characters replaces expiryDate with characters 6 to 12;
        // for 0102031A2B3C that is "1A2B3C". A shorter non-empty value replaces it as a whole.
        if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate) && iccCardAppexpiryDate.length() >= 12)
            expiryDate = iccCardAppexpiryDate.substring(6, 12);
        else if (!"".equals(iccCardAppexpiryDate))
            expiryDate = iccCardAppexpiryDate;

        // encTracks joins only tracks 2 and 3.
        String encTracks = encTrack2 + encTrack3;
        map.put("formatID", formatID);
        map.put("maskedPAN", maskedPAN);
        map.put("expiryDate", expiryDate);
        map.put("cardholderName", cardholderName);
        map.put("serviceCode", serviceCode);
        map.put("track1Length", track1Length.trim());
        map.put("track2Length", track2Length.trim());
        map.put("track3Length", track3Length.trim());
        map.put("encTracks", encTracks.trim());
        map.put("encTrack1", encTrack1);
        map.put("encTrack2", encTrack2);
        map.put("encTrack3", encTrack3);
        map.put("pinBlock", pinBlock);
        map.put("trackRandomNumber", trackRandomNumber);
        map.put("pinRandomNumber", pinRandomNumber);
        map.put("psamNo", psamNo);
        map.put("encPAN", encPAN);
        map.put("iccdata", des);
        map.put("cardSquNo", cardSquNo);
        map.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        map.put("trackksn", trackksn);
        map.put("pinKsn", pinKsnStr);

        return map;
    }

    /**
     * A non-null empty packet resets the channel and ends with DEVICE_ERROR. A null packet parses
     * to an empty map and ends with an UNKNOWN error. transResult 03 starts the online step
     * through sendOnline. Results 01 and 02 follow the same table as handleTransResult, without
     * its DF31 check. Anything unmatched resets the channel and reports UNKNOWN.
     */
    public void handleOnlineResponse(byte[] dat) {
        Logger.trace("jinru goOnline__");
        if ((dat != null) && (dat.length == 0)) {
            transaction.resetChannel(transaction.channel);
            ByteUtil.parseExtraData(formatId, new byte[0]);
            transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DEVICE_ERROR);
            return;
        }

        Hashtable hashtable = parsePacket(dat);
        Logger.info("goOnline__ hashtable: " + hashtable);
        String transResult = (String) hashtable.get("transResult");
        String packType = (String) hashtable.get("packType");
        issuerScript = (String) hashtable.get("issScriptRes");
        String forceAccept = (String) hashtable.get("forceAccept");
        String iccData = (String) hashtable.get("iccData");

        if ("03".equals(transResult)) {
            transaction.notifyDisplay(BluetoothListener.DisplayMessage.PROCESSING);
            // The channel is reset and UNKNOWN reported only when sendOnline returns false, which
            // happens only through handleTransResult.
            if (!sendOnline(iccData, transaction.channel)) {
                transaction.resetChannel(transaction.channel);
                transaction.notifyError(BluetoothListener.AbortReason.UNKNOWN);
            }
            return;
        }

        if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnIccData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DECLINED);
                return;
            } else if ("07".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnDeclineData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DECLINED);
                return;
            }
        } else if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnDeclineData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.DECLINED);
                return;
            } else if ("03".equals(packType) || "04".equals(packType)) {
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.returnIccData(iccData);
                transaction.notifyTradeOutcome(BluetoothListener.TradeOutcome.APPROVED);
                return;
            }
        }

        transaction.resetChannel(transaction.channel);
        transaction.notifyError(BluetoothListener.AbortReason.UNKNOWN);
    }



    /**
     * Clears state and posId, then calls parseTrackData(true) only to refresh posId; the map is
     * discarded. Kernel-based setups return once onlineData is ready, and buildGoOnlineData then
     * hands it to the kernel. Remote devices get it as a plain command whose reply goes through
     * handleTransResult. Every other path returns true.
     */
    public final boolean sendOnline(String onlineResult, VposChannel channel) {

        setState(EmvState.WAITING);

        posId = "";

        parseTrackData(true, onlineResult);

        // goOnline
        if (!transaction.isOfflineDecline()) {
            transaction.requestOnline(onlineResult);
            int count = 0;
            while (getState() == EmvState.WAITING) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The limit is timeout*100 polls of 10 ms, so a timeout of 60 gives about 60 s.
                // Reaching it reports ICC_ONLINE_TIMEOUT but still returns true.
                if (count++ >= transaction.getTimeout() * 100) {
                    transaction.notifyError(BluetoothListener.AbortReason.ICC_ONLINE_TIMEOUT);
                    return true;
                }
            }
            Logger.trace("go online getEmvTradeState() = " + getState());

            setState(EmvState.WAITING);

            if (!transaction.isTradeRunning()) {
                return true;
            }
            String req = getOnlineData();
            // Non-empty host data is upper-cased before it is converted or sent.
            if ((req != null) && (!"".equals(req))) {
                req = req.toUpperCase();
            }

            Logger.trace("onlinedata: " + req);
            byte[] rep_tmp = ByteUtil.fromHex(req);
            Logger.trace("plen" + rep_tmp.length);
            if (transaction.isLocalMode() || transaction.getDeviceType() == 1 || transaction.getDeviceType() == 2) {
                return true;
            }
            ApduResponse send = sendPlainCommand(channel, req);
            if (!transaction.checkResponse(send)) {
                return true;
            }

            byte[] t = send.getBytes(0, send.dataLength());
            return handleTransResult(t);
        }
        else {

            Logger.trace("plen" + ByteUtil.fromHex("8A025A33").length);
            // For an offline decline, kernel-based setups only pass the data to requestOnline.
            // Remote devices first get a fixed plain command and a REMOVE_CARD display.
            if (transaction.isLocalMode() || transaction.getDeviceType() == 1 || transaction.getDeviceType() == 2) {
                transaction.requestOnline(onlineResult);
            }
            else {
                ApduResponse send = sendPlainCommand(channel, "8A025A33");
                if (!transaction.checkResponse(send)) {
                    return true;
                }
                transaction.notifyDisplay(BluetoothListener.DisplayMessage.REMOVE_CARD);
                transaction.requestOnline(onlineResult);
            }

        }

        return true;
    }

    // returns the PIN length, 0 for an empty PIN, -2 when no PIN was given, -3 when cancelled
    public int enterPin() {
        // Waits without a time limit. The PIN and the final state are read before state is reset.
        state = EmvState.WAITING;
        transaction.requestPin();
        while (state == EmvState.WAITING) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String pin = transaction.getPin();
        EmvState current = state;
        // Any state other than SET gives -3. SET gives 0 for EMPTYPIN, the character count for
        // other PINs, and -2 for null or empty.
        int result = current == EmvState.CANCEL || current != EmvState.SET ? -3
                : pin != null && !"".equals(pin) ? "EMPTYPIN".equals(pin) ? 0 : pin.length() : -2;
        state = EmvState.WAITING;
        // A stopped trade overrides the computed result with -3 and shows nothing.
        if (!transaction.isTradeRunning()) {
            return -3;
        }
        transaction.notifyDisplay(BluetoothListener.DisplayMessage.PIN_OK);
        transaction.notifyDisplay(BluetoothListener.DisplayMessage.PROCESSING);
        return result;
    }

    /**
     * Polls the kernel status about every millisecond while running is true. Each known status
     * from 1 to 12 is first reset to 0 so the next poll does not handle it again. The handler runs
     * on the temp buffer, the reply is written back, and status 13 is set. Handlers that return an
     * int write an empty array with that int as the length.
     */
    public class KernelLoop implements Runnable {
        @Override
        public void run() {
            try {
                A01Kernel kernel = A01Kernel.a();
                while (running) {
                    switch (kernel.java_get_emv_status()) {
                        case 1: // 上电复位
                            kernel.java_set_emv_status(0);
                            byte[] rbuf0 = kernel.java_get_jni_temp_buf();
                            byte[] out0 = handleIccPowerOn(rbuf0, kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] power on: " + ByteUtil.toHex(out0));
                            kernel.java_set_jni_temp_buf(out0, out0.length);
                            kernel.java_set_emv_status(13);
                            break;
                        case 2: // 下电
                            kernel.java_set_emv_status(0);
                            byte[] rbuf1 = kernel.java_get_jni_temp_buf();
                            byte[] out1 = handleIccPowerOff(rbuf1, kernel.java_get_jni_temp_buf_len());
                            kernel.java_set_jni_temp_buf(out1, out1.length);
                            kernel.java_set_emv_status(13);
                            break;
                        case 3: // 交互
                            kernel.java_set_emv_status(0);
                            byte[] rbuf2 = kernel.java_get_jni_temp_buf();
                            byte[] out2 = iccTransmit(rbuf2, kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] icc_transmit: " + ByteUtil.toHex(out2));
                            kernel.java_set_jni_temp_buf(out2, out2.length);
                            kernel.java_set_emv_status(13);
                            break;
                        case 4: // 进入密码
                            kernel.java_set_emv_status(0);
                            byte[] gbuf0 = kernel.java_get_jni_temp_buf();
                            // The first three buffer bytes are the card length, last-try and card
                            // format arguments.
                            int out3 = getEmvPin(gbuf0[0], gbuf0[1], gbuf0[2]);
                            Logger.info("[doEmvApp] get_emv_pin: " + out3);
                            // Only negative results are written here. A collected PIN was already
                            // written to the kernel inside getEmvPin.
                            if (out3 < 0) {
                                kernel.java_set_jni_temp_buf(new byte[0], out3);
                            }
                            kernel.java_set_emv_status(13);
                            break;
                        case 5:
                            kernel.java_set_emv_status(0);
                            int out5 = selectAppResult(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len(), 30);
                            Logger.info("[doEmvApp] __get_select_emv_app_result: " + out5);
                            kernel.java_set_jni_temp_buf(new byte[0], out5);
                            kernel.java_set_emv_status(13);
                            break;
                        case 6:
                            kernel.java_set_emv_status(0);
                            int out6 = handleCardNumber(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __get_select_emv_app_result: " + out6);
                            kernel.java_set_jni_temp_buf(new byte[0], out6);
                            kernel.java_set_emv_status(13);
                            break;
                        case 7:
                            kernel.java_set_emv_status(0);
                            int out7 = saveEmvWater(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __save_emv_water: " + out7);
                            kernel.java_set_jni_temp_buf(new byte[0], out7);
                            kernel.java_set_emv_status(13);
                            break;
                        case 8: // 发卡行认证
                            kernel.java_set_emv_status(0);
                            byte[] goOnlineRsp = buildGoOnlineData(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __go_online: " + ByteUtil.toHex(goOnlineRsp));
                            kernel.java_set_jni_temp_buf(goOnlineRsp, goOnlineRsp.length);
                            kernel.java_set_emv_status(13);
                            break;
                        case 9: // 获取发卡行认证结果
                            kernel.java_set_emv_status(0);
                            byte[] goOnlineRsp1 = handleGoOnlineResult(kernel.java_get_jni_temp_buf(), kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __go_online_result: " + ByteUtil.toHex(goOnlineRsp1));
                            kernel.java_set_jni_temp_buf(goOnlineRsp1, goOnlineRsp1.length);
                            kernel.java_set_emv_status(13);
                            break;
                        case 10:
                            kernel.java_set_emv_status(0);
                            byte[] in10 = kernel.java_get_jni_temp_buf();
                            int len = in10.length;
                            // The first byte is the exception code and the rest is its data, so
                            // the buffer must hold at least one byte.
                            int code = in10[0];
                            byte[] in11 = new byte[len - 1];
                            System.arraycopy(in10, 1, in11, 0, in11.length);
                            handleIccException(code, in11, in11.length);
                            Logger.info("[doEmvApp] __emv_icc_exception: " + in11.length);
                            kernel.java_set_jni_temp_buf(new byte[0], in11.length);
                            kernel.java_set_emv_status(13);
                            break;
                        case 11:
                            kernel.java_set_emv_status(0);
                            byte[] nbuf2 = kernel.java_get_jni_temp_buf();
                            // The reason is the first buffer byte, taken as a signed Java value.
                            int out13 = handleNoDataPacket(nbuf2[0]);
                            Logger.info("[doEmvApp] __host_make_nodata_packet: " + out13);
                            kernel.java_set_jni_temp_buf(new byte[0], out13);
                            kernel.java_set_emv_status(13);
                            break;
                        case 12:
                            kernel.java_set_emv_status(0);
                            byte[] in17 = kernel.java_get_jni_temp_buf();
                            byte[] out17 = encryptOnlineData(in17, kernel.java_get_jni_temp_buf_len());
                            Logger.info("[doEmvApp] __emv_online_data_encrypt: " + ByteUtil.toHex(out17));
                            kernel.java_set_jni_temp_buf(out17, out17.length);
                            kernel.java_set_emv_status(13);
                            break;
                        default:
                            break;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
                Logger.info("[doEmvApp] thread exit()");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.trace("Vpos: receivePacket Exception");
            }
        }
    }
}
