package com.fenvevo.reader.core.pinplus.model;

/**
 * A message received from the reader, kept as its raw bytes.
 */
public class BaseMessage {

    public final byte[] mData;

    public BaseMessage(byte[] data) {
        this.mData = data;
    }
}
