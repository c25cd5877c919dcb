/*
 * Parses a reply reporting protocol status by checking the module and command bytes, then mapping
 * the two status bytes that follow to OK or BADMSG. Any other module, command or status pair makes
 * the constructor throw. A built instance therefore starts with one of the two statuses and keeps
 * it until setResponseStatus replaces it.
 */
package com.fenvevo.reader.core.pinplus.model;

import com.fenvevo.reader.core.pinplus.util.Utils;

/**
 * This class represents a ProtocolStatusResponse message received from the reader
 */
public class ProtocolStatusResponse extends BaseMessage {

    public static final int MODULE_ID_PROTOCOL_STATUS = 0x80;

    public static final int COMMAND_ID_PROTOCOL_STATUS = 0x01;

    public static final int POSITION_MODULE_ID = 4;
    public static final int POSITION_COMMAND_ID = 5;
    public static final int POSITION_PROTOCOL_STATUS_BYTE_1 = 6;
    public static final int POSITION_PROTOCOL_STATUS_BYTE_2 = 7;

    public static final int STATUS_BYTE_OK = 0x00;
    public static final int STATUS_BYTE_BAD_MSG_1 = 0xFF;
    public static final int STATUS_BYTE_BAD_MSG_2 = 0xF8;

    public ResponseStatus mResponseStatus;

    /**
     * Reads indexes 4 to 7 of data, so the array needs at least 8 bytes; a shorter one throws
     * ArrayIndexOutOfBoundsException when indexed.
     */
    public ProtocolStatusResponse(byte[] data) {
        super(data);
        // Check if the data received contains a protocol status response message
        if (((Utils.unsignedByte(data[POSITION_MODULE_ID]) == MODULE_ID_PROTOCOL_STATUS) && (Utils.unsignedByte(data[POSITION_COMMAND_ID]) == COMMAND_ID_PROTOCOL_STATUS))) {
            // Extract the information on the mResponseStatus from the received data
            if ((Utils.unsignedByte(data[POSITION_PROTOCOL_STATUS_BYTE_1]) == STATUS_BYTE_OK) && (Utils.unsignedByte(data[POSITION_PROTOCOL_STATUS_BYTE_2]) == STATUS_BYTE_OK)) {
                mResponseStatus = ResponseStatus.OK;
            } else if ((Utils.unsignedByte(data[POSITION_PROTOCOL_STATUS_BYTE_1]) == STATUS_BYTE_BAD_MSG_1) && (Utils.unsignedByte(data[POSITION_PROTOCOL_STATUS_BYTE_2]) == STATUS_BYTE_BAD_MSG_2)) {
                mResponseStatus = ResponseStatus.BADMSG;
            } else {
                // A mixed pair such as 0x00 followed by 0xF8 matches neither branch and ends up
                // here.
                throw new ExceptionInInitializerError("Unknown Status");
            }
        } else {
            // The message shows the raw signed byte rather than the unsigned value, so a module
            // byte of 0x81 appears as -127.
            throw new ExceptionInInitializerError("Not a protocol status response: " + data[POSITION_MODULE_ID]);
        }
    }

    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    public void setResponseStatus(ResponseStatus mResponseStatus) {
        this.mResponseStatus = mResponseStatus;
    }

    @Override
    public String toString() {
        return "ProtocolStatusResponse{" +
                "mResponseStatus=" + mResponseStatus +
                '}';
    }

    public enum ResponseStatus {
        OK,
        BADMSG,
    }
}
