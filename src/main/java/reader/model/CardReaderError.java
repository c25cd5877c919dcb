/*
 * Lists six reader error kinds, each with a fixed integer code. The code is exposed through
 * ReaderErrorCode so callers can handle these errors through that interface.
 */
package reader.model;

@SuppressWarnings("unused")
public enum CardReaderError implements ReaderErrorCode {

    /**
     * The long hex literals with leading zeros still evaluate to small ints: the six codes run
     * from 1 to 6 in declaration order.
     */
    GENERAL_ERROR(0x000000000000000001),
    TRANSPORT_ERROR(0x000000000000000002),
    TRANSPORT_DISCONNECTED(0x000000000000000003),
    TRANSMISSION_ERROR(0x000000000000000004),
    NOT_ALLOWED(0x000000000000000005),
    INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE(0x000000000000000006);

    public int mErrorCode;

    private CardReaderError(int errorCode) {
        this.mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        // Prints both the constant name and its numeric code.
        return "CardReaderError{" +
                "Name = " + this.name() +
                " mErrorCode=" + mErrorCode +
                '}';
    }
}
