/*
 * Wraps the bytes returned by a reader together with an optional error code; a null error means
 * success. toBase64 renders the bytes as single-line Base64 text.
 */
package reader.model;

import android.util.Base64;

public class ReaderResponse {

    public final byte[] mResponse;
    public final ReaderErrorCode mReaderError;

    public ReaderResponse(byte[] response) {
        this(response, null);
    }

    /**
     * Stores the array reference itself, with no copy or check; either argument may be null.
     */
    public ReaderResponse(byte[] response, ReaderErrorCode readerError) {
        this.mResponse = response;
        this.mReaderError = readerError;
    }

    /**
     * Returns null, not an empty string, when the response is null or has zero bytes. An
     * AssertionError raised by the encoder also leaves the result null.
     */
    public String toBase64() {
        String base64Response = null;

        if (mResponse != null && mResponse.length != 0) {
            try {
                base64Response = Base64.encodeToString(mResponse, Base64.NO_WRAP);
            } catch (AssertionError e) {
            }
        }

        return base64Response;
    }

    public byte[] getData() {
        return mResponse;
    }

    public ReaderErrorCode getError() {
        return mReaderError;
    }

    /**
     * Success depends only on the error being null, so a response with null or empty data still
     * counts as success.
     */
    public boolean isSuccess() {
        return mReaderError == null;
    }

    @Override
    public String toString() {
        return "ReaderResponse{" +
                ", mResponse='" + mResponse + '\'' +
                ", mReaderError='" + mReaderError + '\'' +
                '}';
    }
}
