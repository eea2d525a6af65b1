// Stand-in for Google Analytics' screen-view hit builder: builds the hit's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class c {
    private final Map<String, String> hit = new HashMap<String, String>();

    public c() {
        hit.put("&t", "screenview");
    }

    /** Custom dimension index = value. */
    public c a(int index, String value) {
        hit.put("&cd" + index, value);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
