package reader.protocol;

import java.io.ByteArrayOutputStream;

/**
 * Frame Decoder
 * <p>
 * Splits the incoming byte stream into frames. A frame ends
 * with two consecutive 0x0E bytes; the listener is invoked
 * with each complete frame.
 */
public class FrameDecoder implements ByteReceiver {

    /**
     * Bytes of the frame being built, including its terminating 0x0E pair.
     */
    public ByteArrayOutputStream buffer;
    public Listener listener;
    public boolean escapeReceived;

    /**
     * Constructor, initializes new byte buffer.
     *
     * @param listener When message received from this decoder, decoder
     *                 will notify this listener
     */
    public FrameDecoder(Listener listener) {
        this.listener = listener;
        this.buffer = new ByteArrayOutputStream();
    }


    @Override
    public void receive(byte[] input) {
        for (int i = 0; i < input.length; i++) {
            // Each byte is written before it is checked, so a delivered frame ends with both 0x0E
            // bytes. For example, 01 0E 0E yields the frame 01 0E 0E.
            buffer.write(input[i]);

            if (input[i] == 14) {
                if (escapeReceived) {
                    // Clearing the flag means that 0E 0E 0E 0E yields two frames of 0E 0E, not one
                    // frame and a stray byte.
                    escapeReceived = false;
                    byte[] frame = this.buffer.toByteArray();
                    this.buffer.reset();
                    this.listener.onMessage(frame);
                } else {
                    escapeReceived = true;
                }
            } else {
                // Any other byte breaks a pair, so 0E 05 0E does not end a frame.
                escapeReceived = false;
            }
        }
    }

    @Override
    public void reset() {
        // Drops the partial frame and a half-seen 0x0E pair.
        escapeReceived = false;
        if (this.buffer != null) {
            this.buffer.reset();
        }
    }
}
