/*
 * Counts app launches in the private "rta" preferences. It stores the install time once,
 * increments the launch counter, and then copies the stored values into static fields and the log.
 * The opt-out flag is only read here, never written. shouldShowRatePrompt ignores all of this and
 * always returns false.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.SharedPreferences;

import c.t.t.AppLog;

import java.util.Date;

public class RateThisApp
{
	private final static String PREF_INSTALL_DATE = "rta_install_date";
	private final static String PREF_LAUNCH_TIMES = "rta_launch_times";
	private final static String PREF_OPT_OUT = "rta_opted_out";

    /**
     * Refreshed only by recordLaunch, so these hold defaults until it has run.
     */
    private static Date installDate = new Date();
    private static int launchTimes = 0;
    private static boolean optedOut = false;

	public static void recordLaunch(Context context)
	{
		SharedPreferences.Editor prefsEdit;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences("rta", Context.MODE_PRIVATE);
		prefsEdit = prefs.edit();

		// Check for first install
		if (prefs.getLong(PREF_INSTALL_DATE, 0) == 0)
		{
			// A stored value of 0 means no install time yet, so only the first recorded launch
			// sets it.
			Date now = new Date();
			prefsEdit.putLong(PREF_INSTALL_DATE, now.getTime());
			AppLog.log("First install: " + now.toString());
		}

		// Increment launch counter
		prefsEdit.putInt(PREF_LAUNCH_TIMES, prefs.getInt(PREF_LAUNCH_TIMES, 0) + 1);

		// Update stored values
		prefsEdit.commit();

        // commit() has already written synchronously, so these reads see the new count; for
        // example, a stored count of 2 is now 3.
        installDate = new Date(prefs.getLong(PREF_INSTALL_DATE, 0));
        launchTimes = prefs.getInt(PREF_LAUNCH_TIMES, 0);
        optedOut = prefs.getBoolean(PREF_OPT_OUT, false);

        logStatus(context);
	}

    public static void resetLaunchCount(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("rta", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // Removing the key makes the next recordLaunch store 1. The install date and opt-out flag
        // are kept.
        prefsEdit.remove(PREF_LAUNCH_TIMES);
        prefsEdit.commit();
    }

    public static boolean shouldShowRatePrompt(Context context)
    {
        // Returns false regardless of the stored counters.
        return false;
    }

    private static void logStatus(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("rta", Context.MODE_PRIVATE);
        AppLog.log("RateThisApp Install Date: " + new Date(prefs.getLong(PREF_INSTALL_DATE, 0)));
        AppLog.log("RateThisApp Launch Times: " + prefs.getInt(PREF_LAUNCH_TIMES, 0));
        AppLog.log("RateThisApp Opt out:      " + prefs.getBoolean(PREF_OPT_OUT, false));
    }
}
