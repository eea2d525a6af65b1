/*
 * Decides whether paid features are unlocked, through one process-wide instance that holds only
 * the application context. A positive result from LicenseChecker wins. Otherwise it falls back to
 * an unlock code kept in the default shared preferences, which is checked by its length and by one
 * character.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This is a singleton bean. Use getInstance(Context) to create (the first time)
 * or access an instance returned earlier.
 */
class LicenseManager
{
    private static LicenseManager instance;
	private Context appContext;

	private LicenseManager(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	static synchronized LicenseManager getInstance(Context context) {
		if (instance == null) {
			instance = new LicenseManager(context);
		}

		return instance;
	}

    /**
     * Re-evaluates on every call and caches nothing. A missing preference (null) counts as locked.
     */
    boolean isUnlocked() {
        boolean valid = LicenseChecker.isLicensed(appContext);
        if (!valid) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            String code = sp.getString("PREF_UNLOCK_CODE", null);
            valid = (code != null && code.length() == 8 && code.charAt(4) == 'o');
        }
        return valid;
    }

}
