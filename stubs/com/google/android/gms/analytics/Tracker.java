// Stand-in for the Google Analytics tracker (what App.getAnalyticsTracker() gives): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /** Sets the screen name for later hits: a no-op. */
    public void setScreenName(String screenName) {
    }

    /** Sends a hit: a no-op. */
    public void send(Map<String, String> hit) {
    }
}
