/*
 * Tracks charging state and battery level and writes them to static AppSettings fields. A sticky
 * service registers a receiver for battery-changed broadcasts. When autosync is on, each broadcast
 * starts LocalFsMonitor, re-reads power state, asks SyncScheduler to schedule sync and instant
 * upload, and keeps the service running if a power condition is set. Power state is read only
 * while a power condition is set. Otherwise the service is stopped when autosync or the static
 * power-check flag is off.
 */
package com.cylenex.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import c.t.t.AppLog;

/**
 * Monitors power source and battery level changes.
 */

public class PowerSourceMonitor extends Service {

    /**
     * Set by setPowerCheckEnabled; while it is false, stopIfNotNeeded stops the service whenever
     * it runs.
     */
    private static boolean powerCheckEnabled = false;

    private BroadcastReceiver receiver;

    public PowerSourceMonitor() {
    }

    @Override
    public void onCreate() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.debug("Power source status changed");
                PowerSourceMonitor.onBatteryChanged(context, intent);
            }
        };

        // register receiver for monitoring battery changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Battery-changed is a sticky broadcast, so registering also delivers the current state
        // right away.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void setPowerCheckEnabled(boolean enabled) {
        PowerSourceMonitor.powerCheckEnabled = enabled;
    }

    private static void ensureRunning(Context context) {
        // if power check is enabled we need to ensure the service keeps running
        if (AppSettings.getInstance(context).isPowerConditionSet()) {
            AppLog.debug("Ensure power source monitoring service is running");
            context.startService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    private static void stopIfNotNeeded(Context context) {
        // Either condition alone stops the service: autosync off or power check not enabled.
        if (!AppSettings.getInstance(context).isAutosyncEnabled() || !PowerSourceMonitor.powerCheckEnabled) {
            AppLog.debug("Stop power source monitoring service");
            context.stopService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    public static void refresh(Context context) {
        // Same as refreshPowerState with logging on; the state comes from the sticky broadcast,
        // not a new event.
        refreshPowerState(context, false);
    }

    public static void onBatteryChanged(Context appContext, Intent intent) {
        // While autosync is off nothing is done, not even keeping the service alive.
        if (AppSettings.getInstance(appContext).isAutosyncEnabled()) {
            // always ensure the file system monitor is running
            LocalFsMonitor.start(appContext);
            readPowerState(appContext, intent, false);
            SyncScheduler.maybeScheduleSync(appContext);
            SyncScheduler.maybeScheduleInstantUpload(appContext);
            // keep power monitor service running if power check is enabled
            ensureRunning(appContext);
        }
    }

    public static void refreshPowerState(Context context, boolean silent) {
        readPowerState(context, null, silent);
    }

    private static void readPowerState(Context context, Intent powerStatusIntent, boolean silent) {
        if (AppSettings.getInstance(context).isPowerConditionSet()) {
            // no receiver needed: just fetch the current sticky battery state
            if (powerStatusIntent == null) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // With a null receiver, registerReceiver just returns the last sticky battery
                // intent, or null if there is none.
                powerStatusIntent = context.getApplicationContext().registerReceiver(null, ifilter);
            }
            if (powerStatusIntent != null) {
                int plugged = powerStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = powerStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = powerStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (!silent)
                    AppLog.debug("Power source: Intent.ACTION_BATTERY_CHANGED EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}",
                            plugged, level, scale);
                // Any value other than 0 counts as charging, including -1 when EXTRA_PLUGGED is
                // absent.
                AppSettings.setCharging(plugged != 0);
                // Percent of scale with integer division: level 45 of scale 50 gives 90. A missing
                // or non-positive scale, or a missing level, reports 100.
                AppSettings.setBatteryLevel((scale > 0 && level >= 0) ? level * 100 / scale : 100);
            } else {
                if (!silent) AppLog.error("Power source: cannot obtain Intent.ACTION_BATTERY_CHANGED");
                // Without battery data, the device is recorded as charging at full level.
                AppSettings.setCharging(true);
                AppSettings.setBatteryLevel(100);
            }
        } else {
            if (!silent)
                AppLog.debug("Power source: user disabled power source check");
            // power check is disabled, stop the service if it is not needed
            stopIfNotNeeded(context);
        }
    }
}
