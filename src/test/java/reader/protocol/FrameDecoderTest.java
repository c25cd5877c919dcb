/*
 * Pins FrameDecoder's framing. A frame runs up to and including a 0E 0E pair, and the pair may
 * straddle chunks. reset forgets both a partial frame and a pending lone 0E, and each decoder
 * keeps that state to itself.
 */
package reader.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FrameDecoderTest {

    /**
     * Every decoder made by decoder() appends to this one list, so an empty list proves that no
     * decoder emitted anything.
     */
    private final List<byte[]> frames = new ArrayList<>();

    private FrameDecoder decoder() {
        return new FrameDecoder(frames::add);
    }

    @Test
    public void splitsFramesAcrossChunks() {
        FrameDecoder decoder = decoder();
        decoder.receive(new byte[]{1, 0x0E, 5, 0x0E});
        decoder.receive(new byte[]{0x0E, 2, 0x0E, 0x0E, 3});

        assertEquals(2, frames.size());
        assertArrayEquals(new byte[]{1, 0x0E, 5, 0x0E, 0x0E}, frames.get(0));
        assertArrayEquals(new byte[]{2, 0x0E, 0x0E}, frames.get(1));
    }

    @Test
    public void resetDropsPartialFrameAndHalfSeenPair() {
        FrameDecoder decoder = decoder();
        decoder.receive(new byte[]{7, 0x0E});
        decoder.reset();
        // This 0E does not pair with the one received before reset. It starts a new frame instead.
        decoder.receive(new byte[]{0x0E, 4});
        assertEquals(0, frames.size());

        decoder.receive(new byte[]{0x0E, 0x0E});
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[]{0x0E, 4, 0x0E, 0x0E}, frames.get(0));
    }

    @Test
    public void decodersDoNotShareAHalfSeenPair() {
        FrameDecoder first = decoder();
        FrameDecoder second = decoder();
        first.receive(new byte[]{1, 0x0E});
        second.receive(new byte[]{0x0E});
        assertEquals(0, frames.size());
    }
}
