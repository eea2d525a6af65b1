/*
 * Checks AppSettings.canAutoSync against the Wi-Fi name lists, the network type and roaming
 * switch, and the battery and power-source settings, and checks SyncScheduler.maybeScheduleSync
 * against the last full sync's time and status. Each test fakes the active network, the Wi-Fi
 * connection and the battery through Robolectric shadows and static AppSettings setters, then
 * writes preferences straight under their keys. The tests therefore also pin those key names and
 * the stored value formats. setUp turns autosync on and marks the device as charging, so tests
 * that don't touch power meet no battery limit.
 */
package com.cylenex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.cylenex.TestHost;
import com.cylenex.syncapp.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;


@RunWith(RobolectricTestRunner.class)
public class AutoSyncRulesTest {
    private static final long MINUTE = 60_000L;

    private Application app;
    private AppSettings settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        settings.setAutosyncEnabled(true);
        // While charging, a low level is no obstacle: further down, level 5 still passes.
        AppSettings.setCharging(true);
    }

    @Test
    public void ssidListsDecideOnWifi() {
        onWifi("Home");
        assertTrue(settings.canAutoSync());

        // The list is split at commas and trimmed, and the single quotes are not part of a name,
        // as the check on My Net shows; Home, not listed, stays allowed.
        prefs.edit().putString("PREF_AUTOSYNC_SSID_BLACKLIST", "Cafe, 'My Net'").commit();
        assertTrue(settings.canAutoSync());
        onWifi("My Net");
        assertFalse(settings.canAutoSync());
        onWifi("Cafe");
        assertFalse(settings.canAutoSync());

        // a whitelist admits only its own names, and the blacklist no longer counts
        prefs.edit().putString("PREF_AUTOSYNC_SSID_WHITELIST", " \"Cafe\",office ").commit();
        // Still on Cafe, which the blacklist blocks, yet allowed because the whitelist names it;
        // spaces and double quotes around names are dropped.
        assertTrue(settings.canAutoSync());
        onWifi("office");
        assertTrue(settings.canAutoSync());
        onWifi("Home");
        // Home is allowed by the blacklist but missing from the whitelist, so it is refused.
        assertFalse(settings.canAutoSync());
    }

    @Test
    public void otherNetworksNeedAnyAndRoamingItsOwnSwitch() {
        // With no active network the answer is no.
        assertNetwork(null, false);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // A connected mobile network is refused while PREF_AUTOSYNC_NETWORKS is unset.
        assertNetwork(mobile, false);

        prefs.edit().putString("PREF_AUTOSYNC_NETWORKS", "any").commit();
        assertNetwork(mobile, true);
        // Roaming is refused even under "any" until PREF_AUTOSYNC_ROAMING_3G is set.
        mobile.setRoaming(true);
        assertNetwork(mobile, false);
        prefs.edit().putBoolean("PREF_AUTOSYNC_ROAMING_3G", true).commit();
        assertNetwork(mobile, true);
    }

    @Test
    public void batteryMustExceedTheMinimumUnlessCharging() {
        onWifi("Home");
        AppSettings.setCharging(false);
        AppSettings.setBatteryLevel(50);
        // At the default minimum, level 50 is refused and 51 passes: the level must lie above the
        // minimum, not on it.
        assertFalse(settings.canAutoSync());
        AppSettings.setBatteryLevel(51);
        assertTrue(settings.canAutoSync());

        prefs.edit().putLong("PREF_AUTOSYNC_BATTERY_MIN", 75L).commit();
        // With the minimum raised to 75, level 51 now fails.
        assertFalse(settings.canAutoSync());
        AppSettings.setCharging(true);
        AppSettings.setBatteryLevel(5);
        assertTrue(settings.canAutoSync());

        // "only while charging"
        prefs.edit().putString("PREF_AUTOSYNC_POWER_SOURCES", "ac").commit();
        assertTrue(settings.canAutoSync());
        AppSettings.setCharging(false);
        AppSettings.setBatteryLevel(100);
        // Under "ac" a full battery alone is not enough; only charging passes.
        assertFalse(settings.canAutoSync());

        // "charging or on battery" at "any level": no power condition, so the battery is never read
        prefs.edit().putString("PREF_AUTOSYNC_POWER_SOURCES", "any").putLong("PREF_AUTOSYNC_BATTERY_MIN", 0L).commit();
        AppSettings.setBatteryLevel(0); // as when the process starts
        PowerSourceMonitor.refresh(app);
        // Level 0 against a minimum of 0 would fail the strictly-above rule, so this pass shows
        // the level is not consulted under these settings.
        assertTrue(settings.canAutoSync());
    }

    @Test
    public void nextSyncCountsFromTheLastFullSync() throws Exception {
        onWifi("Home");
        TestHost.signIn();
        settings.setFirstTime(false);
        // Builds the main screen and waits for its queued work before the scheduler is asked.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle();
        SyncState state = SyncState.getInstance(app);
        // now is read once; every expected time below is derived from lastFullSync.
        long now = System.currentTimeMillis();

        // after a good or cancelled run: the interval (1 h); after a failed one: the retry delay (10 min)
        state.lastFullSync = now - 20 * MINUTE;
        // Last full sync 20 minutes ago: statuses 0 and 2 arm at lastFullSync + 60 min, 40 minutes
        // from now; with the sync 5 minutes ago, statuses 1 and 3 arm at lastFullSync + 10 min, 5
        // minutes from now.
        assertNextSync(0, state.lastFullSync + 60 * MINUTE);
        assertNextSync(2, state.lastFullSync + 60 * MINUTE);
        state.lastFullSync = now - 5 * MINUTE;
        assertNextSync(1, state.lastFullSync + 10 * MINUTE);
        assertNextSync(3, state.lastFullSync + 10 * MINUTE);

        // overdue: two minutes from now, and a run already due that soon is kept
        state.lastFullSync = now - 3 * 60 * MINUTE;
        // Three hours ago plus the 60-minute interval is already past, so the alarm goes to now +
        // 2 minutes.
        long due = assertNextSync(0, System.currentTimeMillis() + 2 * MINUTE);
        Thread.sleep(50);
        // 50 ms later a new request would work out a later time, yet the armed trigger stays where
        // it was.
        assertTrue(SyncScheduler.maybeScheduleSync(app));
        assertEquals(due, alarms().peekNextScheduledAlarm().triggerAtTime);

        settings.setAutosyncEnabled(false);
        // With autosync off, the call returns false and removes the armed alarm.
        assertFalse(SyncScheduler.maybeScheduleSync(app));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private long assertNextSync(int lastStatus, long expected) {
        SyncState.getInstance(app).setLastFullSyncStatus(lastStatus);
        assertTrue(SyncScheduler.maybeScheduleSync(app));
        // Exactly one alarm after each call, so rescheduling replaces the alarm rather than adding
        // one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        // Up to a second of difference is allowed, since now is read before the call; the message
        // gives the status and the offset.
        assertTrue("status " + lastStatus + ": " + (at - expected), Math.abs(at - expected) < 1000);
        return at;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void assertNetwork(NetworkInfo network, boolean allowed) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        assertEquals(allowed, settings.canAutoSync());
    }

    private void onWifi(String ssid) {
        // Sets both the active network, as connected Wi-Fi, and the SSID of the Wi-Fi connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

}
