/*
 * Keeps one process-wide copy of the linked account's email, name, quota and free space. The copy
 * is loaded from a private preferences file on the first getInstance call, and is written back
 * only when save is called. update copies the values from a OneDriveProfile. Both update and load
 * push the email into the default preferences, and push the name and email into ACRA crash-report
 * custom data. clear resets the fields in memory only, so the stored values stay until the next
 * save.
 */
package com.cylenex.onedrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.acra.ACRA;

public class AccountManager {
    private static AccountManager instance;

    public String email;
    public String name;

    public long quota;
    public long available;

    private Context context;

    private AccountManager(Context c) {
        // Holding the application context keeps the static instance from holding on to the calling
        // activity.
        context = c.getApplicationContext();
    }

    public synchronized static AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
            instance.load();
        }
        return instance;
    }

    /**
     * A profile whose quota is 0 counts as unlinked, and so does the state left by clear.
     */
    public boolean isLinked() {
        return quota > 0;
    }

    public void clear() {
        email = null;
        name = null;
        quota = 0;
        available = 0;
    }

    public void update(OneDriveProfile profile) {
        email = profile.getEmail();
        name = profile.getName();
        quota = profile.getQuota();
        available = profile.getAvailable();
        updateReporter();
    }

    public void save() {
        SharedPreferences.Editor editor = context.getSharedPreferences("dropsync_account", Context.MODE_PRIVATE).edit();
        editor.putString("email", email);
        editor.putString("name", name);
        editor.putLong("quota", quota);
        editor.putLong("available", available);
        // commit writes synchronously, so the values are on disk before save returns.
        editor.commit();
    }

    void load() {
        SharedPreferences prefs = context.getSharedPreferences("dropsync_account", Context.MODE_PRIVATE);
        email = prefs.getString("email", null);
        name = prefs.getString("name", null);
        quota = prefs.getLong("quota", 0);
        available = prefs.getLong("available", 0);
        updateReporter();
    }

    private void updateReporter() {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defPrefs.edit();
        // A null email is stored as the literal string "null", so the key is always written.
        editor.putString("acra.user.email", email != null ? email : "null");
        editor.commit();

        // users info
        ACRA.getErrorReporter().putCustomData("cylenex.user.name", name != null ? name : "null");
        ACRA.getErrorReporter().putCustomData("cylenex.user.email", email != null ? email : "null");
    }

}
