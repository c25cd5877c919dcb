/*
 * Measures one command and response exchange. startRecording opens a fresh
 * ReaderQualityIndicator.Builder from the outgoing frame, and other code can add counters through
 * getBuilder. buildIndicator then adds the response length and elapsed time and builds the result,
 * and notifyListener hands it to the ReaderChannel on the main thread. builder and recordRndPed
 * are shared state set by startRecording, so buildIndicator must come after it; called first,
 * builder is null and it throws.
 */
package reader.protocol;

import android.os.Handler;
import android.os.Looper;

import channel.ReaderChannel;
import reader.protocol.frame.FrameUtils;
import reader.protocol.message.Frame;
import reader.util.HexUtil;

import java.util.Date;

public class QualityRecorder {

    public ReaderChannel listener;
    public ReaderQualityIndicator.Builder builder;
    /**
     * Copied from the frame in startRecording and read back in buildIndicator to decide whether
     * the response's random value is recorded.
     */
    public boolean recordRndPed;

    public QualityRecorder(ReaderChannel listener) {
        this.listener = listener;
    }

    public ReaderQualityIndicator buildIndicator(byte[] response) {

        if (response != null) {
            builder.setRspLength(FrameUtils.getPayload(response).length);
            if (this.recordRndPed) {
                // Reads response[4], so a non-null response shorter than five bytes throws
                // ArrayIndexOutOfBoundsException here.
                builder.setRndPed(HexUtil.toHex(FrameUtils.extractRandom(response[4])));
            }
        }

        // Runs even for a null response, so the duration is recorded either way, measured from the
        // timestamp set in startRecording.
        builder.stopTimer();
        return builder.build();
    }

    public ReaderQualityIndicator.Builder getBuilder() {
        return builder;
    }

    public void notifyListener(final ReaderQualityIndicator indicator, final byte[] response) {

        // Posting to the main looper runs the listener call on the UI thread, whichever thread
        // called this method. The listener field is read only when the task runs, so a change made
        // in between is seen.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (QualityRecorder.this.listener != null) {
                    ReaderQualityIndicatorEvent event = new ReaderQualityIndicatorEvent(indicator, response);
                    QualityRecorder.this.listener.onIndicator(event);
                }
            }
        });
    }

    public void startRecording(Frame frame) {

        builder = new ReaderQualityIndicator.Builder();

        builder.setCmdLength(frame.getLength());
        builder.setSeqNo(HexUtil.toHex(frame.getSequenceNumber()));
        // Replaces the Builder's own creation-time default, so the duration is measured from this
        // point.
        builder.setTimeStamp(new Date());

        this.recordRndPed = frame.isRecordRndPed();
        // The branches exclude each other. A frame with recordRndPed set records the server random
        // value and leaves commandId and moduleId null; any other frame records those two ids and
        // leaves rndSrv null.
        if (recordRndPed) {
            builder.setRndSrv(HexUtil.toHex(frame.getRndSrv()));
        } else {
            builder.setCommandId(HexUtil.toHex(frame.getCommandId()));
            builder.setModuleId(HexUtil.toHex(frame.getModuleId()));
        }
    }
}
