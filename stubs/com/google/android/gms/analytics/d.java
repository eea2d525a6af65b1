// Stand-in for Google Analytics' event hit builder: builds the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    private final Map<String, String> hit = new HashMap<String, String>();

    public d() {
        hit.put("&t", "event");
    }

    /** Custom dimension index = value. */
    public d a(int index, String value) {
        hit.put("&cd" + index, value);
        return this;
    }

    /** Event category. */
    public d a(String category) {
        hit.put("&ec", category);
        return this;
    }

    /** Event action. */
    public d b(String action) {
        hit.put("&ea", action);
        return this;
    }

    /** Event label. */
    public d c(String label) {
        hit.put("&el", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
