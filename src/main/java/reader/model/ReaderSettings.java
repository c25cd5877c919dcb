/*
 * Holds reader options as a map from string keys to string values, kept as passed.
 */
package reader.model;

import java.util.Map;

public class ReaderSettings {

    public final Map<String, String> options;

    public ReaderSettings(String profile, Map<String, String> options) {
        this.options = options;
    }
}
