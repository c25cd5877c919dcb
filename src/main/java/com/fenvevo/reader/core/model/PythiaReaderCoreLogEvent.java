/*
 * Holds one log event as a message string plus a map of string tags, both set once in the
 * constructor, along with shared string constants used as names and values when events are built.
 */
package com.fenvevo.reader.core.model;

import java.util.Map;

public class PythiaReaderCoreLogEvent {

    // 'bt_cycle' log message
    public static final String PYTHIA_LOG_BT_CYCLE = "bt_cycle";
    public static final String PYTHIA_LOG_SUCCESS = "success";
    public static final String PYTHIA_LOG_VALUE_TRUE = "true";
    public static final String PYTHIA_LOG_VALUE_FALSE = "false";

    public static final String PYTHIA_MESSAGE_BT_CYCLE = "BtCycle";

    public static final String PYTHIA_LOG_BT_STATUS = "bt_status";

    // Message type
    public final String mMessage;

    // Metadata associates to the message
    public final Map<String, String> mTags;

    /**
     * The tags map is stored by reference, not copied, so later changes the caller makes to it
     * show through getTags, and a null map stays null.
     */
    public PythiaReaderCoreLogEvent(final String mMessage, final Map<String, String> tags) {
        this.mMessage = mMessage;
        this.mTags = tags;
    }

    public String getMessage() {
        return mMessage;
    }

    public Map<String, String> getTags() {
        return mTags;
    }
}
