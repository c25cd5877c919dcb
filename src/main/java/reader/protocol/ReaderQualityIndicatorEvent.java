/*
 * Pairs a finished ReaderQualityIndicator with the raw response bytes it describes;
 * QualityRecorder passes it to the ReaderChannel listener. toString shows the response as hex.
 */
package reader.protocol;

import reader.util.HexUtil;

public class ReaderQualityIndicatorEvent {
    public final ReaderQualityIndicator indicator;
    /**
     * Has no getter and is read directly. It can hold null, because QualityRecorder passes its
     * response argument through unchecked.
     */
    public final byte[] response;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator indicator, byte[] response) {
        this.indicator = indicator;
        this.response = response;
    }

    public ReaderQualityIndicator getIndicator() {
        return indicator;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicatorEvent{" +
                "mReaderQualityIndicator=" + indicator +
                ", mReaderResponse=" + HexUtil.toHexString(response) +
                '}';
    }
}
