/*
 * Checks how ProtocolStatusResponse reads an 8-byte frame. Byte 4 must be the module 0x80, and the
 * two status bytes at 6 and 7 select a ResponseStatus. A status pair with no match, or any other
 * module byte, makes the constructor throw ExceptionInInitializerError carrying a message.
 */
package com.fenvevo.reader.core.pinplus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ProtocolStatusResponseTest {

    private static byte[] frame(int module, int command, int status1, int status2) {
        // The first four bytes stay zero, and only the module, command and two status bytes vary
        // between cases.
        return new byte[]{0, 0, 0, 0, (byte) module, (byte) command, (byte) status1, (byte) status2};
    }

    @Test
    public void parsesStatusFrames() {
        assertEquals(ProtocolStatusResponse.ResponseStatus.OK,
                new ProtocolStatusResponse(frame(0x80, 0x01, 0x00, 0x00)).getResponseStatus());
        assertEquals(ProtocolStatusResponse.ResponseStatus.BADMSG,
                new ProtocolStatusResponse(frame(0x80, 0x01, 0xFF, 0xF8)).getResponseStatus());
    }

    @Test
    public void rejectsUnknownStatusAndOtherFrames() {
        ExceptionInInitializerError unknown = assertThrows(ExceptionInInitializerError.class,
                () -> new ProtocolStatusResponse(frame(0x80, 0x01, 0x00, 0xF8)));
        assertEquals("Unknown Status", unknown.getMessage());
        ExceptionInInitializerError other = assertThrows(ExceptionInInitializerError.class,
                () -> new ProtocolStatusResponse(frame(0x90, 0x01, 0x00, 0x00)));
        // The module byte 0x90 is read as a signed Java byte, so it appears in the message as
        // -112.
        assertEquals("Not a protocol status response: -112", other.getMessage());
    }
}
