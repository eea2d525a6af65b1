/*
 * Arms and cancels the two AlarmManager broadcasts that start a normal sync cycle and an instant
 * upload, and decides whether each should be armed now. maybeScheduleSync works out the delay from
 * the last full sync time and its status in SyncState, then cancels and re-arms the alarm. The
 * armed time is mirrored in SyncState.scheduledTime, and listeners are notified of the change.
 * Both alarms use RTC wall-clock time and request code 0; their different actions keep them apart,
 * and building the same intent again lets cancel find the alarm that was set.
 */
package com.cylenex.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import c.t.t.AppLog;
import com.cylenex.onedrive.AccountManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncScheduler {
    
    /**
     * outMillis is a delay from now in milliseconds, not an absolute time.
     */
    static void scheduleSync(Context context, long outMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.cylenex.dropsync.NORMAL_SYNC");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        long t = System.currentTimeMillis();
        // An RTC alarm does not wake a sleeping device; it is delivered once the device wakes.
        am.set(AlarmManager.RTC, t + outMillis, operation);
        SyncState syncState = SyncState.getInstance(context);
        // scheduledTime records the planned run time. maybeScheduleSync reads it to detect a
        // pending alarm, and cancelSync sets it back to 0.
        syncState.scheduledTime = t + outMillis;
        syncState.notifyStateChanged();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        AppLog.debug("Next sync cycle scheduled to run at {}", format.format(new Date(t + outMillis)));
    }
    
    /**
     * A NullPointerException from cancel is logged, and scheduledTime is still cleared and
     * listeners notified.
     */
    public static void cancelSync(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.cylenex.dropsync.NORMAL_SYNC");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        try {
            am.cancel(operation);
        } catch (NullPointerException ex) {
            AppLog.error("Unexpected NPE while canceling pending syncs", ex);
        }
        SyncState syncState = SyncState.getInstance(context);
        syncState.scheduledTime = 0L;
        syncState.notifyStateChanged();
    }
    
    /**
     * Returns true when an alarm is armed or one is already pending near now. Returns false when
     * sync is not allowed, in which case any pending alarm is cancelled.
     */
    public static boolean maybeScheduleSync(Context context) {
        boolean scheduled = false;
        
        if (SyncState.isPreviewMode()) { 
            return scheduled; 
        }
        
        AppSettings settings = AppSettings.getInstance(context);
        SyncState syncState = SyncState.getInstance(context);
        AccountManager api = AccountManager.getInstance(context);
        
        if (settings.canAutoSync() && api.isLinked()) {
            long t = syncState.lastFullSync;
            long outMillis;

            // Status 0 or 2 uses the normal interval; any other status uses the shorter retry
            // interval.
            if (syncState.getLastFullSyncStatus() == 0
                    || syncState.getLastFullSyncStatus() == 2) {
                outMillis = settings.getAutosyncInterval();
            } else {
                outMillis = settings.getAutosyncRetryInterval();
            }
            // The delay counts from the last full sync. For example, a last sync at 10:00 with a
            // 60-minute interval gives 15 minutes when it is now 10:45.
            outMillis = t + outMillis - System.currentTimeMillis();
            if (outMillis <= 0) {
                // An overdue sync runs in two minutes. The same two minutes is the window used to
                // spot an alarm that is already pending.
                outMillis = 2 * 60 * 1000;
                long now = System.currentTimeMillis();
                if (syncState.scheduledTime >= now - outMillis
                        && syncState.scheduledTime < now + outMillis) {
                    /*
                     * A sync is already scheduled within two minutes of now, keep it.
                     */
                    return true;
                }
            }
            
            // Cancel comes first so only one alarm is ever armed. It clears scheduledTime, and
            // scheduleSync sets it again.
            cancelSync(context);
            scheduleSync(context, outMillis);
            scheduled = true;
        } else {
            // If auto-sync is not allowed or the account is not linked, any pending alarm is
            // removed.
            cancelSync(context);
        }
        
        return scheduled;
    }

    /**
     * Fires 5000 ms (five seconds) from now. scheduledTime is not recorded for this alarm.
     */
    private static void scheduleInstantUpload(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.cylenex.dropsync.INSTANT_UPLOAD");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        long t = System.currentTimeMillis();
        am.set(AlarmManager.RTC, t + 5000L, operation);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        AppLog.debug("Instant upload scheduled to run at {}",
                format.format(new Date(t + 5000L)));
    }

    public static void cancelInstantUpload(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.cylenex.dropsync.INSTANT_UPLOAD");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(operation);
    }

    /**
     * Any pending instant upload is always cancelled first, even in preview mode. A new one is
     * armed only when auto-sync is allowed, instant upload is on, SyncState holds pending uploads
     * and the account is linked.
     */
    static boolean maybeScheduleInstantUpload(Context context) {
        cancelInstantUpload(context);
        
        boolean scheduled = false;
        
        if (SyncState.isPreviewMode()) { 
            return scheduled; 
        }
        
        AppSettings settings = AppSettings.getInstance(context);
        SyncState syncState = SyncState.getInstance(context);
        AccountManager api = AccountManager.getInstance(context);
        
        if (settings.canAutoSync() && settings.isInstantUploadEnabled()
                && syncState.hasInstantUploads() && api.isLinked()) {
            scheduleInstantUpload(context);
            scheduled = true;
        }
        
        return scheduled;
    }

}
