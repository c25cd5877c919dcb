/*
 * Carries the settings used to open a reader connection: address, Bluetooth name, reader type,
 * connection mode and four capability flags. Instances come either from the eight-argument
 * constructor or from the nested Builder, which collects the same values in its fields and passes
 * them to that constructor in build(). Every field is final except connectionMode, which stays
 * public and can be switched after construction.
 */
package reader.model;

public class ReaderParameters {

    public final String address;
    public final String bluetoothName;
    public final boolean csrReader;
    public final boolean dualMode;
    public final boolean pinLite;
    public final boolean wubleReader;
    /**
     * The only non-final field. Reassigning it changes what getConnectionMode returns and what
     * toString prints.
     */
    public ConnectionMode connectionMode;
    public final Reader.ReaderType readerType;

    /**
     * The parameter order differs from the field declaration order, and the four trailing booleans
     * share one type. A call that swaps wubleReader, csrReader, pinLite or dualMode therefore
     * compiles but sets the wrong flag. No argument is checked.
     */
    public ReaderParameters(ConnectionMode connectionMode,
                            Reader.ReaderType readerType,
                            String address,
                            String bluetoothName,
                            boolean wubleReader,
                            boolean csrReader,
                            boolean pinLite,
                            boolean dualMode) {

        this.connectionMode = connectionMode;
        this.bluetoothName = bluetoothName;
        this.readerType = readerType;
        this.address = address;
        this.wubleReader = wubleReader;
        this.csrReader = csrReader;
        this.pinLite = pinLite;
        this.dualMode = dualMode;
    }

    public String getAddress() {
        return address;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public Reader.ReaderType getReaderType() {
        return readerType;
    }

    public boolean isCsrReader() {
        return csrReader;
    }

    public boolean isDualMode() {
        return dualMode;
    }

    public boolean isPinLite() {
        return pinLite;
    }

    public boolean isWubleReader() {
        return wubleReader;
    }

    @Override
    public String toString() {
        // The labels use m-prefixed names such as mIsPinCSR and mIsWubleReader, which differ from
        // the field names. Search logs by these labels, not by the field names.
        return "ReaderParameters{" +
                "mAddress='" + address + '\'' +
                ", mBluetoothName='" + bluetoothName + '\'' +
                ", mIsWubleReader=" + wubleReader +
                ", mIsPinCSR=" + csrReader +
                ", mIsPinLite=" + pinLite +
                ", mConnectionMode=" + connectionMode +
                ", mReaderType=" + readerType +
                '}';
    }

    /**
     * A mutable collector. Any field never set keeps its Java default, so build() with no prior
     * calls gives null address, name, type and mode, and all four flags false. The with* methods
     * return this and can be chained; the four boolean setters return void and must be called as
     * separate statements.
     */
    public static class Builder {
        public String address;
        public String bluetoothName;
        public boolean csrReader;
        public ConnectionMode connectionMode;
        public boolean dualMode;
        public boolean pinLite;
        public Reader.ReaderType readerType;
        public boolean wubleReader;

        /**
         * Creates a new ReaderParameters on each call from the Builder's current values. One
         * Builder can therefore produce several objects, and later changes to the Builder do not
         * reach objects already built.
         */
        public ReaderParameters build() {

            // Arguments follow the constructor's order (mode, type, address, name, wuble, csr,
            // pinLite, dualMode), not the order of the Builder's fields.
            return new ReaderParameters(connectionMode,
                    readerType, address, bluetoothName,
                    wubleReader, csrReader, pinLite, dualMode);
        }

        public Builder withAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder withBluetoothName(String name) {
            this.bluetoothName = name;
            return this;
        }

        public Builder withConnectionMode(ConnectionMode connectionMode) {
            this.connectionMode = connectionMode;
            return this;
        }

        public void setCsrReader(boolean csrReader) {
            this.csrReader = csrReader;
        }

        public void setDualMode(boolean dualMode) {
            this.dualMode = dualMode;
        }

        public void setPinLite(boolean pinLite) {
            this.pinLite = pinLite;
        }

        public void setWubleReader(boolean wubleReader) {
            this.wubleReader = wubleReader;
        }

        public Builder withReaderType(Reader.ReaderType readerType) {
            this.readerType = readerType;
            return this;
        }
    }
}
