package app.qpos.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV hex text as a map of tag to value; a later duplicate tag overwrites an earlier one.
 */
public final class TlvParser {

    public Map<String, String> parse(String hex) {
        Map<String, String> tags = new HashMap<>();
        for (TlvEntry entry : TlvDecoder.decode(hex)) {
            tags.put(entry.tag, entry.value);
        }
        return tags;
    }
}
