/*
 * Receives the outcome of a sent command: onResult gets the reply bytes and onError a
 * CardReaderError.
 */
package reader.protocol;

import reader.model.CardReaderError;

public abstract class ResultCallback {
    public abstract void onResult(byte[] data);

    public abstract void onError(CardReaderError error);
}
