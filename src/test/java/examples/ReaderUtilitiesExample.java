/*
 * Feeds one byte stream to FrameDecoder in two chunks, sums two quality indicators into a
 * ReaderStats, and prints three status frames through ProtocolStatusResponse. The decoder hands
 * each frame to the callback given to its constructor, so frames print while receive runs.
 */
package examples;

import com.fenvevo.reader.core.pinplus.model.ProtocolStatusResponse;

import org.junit.Test;

import reader.protocol.FrameDecoder;
import reader.protocol.ReaderQualityIndicator;
import reader.protocol.ReaderQualityIndicatorEvent;
import reader.protocol.ReaderStats;
import reader.util.HexUtil;

/**
 * The reader utilities as their callers use them: frames out of a byte stream, link-quality
 * indicators and their totals, and protocol status frames.
 */
public class ReaderUtilitiesExample {

    @Test
    public void run() {
        FrameDecoder decoder = new FrameDecoder(frame -> System.out.println("frame: " + HexUtil.toHexString(frame)));
        byte[] stream = {0x02, 0x10, 0x0E, 0x0E, 0x02, 0x20, 0x0E};
        System.out.println("stream: " + HexUtil.toHexString(stream) + " then 0E 03");
        // By the closing 0E 0E pair that FrameDecoderTest expects, this chunk completes 02 10 0E
        // 0E and leaves 02 20 0E pending. The next chunk's 0E closes 02 20 0E 0E, and 03 stays
        // held.
        decoder.receive(stream);
        decoder.receive(new byte[]{0x0E, 0x03});

        ReaderStats stats = new ReaderStats();
        ReaderQualityIndicator first = new ReaderQualityIndicator.Builder()
                .setCmdLength(12).setRspLength(40).setDurationMs(85).incrementAckRecv().build();
        ReaderQualityIndicator second = new ReaderQualityIndicator.Builder()
                .setCmdLength(8).setRspLength(16).setDurationMs(310).incrementNackRecv().incrementResend()
                .incrementAckRecv().incrementAckTimeouts().build();
        System.out.println(new ReaderQualityIndicatorEvent(first, new byte[]{0x01, (byte) 0xAB}));
        System.out.println(new ReaderQualityIndicatorEvent(second, null));
        // By the field mapping in ReaderStatsTest, the two indicators give bytesSent 12+8=20,
        // bytesReceived 40+16=56 and elapsedMillis 85+310=395. They also give framesReceived 2
        // from the two ack receipts, and one error, one retry and one timeout, all from the second
        // indicator.
        stats.accumulate(first);
        stats.accumulate(second);
        System.out.println("totals: bytesSent=" + stats.bytesSent + " bytesReceived=" + stats.bytesReceived
                + " elapsedMillis=" + stats.elapsedMillis + " framesSent=" + stats.framesSent
                + " framesReceived=" + stats.framesReceived + " errorCount=" + stats.errorCount
                + " retryCount=" + stats.retryCount + " timeoutCount=" + stats.timeoutCount);

        byte[][] statusFrames = {
                {0, 0, 0, 0, (byte) 0x80, 0x01, 0x00, 0x00},
                {0, 0, 0, 0, (byte) 0x80, 0x01, (byte) 0xFF, (byte) 0xF8},
                {0, 0, 0, 0, (byte) 0x80, 0x01, 0x12, 0x34}};
        for (byte[] statusFrame : statusFrames) {
            try {
                System.out.println(HexUtil.toHexString(statusFrame) + " -> " + new ProtocolStatusResponse(statusFrame));
            } catch (ExceptionInInitializerError e) {
                System.out.println(HexUtil.toHexString(statusFrame) + " -> error: " + e.getMessage());
            }
        }
    }
}
