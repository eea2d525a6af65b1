// Stand-in for the Google Analytics tracker (what App.getAnalyticsTracker() gives): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class j {
    /** Sets the screen name for later hits: a no-op. */
    public void a(String screenName) {
    }

    /** Sends a hit: a no-op. */
    public void a(Map<String, String> hit) {
    }
}
