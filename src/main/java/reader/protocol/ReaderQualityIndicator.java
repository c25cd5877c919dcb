/*
 * Records statistics for one reader exchange: command and response lengths, duration, counts of
 * acks, nacks, errors, resends and timeouts, an error code, and hex identifiers for module,
 * command, sequence number and two random values. Values build up in the mutable Builder, which
 * QualityRecorder fills and then builds. The indicator copies them into final fields and formats
 * the Builder's timestamp as a GMT date string, so later Builder changes do not reach an indicator
 * already built.
 */
package reader.protocol;

import com.fenvevo.reader.core.utils.TimeUtils;

import java.util.Date;

public class ReaderQualityIndicator {

    public final int ackRecv;
    public final int ackTimeouts;
    public final int cmdLength;
    public final String commandId;
    /**
     * The milliseconds between the Builder's timestamp and its stopTimer call, or zero if neither
     * stopTimer nor setDurationMs ran.
     */
    public final long durationMs;
    public final int errorCode;
    public final int errorRecv;
    public final String moduleId;
    public final int nackRecv;
    public final int nackSent;
    public final int recvTimeouts;
    public final String rndPed;
    public final String rndSrv;
    public final int resend;
    public final int rspLength;
    public final String seqNo;
    /**
     * Kept as formatted text rather than a Date, so it cannot be used for further time arithmetic.
     */
    public final String timeStamp;

    public ReaderQualityIndicator(Builder b) {
        // The only field transformed during the copy; every other field is taken over unchanged.
        this.timeStamp = TimeUtils.getGMTFormatFullDate(b.mTimestamp);

        this.durationMs = b.mDurationMs;
        this.rspLength = b.mRspLength;
        this.cmdLength = b.mCmdLength;
        this.ackRecv = b.mAckRecv;
        this.errorRecv = b.mErrorRecv;
        this.nackRecv = b.mNackRecv;
        this.resend = b.mResend;
        this.nackSent = b.mNackSent;
        this.ackTimeouts = b.mAckTimeouts;
        this.recvTimeouts = b.mRecvTimeouts;
        this.errorCode = b.mErrorCode;
        this.moduleId = b.mModuleId;
        this.commandId = b.mCommandId;
        this.seqNo = b.mSeqNo;
        this.rndSrv = b.mRndSrv;
        this.rndPed = b.mRndPed;
    }

    /**
     * Getters cover only the counters and lengths. errorCode, errorRecv, recvTimeouts and the
     * string fields are read directly from their public final fields.
     */
    public int getAckRecv() {
        return ackRecv;
    }

    public int getAckTimeouts() {
        return ackTimeouts;
    }

    public int getCmdLength() {
        return cmdLength;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getNackRecv() {
        return nackRecv;
    }

    public int getNackSent() {
        return nackSent;
    }

    public int getResend() {
        return resend;
    }

    public int getRspLength() {
        return rspLength;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicator{" +
                "timeStamp='" + timeStamp + '\'' +
                ", durationMs=" + durationMs +
                ", rspLength=" + rspLength +
                ", cmdLength=" + cmdLength +
                ", ackRecv=" + ackRecv +
                ", errorRecv=" + errorRecv +
                ", nackRecv=" + nackRecv +
                ", resend=" + resend +
                ", nackSent=" + nackSent +
                ", ackTimeouts=" + ackTimeouts +
                ", recvTimeouts=" + recvTimeouts +
                ", errorCode=" + errorCode +
                ", moduleId='" + moduleId + '\'' +
                ", commandId='" + commandId + '\'' +
                ", seqNo='" + seqNo + '\'' +
                ", rndSrv='" + rndSrv + '\'' +
                ", rndPed='" + rndPed + '\'' +
                '}';
    }

    /**
     * Counters start at zero, strings at null, and mTimestamp at the Builder's creation time. Each
     * method returns this so calls can be chained. build() may be called more than once, and each
     * call takes a snapshot of the current values.
     */
    public static class Builder {

        public int mAckRecv;
        public int mAckTimeouts;
        public int mCmdLength;
        public String mCommandId;
        public long mDurationMs;
        public int mErrorCode;
        public int mErrorRecv;
        public String mModuleId;
        public int mNackRecv;
        public int mNackSent;
        public int mRecvTimeouts;
        public String mRndPed;
        public String mRndSrv;
        public int mResend;
        public int mRspLength;
        public String mSeqNo;
        /**
         * The default start of the timing window. setTimeStamp replaces it, and stopTimer measures
         * from whichever value is current.
         */
        public Date mTimestamp = new Date();

        public ReaderQualityIndicator build() {
            return new ReaderQualityIndicator(this);
        }

        /**
         * Each increment method adds one to its own counter with no upper bound; three
         * incrementAckTimeouts calls, for example, leave ackTimeouts at 3 in the built indicator.
         */
        public Builder incrementAckTimeouts() {
            mAckTimeouts++;
            return this;
        }

        public Builder incrementAckRecv() {
            mAckRecv++;
            return this;
        }

        public Builder incrementErrorRecv() {
            mErrorRecv++;
            return this;
        }

        public Builder incrementNackSent() {
            mNackSent++;
            return this;
        }

        public Builder incrementNackRecv() {
            mNackRecv++;
            return this;
        }

        public Builder incrementResend() {
            mResend++;
            return this;
        }

        /**
         * Despite its name, this adds to mRecvTimeouts, not mAckTimeouts, so it feeds recvTimeouts
         * in the result.
         */
        public Builder incrementTimeouts() {
            mRecvTimeouts++;
            return this;
        }

        public Builder setCmdLength(int cmdLength) {
            this.mCmdLength = cmdLength;
            return this;
        }

        public Builder setCommandId(String commandId) {
            this.mCommandId = commandId;
            return this;
        }

        /**
         * stopTimer overwrites any value set here, so a manual duration survives only if stopTimer
         * is not called afterwards.
         */
        public Builder setDurationMs(long durationMs) {
            this.mDurationMs = durationMs;
            return this;
        }

        /**
         * The duration is now minus mTimestamp: a timestamp at 1000 ms and a now of 2250 ms give
         * 1250. A timestamp in the future gives a negative value, a null one throws
         * NullPointerException, and a second call overwrites the first result.
         */
        public Builder stopTimer() {
            Date now = new Date();
            long duration = now.getTime() - mTimestamp.getTime();
            setDurationMs(duration);
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.mErrorCode = errorCode;
            return this;
        }

        public Builder setModuleId(String moduleId) {
            this.mModuleId = moduleId;
            return this;
        }

        public Builder setRndPed(String rndPed) {
            this.mRndPed = rndPed;
            return this;
        }

        public Builder setRndSrv(String rndSrv) {
            this.mRndSrv = rndSrv;
            return this;
        }

        public Builder setRspLength(int rspLength) {
            this.mRspLength = rspLength;
            return this;
        }

        public Builder setSeqNo(String seqNo) {
            this.mSeqNo = seqNo;
            return this;
        }

        /**
         * Moves the start of the timing window. It must be set before stopTimer, since the
         * duration is computed only when stopTimer runs.
         */
        public Builder setTimeStamp(Date timeStamp) {
            this.mTimestamp = timeStamp;
            return this;
        }
    }
}
