/*
 * Describes one card reader: its model type, address, name, main software version and service
 * UUID, plus two flags derived from that UUID. The main constructor stores the UUID first and then
 * works out both flags through CardReaderHelper. The deprecated constructor takes the flags as
 * given instead. The nested Type enum pairs each model with a lowercase label.
 */
package com.fenvevo.reader.core.model;

import com.fenvevo.reader.core.CardReaderHelper;

import java.util.UUID;

public class Reader {

    public enum Type {

        PIN_PLUS("pin+"),
        PIN_PLUS_LITE("pin+ lite"),
        AIR("air"),
        AIR_LITE("air lite"),
        THREE_G("3g"),
        SOLO("solo"),
        PIN_PLUS_CLESS("pin+ cless");

        public String mSumUpName;

        Type(String sumUpName) {
            mSumUpName = sumUpName;
        }

        @Deprecated
        public final String getSumUpName() {
            return mSumUpName;
        }
    }

    public String mAddress;
    public String mName;
    public Type mReaderType;
    public String mMainSoftwareVersion;
    public boolean mIsPinPlusWuble;
    public boolean mIsPinPlusCSR;
    public UUID mServiceUUID;

    public Reader(Type readerType, String address, String name, UUID serviceUUID, String mainSoftwareVersion) {

        mReaderType = readerType;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
        mMainSoftwareVersion = mainSoftwareVersion;

        // Must run after mServiceUUID is assigned, since both helpers read it through
        // getServiceUUID; the flags are computed only here, so reassigning the public mServiceUUID
        // later leaves them unchanged.
        mIsPinPlusWuble = isPinPlusWuble();
        mIsPinPlusCSR = isPinPlusCSR();
    }

    @Deprecated
    public Reader(Type readerType, String address, String name, UUID serviceUUID, String mainSoftwareVersion, boolean isPinPlusWuble,
                  boolean isPinPlusCSR) {

        this.mReaderType = readerType;
        this.mAddress = address;
        this.mName = name;
        this.mServiceUUID = serviceUUID;
        this.mMainSoftwareVersion = mainSoftwareVersion;
        // The flags come straight from the caller and are not checked against serviceUUID, so they
        // can disagree with what CardReaderHelper would return for that UUID.
        this.mIsPinPlusWuble = isPinPlusWuble;
        this.mIsPinPlusCSR = isPinPlusCSR;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean getIsPinPlusCSR() {
        return mIsPinPlusCSR;
    }

    public boolean getIsPinPlusWuble() {
        return mIsPinPlusWuble;
    }

    public String getMainSoftwareVersion() {
        return mMainSoftwareVersion;
    }

    public String getName() {
        return mName;
    }

    public Type getReaderType() {
        return mReaderType;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    private boolean isPinPlusCSR() {
        return CardReaderHelper.isPinPlusCSR(this.getServiceUUID());
    }

    private boolean isPinPlusWuble() {
        return CardReaderHelper.isPinPlusWuble(this.getServiceUUID());
    }

}
