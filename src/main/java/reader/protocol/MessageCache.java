package reader.protocol;

import reader.protocol.frame.FrameUtils;
import reader.protocol.message.FrameException;

import java.util.Arrays;

/**
 * Message Cache
 * <p>
 * Collects incoming bytes until complete framed messages
 * are available and passes them upwards.
 */
public class MessageCache implements ByteReceiver {

    public byte[] buffer;
    public Listener listener;

    /**
     * Constructor, initializes new byte buffer.
     *
     * @param listener When message received from this cache, cache
     *                 will notify this listener
     */
    public MessageCache(Listener listener) {
        this.listener = listener;
        this.reset();
    }

    @Override
    public synchronized void receive(byte[] input) {
        // A single input may hold part of a message, several whole messages, or the tail of an
        // earlier one. The bytes are appended first and then drained.
        buffer = FrameUtils.concat(buffer, input);
        processBuffer();
    }

    /**
     * Removes a frame off the stream and emits to delegate.
     */
    public final void processBuffer() {
        if (buffer.length == 0) {
            return;
        }

        // Stays 0 when the length cannot be read yet. The exception is dropped and the bytes wait
        // for more input.
        int length = 0;
        try {
            length = FrameUtils.getMessageLength(buffer);
        } catch (FrameException e) {
        }

        if (length > 0) {
            // Total frame size is the length plus 3 plus the header length, plus 4 more when a
            // checksum is flagged. For example, length 10 with a 2-byte header and a checksum
            // gives 10+3+2+4 = 19 bytes.
            int expected = length + 3 + FrameUtils.getHeaderLength(buffer);
            if (FrameUtils.hasChecksum(buffer, true)) {
                expected += 4;
            }

            // A message is consumed only once all of its bytes are present. Otherwise the buffer
            // is left untouched.
            if (expected > 0 && buffer.length >= expected) {

                byte[] complete = Arrays.copyOf(buffer, expected);
                // The buffer is trimmed before the listener runs, so the listener sees a
                // consistent remainder.
                buffer = Arrays.copyOfRange(buffer, expected, buffer.length);
                listener.onMessage(complete);
                // Recursion drains any further complete messages already buffered. The depth grows
                // with their number.
                processBuffer();
            }
        }
    }

    @Override
    public void reset() {
        // Discards any partial message.
        buffer = new byte[0];
    }
}
