/*
 * Describes a discovered reader by type, address, name, service UUID and main software version,
 * plus two support flags. The current constructor derives both flags from the service UUID through
 * ReaderUtils, while the deprecated one takes them from the caller. Once set, the flags are plain
 * stored values and are not recomputed if serviceUuid is later reassigned.
 */
package reader.model;

import reader.ReaderUtils;

import java.util.UUID;

public class Reader {
    public String address;
    public boolean csrSupported;
    public boolean wubleSupported;
    public String mainSoftwareVersion;
    public String name;
    public ReaderType readerType;
    public UUID serviceUuid;

    /**
     * The deprecated form takes both flags from the caller, so they can disagree with what the
     * service UUID would give.
     */
    @Deprecated
    public Reader(ReaderType readerType, String address, String name,
                  UUID serviceUUID, String mainSoftwareVersion,
                  boolean isPinPlusWuble, boolean isPinPlusCSR) {

        this.readerType = readerType;
        this.address = address;
        this.name = name;
        this.serviceUuid = serviceUUID;
        this.mainSoftwareVersion = mainSoftwareVersion;
        this.wubleSupported = isPinPlusWuble;
        this.csrSupported = isPinPlusCSR;
    }

    /**
     * serviceUuid is assigned before the two compute calls because both read it through
     * getServiceUuid. Moving those calls above the assignment would hand ReaderUtils a null UUID.
     */
    public Reader(ReaderType readerType, String address, String name,
                  UUID serviceUUID, String mainSoftwareVersion) {

        this.readerType = readerType;
        this.address = address;
        this.name = name;
        this.serviceUuid = serviceUUID;
        this.mainSoftwareVersion = mainSoftwareVersion;
        this.wubleSupported = computeWubleSupport();
        this.csrSupported = computeCsrSupport();
    }

    public String getAddress() {
        return address;
    }

    public boolean isCsrSupported() {
        return csrSupported;
    }

    public boolean isWubleSupported() {
        return wubleSupported;
    }

    public String getMainSoftwareVersion() {
        return mainSoftwareVersion;
    }

    public String getName() {
        return name;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Final, so the constructor's call cannot reach a subclass override that would run before the
     * subclass's own fields are set.
     */
    public final boolean computeCsrSupport() {
        return ReaderUtils.isCsrSupportedService(this.getServiceUuid());
    }

    public final boolean computeWubleSupport() {
        return ReaderUtils.isWubleSupportedService(this.getServiceUuid());
    }

    /**
     * The reader models, used by ReaderParameters and CardReaderDeviceInfo to say which model is
     * involved.
     */
    public enum ReaderType {

        PIN_PLUS("pin+"),
        PIN_PLUS_LITE("pin+ lite"),
        AIR("air"),
        AIR_LITE("air lite"),
        THREE_G("3g"),
        SOLO("solo"),
        PIN_PLUS_CLESS("pin+ cless");

        ReaderType(String loggingType) {
        }
    }
}
