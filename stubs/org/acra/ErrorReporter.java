// Stand-in for ACRA's error reporter: keeps the custom data that would go with a crash report.
package org.acra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorReporter {
    private final Map<String, String> customData = new ConcurrentHashMap<String, String>();

    ErrorReporter() {
    }

    /** Puts a custom data value (a null value removes the key). */
    public void a(String key, String value) {
        if (value == null) {
            customData.remove(key);
        } else {
            customData.put(key, value);
        }
    }

    public String getCustomData(String key) {
        return customData.get(key);
    }
}
