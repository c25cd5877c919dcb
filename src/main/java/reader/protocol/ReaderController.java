/*
 * Builds reader commands and sends them through the ReaderTransport obtained at construction.
 * Named commands come from a map filled by registerCommands, which holds Base64 bytes and a
 * timeout for each CommandType. Ad-hoc commands are assembled as hex strings by the static create*
 * helpers and then turned into bytes. Every send ends in sendFramed, which wraps the bytes with
 * FrameUtils.frame and the next sequence number. registerCommands must run before any named
 * command is sent, because a missing type makes decodeCommand throw a NullPointerException.
 */
package reader.protocol;

import android.content.Context;
import android.util.Base64;

import reader.model.ReaderParameters;
import reader.protocol.frame.FrameUtils;
import reader.protocol.message.Command;
import reader.util.HexUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderController {

    public Map<Command.CommandType, Command> mCommandMap = new HashMap<Command.CommandType, Command>();
    public ReaderTransport mReader;
    /**
     * Starts at 1 and is advanced by each sendFramed call, so the first frame carries 1, the next
     * 2, and so on, across all send methods.
     */
    public int mSequenceNumber = 1;

    /**
     * Calls prepare before getInstance. The controller keeps only the returned transport, not the
     * context, params or listener.
     */
    public ReaderController(Context context, ReaderParameters params, ReaderTransport.Listener listener) {
        ReaderTransport.prepare(context, params, listener);

        this.mReader = ReaderTransport.getInstance();
    }

    /**
     * The outer length counts the bytes after the leading FF: 01 and FE, the two response-length
     * bytes, and the payload. For a 3-byte payload, length is 7, followed by FF01FE, respLength as
     * two bytes from intToBytes, and the payload, all joined into one hex string.
     */
    public static String createEchoCommand(byte[] payload, int respLength) {
        int length = payload.length + 4;    // The length of the following fields

        String payloadLengthInHex = HexUtil.toHexString(FrameUtils.encodeLength(length), false);

        String commandPrefix = payloadLengthInHex + "FF01FE";

        String payloadLengthHex = HexUtil.toHexString(HexUtil.intToBytes(respLength, 2, 2, true));

        String completeCommand = commandPrefix + payloadLengthHex + HexUtil.toHexString(payload);

        return completeCommand;
    }

    /**
     * The outer length is payload plus 5, followed by FF0209, the flag text, the payload's own
     * encoded length, and the payload. A 10-byte payload gives an outer length of 15 and an inner
     * length of 10. The flag is pasted in as text, so it must be exactly two hex digits, as
     * sendWithFlag supplies.
     */
    public static String createCardCommand(byte[] payload, String flag) {
        int length = payload.length + 5;    // The length of the following fields

        String payloadLengthInHex = HexUtil.toHexString(FrameUtils.encodeLength(length), false);

        String commandPrefix = payloadLengthInHex + "FF0209" + flag;

        String payloadLengthHex = HexUtil.toHexString(FrameUtils.encodeLength(payload.length), false);

        String completeCommand = commandPrefix + payloadLengthHex + HexUtil.toHexString(payload, false);

        return completeCommand;
    }

    /**
     * The outer length counts 02, 08 and the payload, and the payload follows FF0208 directly with
     * no inner length field; a 64-byte payload gives a length of 66.
     */
    public static String createSignatureCommand(byte[] payload) {

        int length = payload.length + 2;    // The length of the following fields
        String payloadLengthInHex = HexUtil.toHexString(FrameUtils.encodeLength(length), false);

        String commandPrefix = payloadLengthInHex + "FF0208";

        String completeCommand = commandPrefix + HexUtil.toHexString(payload, false);

        return completeCommand;
    }

    public void cancelAll() {
        mReader.cancelAll();
    }

    /**
     * Like the other named-command methods, this looks up its CommandType in the registered map
     * for both the bytes and the timeout. It throws a NullPointerException if that type was never
     * registered.
     */
    public void displayInsertCard(ResultCallback callback) {
        Command.CommandType type = Command.CommandType.DisplayInsertCard;
        sendFramed(decodeCommand(type), callback, getCommandTimeout(type));
    }

    public void displayPleaseWait(ResultCallback callback) {
        Command.CommandType type = Command.CommandType.DisplayPleaseWait;
        sendFramed(decodeCommand(type), callback, getCommandTimeout(type));
   }

    public void enterProtectedMode(ResultCallback callback) {
        Command.CommandType type = Command.CommandType.EnterProtectedSession;
        sendFramed(decodeCommand(type), callback, getCommandTimeout(type));
    }

    public void getCardStatus(ResultCallback callback) {
        Command.CommandType type = Command.CommandType.CardStatus;
        sendFramed(decodeCommand(type), callback, getCommandTimeout(type));
    }

    public void initTransaction(ResultCallback callback) {
        Command.CommandType type = Command.CommandType.InitTransaction;
        sendFramed(decodeCommand(type), callback, getCommandTimeout(type));
    }

    public boolean isReady() {
        return mReader.isConnected();
    }

    /**
     * Existing entries are kept, and a command whose type is already present replaces the old one.
     * Calling this twice therefore merges the two lists, with the later one winning.
     */
    public void registerCommands(List<Command> commands) {
        for (Command c : commands) {
            mCommandMap.put(c.getType(), c);
        }
    }

    public void release() {
        mReader.stop();
    }

    /**
     * The length of 2 counts the 02 02 after FF, matching the rule used by the create* helpers; a
     * change to this payload must update it.
     */
    public void sendAck(ResultCallback callback) {
        String payload = "FF0202";

        String payloadLengthInHex = HexUtil.toHexString(FrameUtils.encodeLength(2));

        String command = payloadLengthInHex + payload;
        sendHexCommand(command, callback, 5000);
    }

    public void sendEcho(byte[] data, int responseLength, ResultCallback callback) {
        sendHexCommand(createEchoCommand(data, responseLength), callback, 10 * 1000);
    }

    /**
     * The string is converted and framed as it stands, with no length prefix added here.
     */
    public void sendTestData(ResultCallback callback) {
        String payload = "0011000101C1C2C3C4C5C6C7C8C9CACBCCCDCECF";
        sendHexCommand(payload, callback, 30 * 1000);
    }

    /**
     * maskResponse selects the flag text 01 or 00 that createCardCommand places right after
     * FF0209.
     */
    public void sendWithFlag(byte[] payload, boolean maskResponse, ResultCallback callback) {
        String flag = maskResponse ? "01" : "00";
        sendHexCommand(createCardCommand(payload, flag), callback, 30 * 1000);
    }

    public void sendSignature(byte[] payload, ResultCallback callback) {
        sendHexCommand(createSignatureCommand(payload), callback, 30 * 1000);
    }

    public void stopReader() {
        mReader.disconnect();
    }

    public void waitForCard(ResultCallback callback) {
        Command.CommandType type = Command.CommandType.CardWait;
        sendFramed(decodeCommand(type), callback, getCommandTimeout(type));
    }

    public final byte[] decodeCommand(Command.CommandType type) {
        // Decodes again on every send, producing a new byte array from the registered Base64 text.
        return Base64.decode(mCommandMap.get(type).getBase64Command(), Base64.DEFAULT);
    }

    public final int getCommandTimeout(Command.CommandType type) {
        return mCommandMap.get(type).getTimeout();
    }

    public final void sendHexCommand(String hexStr, ResultCallback callback, int timeout) {
        sendFramed(HexUtil.hexToBytes(hexStr), callback, timeout);
    }

    public void sendFramed(byte[] data, ResultCallback callback, int timeout) {
        // Post-increment: this frame carries the current number and the field moves on, so the
        // number advances even if the transport later fails to deliver.
        byte[] command = FrameUtils.frame(data, mSequenceNumber++);

        mReader.sendData(command, callback, timeout);
    }
}
