/*
 * Keeps running totals across exchanges: each accumulate call adds one ReaderQualityIndicator's
 * counts and duration to the public fields, which start at zero and have no reset here.
 */
package reader.protocol;

/**
 * Collect statistics about communication quality.
 *
 */
public class ReaderStats {
	
	public int bytesSent;
	public int bytesReceived;
	public long elapsedMillis;
	public int framesSent;
	public int framesReceived;
	public int errorCount;
	public int retryCount;
	public int timeoutCount;
	
	public void accumulate(ReaderQualityIndicator indicator) {
		bytesSent += indicator.getCmdLength();
		bytesReceived += indicator.getRspLength();
		elapsedMillis += indicator.getDurationMs();
		framesSent += indicator.getNackSent();
		framesReceived += indicator.getAckRecv();
		errorCount += indicator.getNackRecv();
		retryCount += indicator.getResend();
		timeoutCount += indicator.getAckTimeouts();
	}

}
