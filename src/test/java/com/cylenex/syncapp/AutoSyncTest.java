/*
 * Runs autosync end to end through the app's entry points: boot, package replacement, the settings
 * switch and a power change arm or drop the sync alarm, and firing the alarm's pending intent runs
 * the sync service. setUp signs in, pairs the local folder Auto with /Auto under method 0, puts
 * the device on Wi-Fi and lets MainActivity's start-up work settle, so each test starts with no
 * alarm. alarms is the shadow AlarmManager, from which the tests read the next alarm's trigger
 * time and saved intent.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.os.Environment;

import com.cylenex.TestHost;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    private File cloud;
    private File local;
    private Application app;
    private AppSettings settings;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        local = new File(Environment.getExternalStorageDirectory(), "Auto");
        local.mkdirs();
        settings = AppSettings.getInstance(app);
        settings.setFirstTime(false);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Auto", true, 0)));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Wi-Fi, so the network rule lets autosync run.
        network(ConnectivityManager.TYPE_WIFI);
        // the account is fetched, as after sign-in; autosync is still off, so nothing is scheduled
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle();
    }

    @Test
    public void bootArmsTheAlarmWhoseReceiverRunsTheSync() throws Exception {
        assertNull(alarms.peekNextScheduledAlarm());
        Files.write(new File(local, "a.txt").toPath(), "auto".getBytes(StandardCharsets.UTF_8));
        settings.setAutosyncEnabled(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.settle();
        // getNextScheduledAlarm also takes the alarm off the shadow's list, unlike
        // peekNextScheduledAlarm, so a later call finds only a newly armed one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("com.cylenex.dropsync.NORMAL_SYNC", shadowOf(alarm.operation).getSavedIntent().getAction());
        // never synced: the first run is two minutes out
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        // Between one and two minutes, since the alarm was armed a moment before now was read.
        assertTrue(String.valueOf(wait), wait > 60_000 && wait <= 120_000);

        // Sending the pending intent delivers its saved NORMAL_SYNC intent.
        alarm.operation.send();
        runSyncService();

        assertEquals("auto", TestHost.read(new File(cloud, "Auto/a.txt")));
        // the next run is armed an interval after this one
        alarm = alarms.getNextScheduledAlarm();
        wait = alarm.triggerAtTime - System.currentTimeMillis();
        // The next run is 60 minutes out, less the time the sync took.
        assertTrue(String.valueOf(wait), wait > 59 * 60_000 && wait <= 60 * 60_000);
    }

    @Test
    public void packageReplacedAndTheSettingsSwitchArmOrDropTheAlarm() throws Exception {
        settings.setAutosyncEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        TestHost.settle();
        assertEquals("com.cylenex.dropsync.NORMAL_SYNC",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference autosync = (CheckBoxPreference) settingsScreen.findPreference("PREF_AUTOSYNC_ENABLED");
        // Unchecking the switch, then settling, leaves no alarm armed.
        autosync.setChecked(false);
        TestHost.settle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void batteryAndNetworkStopOrAllowTheSync() throws Exception {
        Files.write(new File(local, "b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        settings.setAutosyncEnabled(true);
        // Plugged value 0 means on battery, at level 20 out of a scale of 100.
        app.sendStickyBroadcast(battery(0, 20));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.settle();
        // on battery at 20 %, under the 50 % minimum: nothing is armed
        assertNull(alarms.peekNextScheduledAlarm());

        // plugged in: the power monitor the app started hears it and arms the alarm
        Intent monitor = shadowOf(app).getNextStartedService();
        // Skips the other services the app started until the power monitor's intent; once none are
        // left getNextStartedService returns null, so a monitor that was never started ends in a
        // NullPointerException.
        while (!PowerSourceMonitor.class.getName().equals(monitor.getComponent().getClassName())) {
            monitor = shadowOf(app).getNextStartedService();
        }
        // Creates the service and starts it with the intent the app used, with flags 0 and start
        // id 1.
        Robolectric.buildService(PowerSourceMonitor.class, monitor).create().startCommand(0, 1);
        // The same level 20, but now charging, so the battery minimum no longer blocks the sync.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC, 20));
        TestHost.settle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

        // by the time it fires the phone is on mobile data, which autosync may not use
        network(ConnectivityManager.TYPE_MOBILE);
        alarm.operation.send();
        runSyncService();
        assertFalse(new File(cloud, "Auto/b.txt").exists());
        // After the refused run, no next run is armed.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Intent battery(int plugged, int level) {
        // A scale of 100 makes the level a percentage.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private void runSyncService() {
        // Runs the main looper first, so the broadcast sent by the pending intent is delivered
        // before ManualSyncTest.runStartedSyncService is called.
        ShadowLooper.idleMainLooper();
        ManualSyncTest.runStartedSyncService();
    }

}
