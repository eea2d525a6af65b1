/*
 * Wraps the user JSON. id, name and email are read on each call with optString, so missing keys
 * yield an empty string. Quota and available space are not taken from the JSON; they start at 0
 * until set.
 */
package com.cylenex.onedrive;

import org.json.JSONObject;

public class OneDriveProfile {
    private final JSONObject json;
    private long quota;
    private long available;

    OneDriveProfile(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getEmail() {
        JSONObject emails = json.optJSONObject("emails");
        return emails != null ? emails.optString("preferred") : "";
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public long getQuota() {
        return quota;
    }

    public void setAvailable(long available) {
        this.available = available;
    }

    public long getAvailable() {
        return available;
    }
}
