/*
 * Checks that the TLV decoder reads multi-byte tags, long-form lengths and empty values, and that
 * the parser keeps the last of duplicate tags.
 */
package app.qpos.plugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TlvDecoderTest {

    @Test
    public void decodesMultiByteTagsAndLongLengths() {
        String long128 = "AB".repeat(128);
        String long300 = "CD".repeat(300);
        // Tag 9F26 continues into a second byte; tag DF8101 runs to three bytes because 81 has its
        // high bit set; length 8180 means one length byte giving 128; length 82012C means two
        // bytes giving 300; 8200 gives an empty value.
        List<TlvEntry> entries = TlvDecoder.decode("9F2608" + "0F1E2D3C4B5A6978" + "DF810102BEEF" + "5A8180" + long128 + "7082012C" + long300 + "8200");
        assertEquals(5, entries.size());
        assertEquals("9F26", entries.get(0).tag);
        assertEquals("0F1E2D3C4B5A6978", entries.get(0).value);
        assertEquals("DF8101", entries.get(1).tag);
        assertEquals("BEEF", entries.get(1).value);
        assertEquals(long128, entries.get(2).value);
        assertEquals("70", entries.get(3).tag);
        assertEquals(long300, entries.get(3).value);
        assertEquals("", entries.get(4).value);
        // 9F27 appears twice, first with 80 and then with 40, and the map keeps 40.
        assertEquals(Map.of("9F27", "40", "82", "1980"), new TlvParser().parse("9F2701809F27014082021980"));
    }
}
