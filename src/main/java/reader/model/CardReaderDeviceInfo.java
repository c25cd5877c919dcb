/*
 * Holds a snapshot of one card reader's identity and state: device id, battery level, serial
 * number, firmware version as text and as two boxed integers, name, reader type and connection
 * mode. Every value is set once by the constructor and read back through plain getters. The fields
 * are public and not final, so any holder of the object can overwrite them, and the getters and
 * toString then report the new values.
 */
package reader.model;

import reader.device.Device;

public class CardReaderDeviceInfo {

    public Device.DeviceId mDeviceId;
    /**
     * A primitive int, so unlike the two firmware numbers it cannot hold null; a caller without a
     * reading still has to pass some number.
     */
    public int mBatteryLevel;
    public String mSerialNumber;
    public String mFirmwareVersionString;
    /**
     * Boxed, so it can be null; unboxing a null into an int throws a NullPointerException.
     */
    public Integer mFirmwareVersionInt;
    public Integer mBaseFirmwareVersion;
    public String mDeviceName;
    public Reader.ReaderType mReaderType;
    public ConnectionMode mConnectionMode;

    /**
     * Stores every argument as given, with no null or range checks. firmwareVersionInt and
     * baseFirmwareVersion are both Integer and sit next to each other, so swapping them still
     * compiles.
     */
    public CardReaderDeviceInfo(Device.DeviceId deviceID,
                                int batteryLevel,
                                String serialNumber,
                                String firmwareVersionString,
                                Integer firmwareVersionInt,
                                Integer baseFirmwareVersion,
                                String deviceName,
                                Reader.ReaderType readerType,
                                ConnectionMode connectionMode) {
        mDeviceId = deviceID;
        mBatteryLevel = batteryLevel;
        mSerialNumber = serialNumber;
        mFirmwareVersionString = firmwareVersionString;
        mFirmwareVersionInt = firmwareVersionInt;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mDeviceName = deviceName;
        mReaderType = readerType;
        mConnectionMode = connectionMode;
    }

    public Integer getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public Integer getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersionString;
    }

    public Reader.ReaderType getReaderType() {
        return mReaderType;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an empty name prints as '' while a
        // missing one prints as 'null'.
        return "CardReaderDeviceInfo{" +
                "mDeviceId=" + mDeviceId +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mSerialNumber='" + mSerialNumber + '\'' +
                ", mFirmwareVersionString='" + mFirmwareVersionString + '\'' +
                ", mFirmwareVersionInt=" + mFirmwareVersionInt +
                ", mBaseFirmwareVersion=" + mBaseFirmwareVersion +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mReaderType=" + mReaderType +
                ", mConnectionMode=" + mConnectionMode +
                '}';
    }
}
