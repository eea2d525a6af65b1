/*
 * Manages the sync notifications. At construction it takes a snapshot of the total of four
 * SyncState file counters. buildSyncNotification supplies the ongoing "synchronizing"
 * notification. onSyncFinished compares the counters with the snapshot to count changes, removes
 * the ongoing notification and, while MainActivity is hidden, posts either a failure or a changes
 * notification. An instance should therefore be created before a sync run starts and finished
 * once. Three separate IDs keep the ongoing, changes and warnings notifications apart.
 */
package com.cylenex.syncapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import c.t.t.AppLog;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncState;

class SyncNotifier {
    private static final int NOTIFICATION_CHANGES = 200;

    private static final int NOTIFICATION_SYNC = 100;

    private static final int NOTIFICATION_WARNINGS = 300;

    private Context appContext;

    /**
     * The baseline that onSyncFinished subtracts from to get the number of changes made during
     * this run.
     */
    private long startTotal;

    private SyncState syncStats;

    SyncNotifier(Context context) {
        appContext = context.getApplicationContext();
        syncStats = SyncState.getInstance(context);

        startTotal = syncStats.downloadFiles + syncStats.uploadFiles
                + syncStats.localDeletedFiles + syncStats.remoteDeletedFiles;
    }

    /**
     * Returns null when progress notifications are turned off in settings, so callers must handle
     * null. The notification is ongoing and opens MainActivity.
     */
    public Notification buildSyncNotification() {
        Notification notification = null;

        AppSettings appSettings = AppSettings.getInstance(appContext);
        if (appSettings.isNotifyProgress()) {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                    .setContentTitle(appContext.getString(R.string.notification_title))
                    .setContentText(appContext.getString(R.string.notification_synchronizing_data))
                    .setSmallIcon(R.drawable.ic_stat_syncing)
                    .setOngoing(true)
                    .setContentIntent(contentIntent);
            notification = builder.build();
        }
        return notification;
    }

    public synchronized void onSyncFinished() {
        // The elapsed milliseconds are divided by 1000 with integer division, so 2999 ms logs as 2
        // seconds.
        AppLog.log("Sync finished in {} seconds", (syncStats.endTime - syncStats.startTime) / 1000);

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the ongoing progress notification, using the same ID as the sync notification.
        nm.cancel(NOTIFICATION_SYNC);

        long endTotal = syncStats.downloadFiles + syncStats.uploadFiles
                + syncStats.localDeletedFiles + syncStats.remoteDeletedFiles;
        // For example, a start total of 10 and an end total of 14 give 4 changes.
        long changes = endTotal - startTotal;
        AppLog.log("{} change(s) detected and synced", changes);

        // Clears any earlier warning before deciding again, so a stale failure does not outlive a
        // later sync.
        nm.cancel(NOTIFICATION_WARNINGS);
        // Result notifications are skipped while MainActivity is visible.
        if (!MainActivity.isActivityVisible()) {
            String message = null;
            int notificationId = NOTIFICATION_WARNINGS;

            AppSettings appSettings = AppSettings.getInstance(appContext);
            int syncStatus = syncStats.getStatus();
            // A failure notice needs status 1 both now and at the last full sync, plus the setting
            // enabled; it takes precedence over the changes notice.
            if (syncStatus == syncStats.getLastFullSyncStatus() && syncStatus == 1
                    && appSettings.isNotifyAboutSyncErrors()) {
                message = appContext.getString(R.string.notification_sync_failed);
            } else if (changes > 0 && appSettings.isNotifyAboutChanges()) {
                message = appContext.getString(R.string.notification_some_changes_were_synced);
                // The changes notice uses its own ID, so posting it replaces an earlier changes
                // notice rather than a warning.
                notificationId = NOTIFICATION_CHANGES;
            }

            if (message != null) {
                Intent intent = new Intent(appContext, SyncLogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                        .setContentTitle(appContext.getString(R.string.notification_title))
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_stat_sync)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

                nm.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Clears only the result notifications; the ongoing sync notification (NOTIFICATION_SYNC) is
     * left alone.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_CHANGES);
        nm.cancel(NOTIFICATION_WARNINGS);
    }
}
