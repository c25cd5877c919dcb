package app.qpos.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes BER-TLV hex text into its data objects, in order. Constructed values are not opened.
 */
public final class TlvDecoder {

    public static List<TlvEntry> decode(String hex) {
        List<TlvEntry> entries = new ArrayList<>();
        int i = 0;
        while (i < hex.length()) {
            int lengthAt = i + 2;
            // Low five bits all set: more tag bytes follow, each but the last with bit 8 set.
            if ((byteAt(hex, i) & 0x1F) == 0x1F) {
                while ((byteAt(hex, lengthAt) & 0x80) != 0) {
                    lengthAt += 2;
                }
                lengthAt += 2;
            }
            int length = byteAt(hex, lengthAt);
            int valueAt = lengthAt + 2;
            // Long form: the low seven bits count the length bytes that follow.
            if (length > 0x7F) {
                valueAt += 2 * (length & 0x7F);
                length = Integer.parseInt(hex.substring(lengthAt + 2, valueAt), 16);
            }
            entries.add(new TlvEntry(hex.substring(i, lengthAt), hex.substring(valueAt, valueAt + 2 * length)));
            i = valueAt + 2 * length;
        }
        return entries;
    }

    private static int byteAt(String hex, int index) {
        return Integer.parseInt(hex.substring(index, index + 2), 16);
    }
}
