/*
 * Supplies the Solo reader's GATT identifiers to the air-like Bluetooth Smart transport it
 * extends: one service UUID and the write, read, power-state and connect characteristic UUIDs.
 * Each is returned unchanged by an override of a parent getter. The class holds no state of its
 * own. The TargetApi annotation marks it for Android 4.3 (API 18) and up, where the Bluetooth
 * Smart APIs appear.
 */
package com.fenvevo.reader.core.pinplus.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.fenvevo.reader.core.model.ReaderParameters;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Smart transport that uses the Solo GATT service and characteristics.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartSoloTransport extends BtSmartAirLikeTransport {

    public static final UUID WRITE_TO_PERIPHERAL_CHARACTERISTIC = UUID.fromString("3DA610AE-E21A-415B-A030-D1A21A693805");
    public static final UUID READ_FROM_PERIPHERAL_CHARACTERISTIC = UUID.fromString("DC13A2D0-94E7-4F03-985E-74FF2F786ABA");
    public static final UUID POWER_STATE_CHARACTERISTIC = UUID.fromString("9276298F-ADA0-4EEE-B5FD-FFB7EE974D61");
    public static final UUID CONNECT_CHARACTERISTIC = UUID.fromString("F421AA0B-55A5-4073-86F9-458139EF2C71");
    public static final UUID SOLO_SERVICE_UUID = UUID.fromString("134441A1-384E-4100-9C1D-D0CFF27C5A60");

    /* Contains the UUID of the Solo service */
    public static final List<UUID> SOLO_SERVICE_UUIDS = Collections.singletonList(SOLO_SERVICE_UUID);

    /**
     * Context, listener and parameters all go straight to the parent constructor; nothing
     * Solo-specific happens at construction.
     */
    public BtSmartSoloTransport(Context context, TransportListener listener, ReaderParameters readerParameters) {
        super(context, listener, readerParameters);
    }

    /**
     * Returns the shared list built by Collections.singletonList, which is immutable, so a caller
     * that tries to add or remove entries gets UnsupportedOperationException.
     */
    @Override
    public List<UUID> getCardReaderServiceUUUIDs() {
        return SOLO_SERVICE_UUIDS;
    }

    @Override
    public UUID getConnectCharacteristicUUID() {
        return CONNECT_CHARACTERISTIC;
    }

    @Override
    public UUID getPowerStateCharacteristicUUID() {
        return POWER_STATE_CHARACTERISTIC;
    }

    @Override
    public UUID getReadFromPeripheralCharacteristicUUID() {
        return READ_FROM_PERIPHERAL_CHARACTERISTIC;
    }

    @Override
    public UUID getWriteToPeripheralCharacteristicUUID() {
        return WRITE_TO_PERIPHERAL_CHARACTERISTIC;
    }
}
