package reader.util;

/**
 * Hex text of byte arrays for log output.
 */
public final class HexUtil {

    /**
     * Two upper-case digits per byte, no separators; null gives "null".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
