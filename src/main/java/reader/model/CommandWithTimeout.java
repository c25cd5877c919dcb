/*
 * Pairs a reader command, decoded once from Base64 text into bytes, with a timeout value. toString
 * shows the decoded bytes as hex.
 */
package reader.model;

import android.util.Base64;
import reader.util.HexUtil;

public class CommandWithTimeout {

    public final byte[] mCommandBytes;
    public final int mTimeout;

    public CommandWithTimeout(String base64Command, int timeout) {
        mTimeout = timeout;
        // Android's Base64.decode throws IllegalArgumentException on malformed input, so a bad
        // string fails at construction and not later at send time.
        mCommandBytes = Base64.decode(base64Command, Base64.NO_WRAP);
    }

    public byte[] getCommandBytes() {
        return mCommandBytes;
    }

    public int getTimeout() {
        return mTimeout;
    }

    @Override
    public String toString() {
        return "CommandWithTimeout{" +
                "mCommandBytes=" + HexUtil.toHexString(mCommandBytes) +
                ", mTimeout=" + mTimeout +
                '}';
    }
}
