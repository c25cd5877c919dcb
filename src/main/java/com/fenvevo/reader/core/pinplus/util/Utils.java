package com.fenvevo.reader.core.pinplus.util;

public class Utils {

    /**
     * The byte's value read as unsigned, 0 to 255, so (byte) 0xF8 gives 248.
     */
    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }
}
