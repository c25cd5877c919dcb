/*
 * Checks that ReaderStats.accumulate adds each indicator field into its own total.
 */
package reader.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReaderStatsTest {

    @Test
    public void sumsEachTotalFromItsIndicatorField() {
        // Each counter is bumped a different number of times, from 1 to 5. After two accumulations
        // doubles every total, each total can only come from its own field. nackSent 1 gives
        // framesSent 2, ackRecv 2 gives 4, nackRecv 3 gives 6, resend 4 gives 8, and timeouts 5
        // gives 10.
        ReaderQualityIndicator.Builder builder = new ReaderQualityIndicator.Builder()
                .setCmdLength(10).setRspLength(20).setDurationMs(30)
                .incrementNackSent().incrementAckRecv().incrementAckRecv()
                .incrementNackRecv().incrementNackRecv().incrementNackRecv()
                .incrementResend().incrementResend().incrementResend().incrementResend()
                .incrementAckTimeouts().incrementAckTimeouts().incrementAckTimeouts()
                .incrementAckTimeouts().incrementAckTimeouts();
        ReaderStats stats = new ReaderStats();
        stats.accumulate(builder.build());
        stats.accumulate(builder.build());

        assertEquals(20, stats.bytesSent);
        assertEquals(40, stats.bytesReceived);
        assertEquals(60, stats.elapsedMillis);
        assertEquals(2, stats.framesSent);
        assertEquals(4, stats.framesReceived);
        assertEquals(6, stats.errorCount);
        assertEquals(8, stats.retryCount);
        assertEquals(10, stats.timeoutCount);
    }
}
