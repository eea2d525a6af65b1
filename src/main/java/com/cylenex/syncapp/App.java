package com.cylenex.syncapp;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import c.t.t.AppLog;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.LocalFsMonitor;
import com.cylenex.sync.StorageUtils;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.io.File;

@ReportsCrashes(formKey = "")
public class App extends Application {
    private static final int NOTIFICATION_MONITOR = 400;

    private static Tracker tracker;

    private long startTime;
    private long lastActiveTime;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        startTime = System.currentTimeMillis();
        tracker = new Tracker();

        AppUtils.setLanguage(this, AppUtils.getLanguage(this));
        configureLogging(AppSettings.getInstance(this).isLogfileEnabled());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
        LocalFsMonitor.setForegroundNotification(NOTIFICATION_MONITOR, notification);

        StorageUtils.updateServices(this);
    }

    public static Tracker getAnalyticsTracker() {
        return tracker;
    }

    /**
     * Writes the log to onesync.log in the root of external storage while enabled.
     */
    public void configureLogging(boolean enabled) {
        AppLog.setLogFile(enabled ? new File(Environment.getExternalStorageDirectory(), "onesync.log") : null);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The time the passcode timeout counts from.
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }
}
