package reader.protocol;

/**
 * Interface, receives data
 */
public interface ByteReceiver {

    /**
     * @param data byte array
     */
    void receive(byte[] data);

    /**
     * Clears buffer, resetting decoder state
     */
    void reset();

    /**
     * MessageCache and FrameDecoder both call onMessage synchronously from inside receive().
     */
    interface Listener {
        /**
         * Called once decoder has detected a complete message
         */
        void onMessage(byte[] message);
    }
}
