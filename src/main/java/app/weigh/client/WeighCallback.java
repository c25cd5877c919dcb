package app.weigh.client;

/**
 * Receives connection changes and service events forwarded by WeighApi.
 */
public interface WeighCallback {
    /**
     * Invoked when the establishing connection to Weigh Service successfully.
     */
    void onConnected();

    /**
     * Invoked when the connection to Weigh Service disconnected.
     */
    void onDisconnected();

    /**
     * Receive the new weight value from the Weigh Service.
     */
    void onWeightUpdated(String value);

    /**
     * Receive the error message from the Weigh Service.
     */
    void onError(String message);

    /**
     * Receive the result from the Weigh Service.
     */
    void onResultCode(int code);

    /**
     * Receive the status codes string from the Weigh Service, passed on unparsed.
     */
    void onStatusChanged(String statusCodes);
}
