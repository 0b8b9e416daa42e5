/* Stand-in for Linphone's Config: section/key settings. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, Boolean> values = new HashMap<>();

    /**
     * Values stay only in this map and cannot be read back, unlike Linphone's Config, which has
     * getters.
     */
    public void setBool(String section, String key, boolean value) {
        values.put(section + "/" + key, value);
    }
}
