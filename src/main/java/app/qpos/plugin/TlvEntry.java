package app.qpos.plugin;

/**
 * One BER-TLV data object: its tag and its value, both as hex text.
 */
public final class TlvEntry {
    public final String tag;
    public final String value;

    public TlvEntry(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }
}
