/*
 * Exercises the sign-in and sign-out round trip through real activities under Robolectric: the
 * login screen finishes and hands an intent to MainActivity, the account is fetched, then
 * Settings' account entry is tapped and its dialog confirmed. AsyncTask work is routed into a
 * paused executor in setUp, so nothing queued there runs until idle() drains it. Tests must call
 * idle() after building MainActivity and before reading account state. Settings are prepared so
 * the launcher skips first-run setup and has one enabled pair, which unlinking is expected to
 * disable.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.TestHost;
import com.cylenex.onedrive.AccountManager;
import com.cylenex.onedrive.OneDriveConnection;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

/** Signing in fetches the account; Settings' unlink signs out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Holds every AsyncTask submitted during a test until runAll is called, so the order of
     * background and main-thread work is set by the test rather than by timing.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Done before any activity is built, so background work started by the activities later in
        // the test is queued here.
        ShadowPausedAsyncTask.overrideExecutor(background);
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // With the first-run flag cleared the launcher does not route to the welcome screen, as
        // StartTest shows.
        settings.setFirstTime(false);
        // The single enabled pair lets the test check that unlinking switches it off.
        settings.setSyncedFolders(Collections.singletonList(new SyncPair("/sdcard/Sync", "/Sync", true, 0)));
    }

    /**
     * Runs queued background tasks first, then the main looper, so results posted back to the main
     * thread are delivered before assertions; this is one round only, so a task queued by a
     * main-thread callback stays pending.
     */
    private void idle() {
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    /** Signs in on the login screen; returns the intent it hands on with. */
    private static Intent login() {
        OneDriveLoginActivity login = Robolectric.buildActivity(OneDriveLoginActivity.class).setup().get();
        login.doLogin(null);
        assertTrue(login.isFinishing());
        // getNextStartedActivity takes the intent off the shadow's queue, so calling it again
        // would give the next one or null.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens Settings from the main screen's menu and answers the unlink dialog with yes. */
    private static void unlink(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The entry is looked up by key and then matched by identity against the adapter's rows,
        // because the click has to go through a ListView position.
        Preference account = settingsScreen.getPreferenceScreen().findPreference("PREF_DROPBOX_EMAIL");
        ListView list = settingsScreen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == account) {
                shadowOf(list).performItemClick(i);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settingsScreen.isFinishing());
        assertEquals(OneDriveLoginActivity.class.getName(),
                shadowOf(settingsScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInFetchesAccountAndUnlinkSignsOut() {
        Intent toMain = login();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The email is only set once the queued background work and its main-thread result have
        // run.
        idle();
        AccountManager accounts = AccountManager.getInstance(main);
        assertEquals("user@example.com", accounts.email);
        assertTrue(accounts.isLinked());
        // The account line is the email followed by a comma and more text, so only the prefix is
        // checked.
        assertTrue(((TextView) main.findViewById(R.id.mainAccount)).getText().toString().startsWith("user@example.com, "));

        unlink(main);
        assertNull(accounts.email);
        assertFalse(accounts.isLinked());
        // Unlinking also drops the connection and, on the next line, disables the stored pair.
        assertFalse(OneDriveConnection.getInstance(main).isConnected());
        assertFalse(settings.getSyncedFolders().get(0).isEnabled());
        // the session is gone for good: the launcher asks for a login again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OneDriveLoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInAgainRefreshesTheAccountOnTheMainScreenBehind() {
        // The intent returned by login() starts MainActivity, which is kept in a controller so it
        // can receive a new intent later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, login()).setup();
        idle();
        unlink(controller.get());
        // the login screen hands back to the main screen still on the stack (CLEAR_TOP | SINGLE_TOP)
        Intent toMain = login();
        // SINGLE_TOP means the MainActivity already on top receives the intent through onNewIntent
        // instead of a new instance being created.
        assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Pausing before newIntent and resuming after follows the lifecycle used to deliver an
        // intent to a top activity; the test checks this path fetches the account again.
        controller.pause().newIntent(toMain).resume();
        idle();
        assertTrue(AccountManager.getInstance(controller.get()).isLinked());
        assertEquals("user@example.com", AccountManager.getInstance(controller.get()).email);
    }
}
