/*
 * Drives a framed request/response exchange with a card reader over a Transport chosen by
 * ConnectionFactory, acting as that transport's listener. sendData blocks on a one-count latch
 * until the previous exchange ends, then records the frame's sequence number, arms an acknowledge
 * timer and sends. Incoming bytes arrive in onMessage, which checks the sequence and routes
 * acknowledges, timeouts, resets, notifications and responses. Each outcome moves the ReaderState,
 * cancels or arms handler timers, and counts the latch down so the next sender may proceed. Setup
 * arms an initialization timer that onReady cancels, and stop cancels all pending work and clears
 * the shared instance.
 */
package reader.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import ble.gatt.client.CommandConnection;
import ble.gatt.client.Transport;
import ble.gatt.client.TransportListener;
import channel.ReaderChannel;
import logging.Log2;
import reader.ReaderUtils;
import reader.Sdk;
import reader.model.CardReaderError;
import reader.model.ReaderParameters;
import reader.protocol.frame.Frame;
import reader.protocol.frame.FrameException;
import reader.protocol.frame.Notification;
import reader.protocol.util.FrameUtils;
import reader.util.HexUtil;

public class ReaderTransport implements TransportListener {
    private static final long ACKNOWLEDGE_TIMEOUT_BASE_MS = 2500;
    private static final long ACKNOWLEDGE_TIMEOUT_PER_BYTE_MS = 50;

    /**
     * Time allowed for the connection to report ready; installInitializationError picks one of
     * these by reader kind.
     */
    private static final long INITIALIZATION_ERROR_TIMEOUT_MS = 5000;
    private static final long INITIALIZATION_ERROR_CSR_TIMEOUT_MS = 20000;
    private static final long INITIALIZATION_ERROR_AUX_3_RETRY_TIMEOUT_MS = 6000;

    /**
     * Shared transport returned by getInstance; the constructor sets it and stop clears it.
     */
    private static ReaderTransport instance;

    private final Handler handler;
    private final Context appContext;
    private final ReaderChannel commandChannel;

    private ReaderState state;

    private ResultCallback responseCallback;
    private Listener listener;

    private Transport connection;

    /**
     * Sequence number of the last command sent; every reply except a timeout frame must carry it.
     */
    private int expectedSequence;
    /**
     * Sequence number of the last acknowledge; a timeout frame must carry this one.
     */
    private int lastReceivedSequence;

    private AcknowledgeTimeoutTask acknowledgeTimeoutTask = new AcknowledgeTimeoutTask();
    /**
     * Response wait in milliseconds, taken from the last sendData call and used each time the
     * response timer is armed.
     */
    private int responseTimeout;
    private ResponseTimeoutTask responseTimeoutTask = new ResponseTimeoutTask();

    private InitializationErrorTask initializationErrorTask = new InitializationErrorTask();

    /**
     * One-count latch that gates sendData: a sender waits on it and then installs a fresh one, and
     * whichever event ends the exchange counts it down. It is volatile because it is replaced
     * under sendLock but counted down by releaseBarrier without that lock.
     */
    private volatile CountDownLatch sendBarrier;
    private final Object sendLock = new Object();
    private ReaderParameters readerConfig;
    private QualityRecorder qualityRecorder;

    /**
     * Kept so resendCommand can send the same bytes again.
     */
    private byte[] lastCommand;

    /**
     * The acknowledge wait grows with command length: 2500 ms plus 50 ms per byte, so a 10-byte
     * command waits 3000 ms, and null gives 0.
     */
    public static long calculateTimeout(byte[] data) {
        if (data == null) {
            return 0;
        }
        return ACKNOWLEDGE_TIMEOUT_BASE_MS + (ACKNOWLEDGE_TIMEOUT_PER_BYTE_MS * data.length);
    }

    /**
     * @return Current instance
     * @throws IllegalStateException if not prepared
     */
    public static ReaderTransport getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must call prepare() before using this method.");
        }
        return instance;
    }

    @Override
    public synchronized void onMessage(final byte[] data) {
        if (state == ReaderState.IDLE || state == ReaderState.STOPPED ||
                state == ReaderState.NOT_READY) {
            Log2.debug("Ignoring response received in " + state);
            return;
        }

        Frame frame;
        try {
            frame = new Frame(data, true);
        } catch (FrameException e) {
            // Invalid protocol frame
            Log2.debug("Invalid message received: " + e.getMessage());
            resetState();
            return;
        }

        // Sanity check
        if (!isExpectedSequence(frame)) {
            // On a mismatch, a NACK in protected mode fails the pending command, a NACK outside
            // protected mode is passed on as a response, and any other frame is handled as an
            // error.
            Log2.debug("Wrong sequence number: Expected: " + expectedSequence + ", received: " + getSequenceNumber(data));
            if (frame.isNack()) {
                if (frame.isProtectedMode()) {
                    handleInvalidSequenceNumber();
                } else {
                    handleUnexpectedResponse(data);
                }
            } else {
                resetState();
            }
            return;
        }

        // Frame types are tested in this order; a frame that matches none is treated as the
        // command's response, and its data is delivered.
        if (frame.isNotification()) {
            handleNotification(frame);
        } else if (frame.isAck()) {
            handleAcknowledge(frame);
        } else if (frame.isTimeout()) {
            processTimeout();
        } else if (frame.isReset()) {
            resetState();
        } else if (frame.isNotAllowed()) {
            onNotAllowed();
        } else {
            handleUnexpectedResponse(data);
        }
    }

    /**
     * Reads the sequence from the byte at index 3, so data must hold at least four bytes.
     */
    private int getSequenceNumber(byte[] data) {
        return FrameUtils.toSequenceNumber(data[3]);
    }

    /**
     * A timeout frame from the reader advances the state machine; if the state rejects it, the
     * failure path reports a transmission error.
     */
    private void processTimeout() {
        if (qualityRecorder.getBuilder() != null) {
            qualityRecorder.getBuilder().notifyTimeout();
        }
        try {
            setState(state.afterTimeout());
        } catch (CommunicationException e) {
            handleCommunicationFailed(e);
        }
    }

    /**
     * The reader refused the command: the state returns to IDLE, the next sender is released, and
     * the pending callback gets NOT_ALLOWED.
     */
    private void onNotAllowed() {
        ReaderState.IDLE.validate();
        setState(ReaderState.IDLE);
        releaseBarrier();
        responseCallback.onError(CardReaderError.NOT_ALLOWED);
    }

    /**
     * Completes an exchange: stops the response timer, moves the state on, reports a quality
     * indicator built from the raw frame, then passes the frame's extracted data to the pending
     * callback.
     */
    private void handleUnexpectedResponse(byte[] data) {
        cancelResponseTimeout();
        setState(state.afterResponse());

        ReaderQualityIndicator indicator = qualityRecorder.buildIndicator(data);
        qualityRecorder.notifyListener(indicator, data);

        try {
            if (responseCallback != null) {
                // Use the callback to deliver the data
                // The callback is cleared after one delivery, so each command gets at most one
                // result.
                responseCallback.onResult(FrameUtils.extractData(data));
                setResponseCallback(null);
            } else {
                Log2.debug("Unexpected response received: "
                        + (data == null ? "No Data" : HexUtil.toHexString(data)));
            }
        } finally {
            // The barrier is released even if the callback throws; otherwise the next sendData
            // would block forever.
            releaseBarrier();
        }
    }

    /**
     * A payload whose ID cannot be decoded is dropped without any report. Delivery is posted to
     * the main looper, so the channel receives notifications on the main thread.
     */
    private void handleNotification(final Frame frame) {
        final int id;
        try {
            id = Notification.decodeId(frame.getPayload());
        } catch (IllegalArgumentException x) {
            return;
        }
        final Notification n = new Notification(frame.getData(), id);

        switch (n.getId()) {
            case 1:
            case 2:
                // Do nothing
                break;
            default:
                String details = "Unknown notification ID" + n.getId();
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (commandChannel != null) commandChannel.onNotification(n);
            }
        });
    }

    /**
     * Starts in NOT_READY so onMessage ignores traffic until onReady. new Handler() binds to the
     * calling thread's Looper, so the constructor must run on a thread that has one; all timers
     * and resends run on that thread.
     */
    public ReaderTransport(Context context, ReaderParameters readerConfig, Listener listener) {
        state = ReaderState.NOT_READY;
        state.validate();
        appContext = context.getApplicationContext();
        handler = new Handler();
        // Any construction replaces the shared instance, even without prepare.
        instance = this;
        this.readerConfig = readerConfig;
        commandChannel = Sdk.getInstance().getReaderChannel();
        qualityRecorder = new QualityRecorder(commandChannel);
        this.listener = listener;
    }

    /**
     * Builds the shared transport and starts it in one step.
     */
    static public void prepare(Context context, ReaderParameters readerConfig, Listener listener) {
        // Only one transport may exist at a time. stop() clears the instance so prepare can run
        // again.
        if (instance != null) {
            throw new IllegalStateException("Can not prepare, transport already initialized");
        }
        instance = new ReaderTransport(context, readerConfig, listener);
        instance.start();
    }

    /**
     * Open connection to the reader and prepare for sending and receiving data.
     */
    public void start() {
        // The initialization timer is armed before the connection exists, so a connection that
        // never reports ready ends in TRANSPORT_ERROR to the listener, unless onBonding or onReady
        // cancels the timer first.
        onBonded();
        setConnection(ConnectionFactory.createForReaderType(appContext, this, readerConfig));
    }


    private void installAcknowledgeTimeout(byte[] data) {
        handler.postDelayed(acknowledgeTimeoutTask, calculateTimeout(data));
    }

    /**
     * Chooses the wait by reader kind in this order: CSR 20000 ms, Wuble 6000 ms, any other
     * non-legacy type 5000 ms, legacy types 20000 ms.
     */
    private void installInitializationError() {
        long timeout;
        if (readerConfig.isCsrReader()) {
            timeout = INITIALIZATION_ERROR_CSR_TIMEOUT_MS;
        } else if (readerConfig.isWubleReader()) {
            timeout = INITIALIZATION_ERROR_AUX_3_RETRY_TIMEOUT_MS;
        } else if (!ReaderUtils.isLegacyType(readerConfig.getReaderType())) {
            timeout = INITIALIZATION_ERROR_TIMEOUT_MS;
        } else {
            timeout = INITIALIZATION_ERROR_CSR_TIMEOUT_MS;
        }
        handler.postDelayed(initializationErrorTask, timeout);
    }

    private void installResponseTimeout() {
        handler.postDelayed(responseTimeoutTask, responseTimeout);
    }

    /**
     * @return True if currently connected to a reader
     */
    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Before the connection is ready, any fatal error becomes the initialization error at once:
     * the pending timer is removed and the task is posted to run now.
     */
    private synchronized void onFatalError(CardReaderError exception) {
        // Called before the reader was ready: report as initialization error.
        if (state == ReaderState.NOT_READY) {
            cancelInitializationError();
            handler.post(initializationErrorTask);
            return;
        }

        // Ignore error in stopped state.
        if (state == ReaderState.STOPPED) {
            return;
        }

        Log2.debug("onFatalError() " + exception);
        if (qualityRecorder.getBuilder() != null) {
            qualityRecorder.getBuilder().notifyFatal(exception.getErrorCode());
            ReaderQualityIndicator indicator = qualityRecorder.buildIndicator(null);
            qualityRecorder.notifyListener(indicator, null);
        }

        // The pending command's callback takes precedence; the listener hears the error only when
        // no command is waiting.
        if (responseCallback != null) {
            responseCallback.onError(exception);
            setResponseCallback(null);
        } else if (listener != null) {
            listener.onError(exception);
        }

        // The listener is dropped after a reported fatal error, so later errors reach only a
        // pending callback.
        listener = null;
    }

    /**
     * Resend the last command.
     */
    public void resendCommand() {
        // The acknowledge timer is rearmed for the length of the last command before the resend is
        // posted to the handler thread.
        rescheduleAcknowledge(lastCommand);
        handler.post(new Runnable() {
            public void run() {
                connection.send(lastCommand);

                if (qualityRecorder.getBuilder() != null) {
                    qualityRecorder.getBuilder().notifyResent();
                }
            }
        });
    }

    private void rescheduleAcknowledge(byte[] data) {
        cancelAcknowledgeTimeout();
        installAcknowledgeTimeout(data);
    }

    private void rescheduleResponse() {
        cancelResponseTimeout();
        installResponseTimeout();
    }

    /**
     * This method blocks until a previous call is completed.
     */
    public void sendData(final byte[] data, ResultCallback responseCallback, int responseTimeout) {
        String details = "sendData() " + responseCallback;
        try {
            details = "mBarrier.await(): SQN: " + getSequenceNumber(data);
            // Senders pass the latch one at a time, so each one waits on the latch left by the
            // one before it.
            synchronized (sendLock) {
                // Returns when the previous exchange ends or, on the first call, when onReady
                // releases the latch created by setConnection.
                sendBarrier.await();
                details = "mBarrier.await() done. SQN: " + getSequenceNumber(data);
                // The fresh latch is installed before sendLock is left, so the next sender waits
                // for this exchange to finish.
                sendBarrier = new CountDownLatch(1);
            }
        } catch (InterruptedException e) {
            Log2.debug("InterruptedException: " + e);
            // When interrupted while waiting, nothing is sent and the latch is not replaced.
            return;
        }

        synchronized (this) {
            // After stop() nothing is sent; the latch is released for the next waiting sender.
            if (state == ReaderState.STOPPED) {
                releaseBarrier();
                return;
            }
            // The exchange's state is recorded under this object's lock before sending, so a reply
            // handled by onMessage sees the new callback and expected sequence.
            this.lastCommand = data;
            setState(state.afterSend());
            setResponseCallback(responseCallback);
            this.expectedSequence = getSequenceNumber(data);
            this.responseTimeout = responseTimeout;

            Frame frame = new Frame(data, true);
            qualityRecorder.startRecording(frame);
            // Only the acknowledge timer is armed here; the response timer starts when the
            // acknowledge arrives.
            installAcknowledgeTimeout(data);
            details = "lib.sendData(): " + HexUtil.formatHex(data, false) +
                    " timeout: " + responseTimeout;

            connection.send(data);
        }
    }

    /**
     * Send a firmware command to the reader.
     */
    public void sendFirmwareCommand() {
        byte[] data = HexUtil.fromHexString("0004FF8001FFF8");
        // The fixed payload is framed with the current expected sequence, so the reply passes the
        // sequence check in onMessage.
        final byte[] firmwareCommand = FrameUtils.buildFrame(data, expectedSequence);

        cancelAcknowledgeTimeout();
        // No acknowledge is awaited. The response timer uses the timeout passed to the last
        // sendData call.
        rescheduleResponse();

        // The send is posted to the handler thread, as in resendCommand.
        handler.post(new Runnable() {
            @Override
            public void run() {
                connection.send(firmwareCommand);
                if (qualityRecorder.getBuilder() != null) {
                    qualityRecorder.getBuilder().notifyFirmware();
                }
            }
        });
    }

    /**
     * Each new connection gets a fresh closed latch, so sendData blocks until onReady or an error
     * releases it.
     */
    public void setConnection(Transport newConnection) {
        sendBarrier = new CountDownLatch(1);
        this.connection = newConnection;
    }

    /**
     * Stops the reader if the connection is a command connection.
     */
    public void stopCommandConnection() {
        if (connection instanceof CommandConnection) {
            ((CommandConnection) connection).stopReader();
        }
    }

    private void setResponseCallback(ResultCallback newCallback) {
        this.responseCallback = newCallback;
    }

    /**
     * Assigns without validation or locking.
     */
    public void setState(ReaderState newState) {
        state = newState;
    }

    /**
     * Stop the reader connection.
     */
    public void stop() {
        // The callback is cleared first so nothing pending reports after stop, and removing all
        // handler callbacks cancels every timer and any queued resend or firmware send.
        setResponseCallback(null);
        synchronized (this) {
            handler.removeCallbacksAndMessages(null);
            setState(ReaderState.STOPPED);
            instance = null;
            connection.close();
            // A sender blocked in sendData is let go and sends nothing.
            releaseBarrier();
        }
    }

    /**
     * Runs on the handler thread when no acknowledge arrived within calculateTimeout; the state
     * decides whether that can be recovered, and a CommunicationException becomes a transmission
     * error.
     */
    class AcknowledgeTimeoutTask implements Runnable {

        @Override
        public void run() {
            try {
                setState(state.afterAckTimeout());
            } catch (CommunicationException e) {
                handleCommunicationFailure(ReaderTransport.this, e);
            }
            if (qualityRecorder.getBuilder() != null) {
                qualityRecorder.getBuilder().notifyAckTimeout();
            }
        }
    }

    /**
     * The latch has a count of one, so any release after the first is a no-op until sendData
     * installs a new latch.
     */
    private void releaseBarrier() {
        this.sendBarrier.countDown();
    }

    /**
     * Runs when the response did not follow the acknowledge within responseTimeout; a rejected
     * transition goes to the failure path.
     */
    class ResponseTimeoutTask implements Runnable {

        @Override
        public void run() {
            try {
                setState(state.afterResponseTimeout());
            } catch (CommunicationException e) {
                handleCommunicationFailure(ReaderTransport.this, e);
            }
            if (qualityRecorder.getBuilder() != null) {
                qualityRecorder.getBuilder().notifyResponseTimeout();
            }
        }
    }

    /**
     * Reports TRANSPORT_ERROR to the listener when the connection did not become ready in time, or
     * at once when onFatalError runs before ready.
     */
    class InitializationErrorTask implements Runnable {

        @Override
        public void run() {
            setState(state.afterInitError());
            listener.onError(CardReaderError.TRANSPORT_ERROR);
        }
    }

    private void cancelAcknowledgeTimeout() {
        handler.removeCallbacks(acknowledgeTimeoutTask);
    }

    private void cancelInitializationError() {
        handler.removeCallbacks(initializationErrorTask);
    }

    private void cancelResponseTimeout() {
        handler.removeCallbacks(responseTimeoutTask);
    }

    /**
     * A protected-mode NACK with the wrong sequence fails the pending command: the state returns
     * to IDLE and the next sender is released.
     */
    private void handleInvalidSequenceNumber() {
        ReaderState.IDLE.validate();
        setState(ReaderState.IDLE);
        releaseBarrier();
        responseCallback.onError(CardReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE);
    }

    /**
     * Checks if the received message is sequenced correctly.
     *
     * @param frame The protocol frame
     * @return True, if ok.
     */
    private boolean isExpectedSequence(Frame frame) {
        // For example, after sending sequence 5, an acknowledge must carry 5 and then sets
        // lastReceivedSequence to 5, so a later timeout frame must carry 5 too; before the new
        // command is acknowledged, a timeout matches only the previous number.
        int sequenceNr = frame.getSequenceNumber();
        if (frame.isTimeout()) {
            // A timeout refers to the last acknowledged sequence
            if (lastReceivedSequence == sequenceNr) {
                return true;
            }
        } else {
            if (expectedSequence == sequenceNr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the acknowledge timer with the response timer, which uses the responseTimeout given
     * to sendData.
     */
    private void handleAcknowledge(Frame frame) {
        if (qualityRecorder.getBuilder() != null) {
            qualityRecorder.getBuilder().notifyAcknowledged();
        }
        cancelAcknowledgeTimeout();
        rescheduleResponse();
        setState(state.afterAcknowledge());
        lastReceivedSequence = frame.getSequenceNumber();
    }

    /**
     * Handles a communication failure.
     *
     * @param e Contains a description of the error.
     */
    private void handleCommunicationFailed(CommunicationException e) {
        // Ends the current exchange after the state machine rejects a transition: it reports
        // TRANSMISSION_ERROR, then frees the next sender.
        Log2.debug("handleCommunicationFailedException() " + e.getMessage());
        ReaderState.IDLE.validate();
        // Setting IDLE first keeps onFatalError from taking its not-ready or stopped early
        // returns.
        setState(ReaderState.IDLE);
        onFatalError(CardReaderError.TRANSMISSION_ERROR);
        // The latch is released after the error is reported, so the next sender starts only once
        // the failure has been handled.
        releaseBarrier();
    }

    /**
     * Handle error state.
     */
    private void resetState() {
        // Error frames and parse failures go through the state's error transition, and the quality
        // recorder is notified even if that transition failed.
        try {
            setState(state.afterError());
        } catch (CommunicationException e) {
            handleCommunicationFailed(e);
        }
        if (qualityRecorder.getBuilder() != null) {
            qualityRecorder.getBuilder().notifyError();
        }
    }

    @Override
    public void onReady() {
        // The initialization timer is stopped before leaving NOT_READY, so the pending timer does
        // not report an error once the connection is ready.
        cancelInitializationError();
        setState(state.afterReady());
        listener.onReady();
        // Release potentially waiting thread
        releaseBarrier();
    }

    @Override
    public void onFailed() {
        onFatalError(CardReaderError.TRANSPORT_ERROR);
    }

    @Override
    public void onClosed() {
        onFatalError(CardReaderError.TRANSPORT_DISCONNECTED);
    }

    /**
     * Suspension is ignored, with no change to timers or state.
     */
    @Override
    public void onSuspended() {
    }

    @Override
    public void onBonding() {
        // The initialization timer is paused while bonding and armed again when onBonded runs.
        cancelInitializationError();
    }

    @Override
    public void onBonded() {
        installInitializationError();
    }

    public void disconnect() {
        connection.disconnect();
    }

    /**
     * The static accessors return the given transport's private fields; getLastCommand returns the
     * stored array itself, not a copy.
     */
    public static ReaderChannel getCommandChannel(ReaderTransport readerTransport) {
        return readerTransport.commandChannel;
    }

    public static byte[] getLastCommand(ReaderTransport readerTransport) {
        return readerTransport.lastCommand;
    }

    public static Transport getConnection(ReaderTransport readerTransport) {
        return readerTransport.connection;
    }

    public static QualityRecorder getQualityRecorder(ReaderTransport readerTransport) {
        return readerTransport.qualityRecorder;
    }

    public static ReaderState getState(ReaderTransport readerTransport) {
        return readerTransport.state;
    }

    /**
     * Lets the timeout tasks and other callers enter the private failure path.
     */
    public static void handleCommunicationFailure(ReaderTransport readerTransport,
                                                  CommunicationException e) {
        readerTransport.handleCommunicationFailed(e);
    }

    public static Listener getListener(ReaderTransport readerTransport) {
        return readerTransport.listener;
    }

    /**
     * Receives onReady once the connection is ready, and onError for initialization failures and
     * for fatal errors when no command callback is pending.
     */
    public interface Listener {
        void onReady();

        void onError(CardReaderError exception);
    }
}
