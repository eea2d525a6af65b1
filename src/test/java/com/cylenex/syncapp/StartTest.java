/*
 * Checks the launcher's routing in three stages sharing one app state: first run goes to the
 * welcome screen, clearing the first-run flag sends it to login, and after TestHost.signIn it
 * stays on the main screen showing the sync state. The last stage changes the shared SyncState and
 * checks that its broadcast updates the status text.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.TestHost;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launcher sends each kind of user to the right screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * Each redirecting launch must finish itself; the class name of the activity it started is
     * returned, and a launch that started nothing throws NullPointerException here.
     */
    private static String nextScreen(Activity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherRoutesFirstRunThenLoginThenShowsSyncState() {
        // first run: the welcome screen
        assertEquals(WelcomeActivity.class.getName(),
                nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // set up but signed out: the login screen
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setFirstTime(false);
        assertEquals(OneDriveLoginActivity.class.getName(),
                nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // signed in: the sync state and "Sync now"
        TestHost.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // isRunning and isActivityVisible are static, so they report on the activity just built.
        assertTrue(!main.isFinishing() && MainActivity.isRunning() && MainActivity.isActivityVisible());
        TextView status = (TextView) main.findViewById(R.id.mainStatus);
        Button syncNow = (Button) main.findViewById(R.id.mainSyncNow);
        assertEquals("Not synced yet", status.getText().toString());
        assertEquals("Sync now", syncNow.getText().toString());
        assertTrue(syncNow.isEnabled());
        // No sync is in progress, so the cancel control is removed from layout, not just hidden.
        assertEquals(View.GONE, main.findViewById(R.id.mainCancelSync).getVisibility());

        // the state's broadcast refreshes the screen
        SyncState state = SyncState.getInstance(main);
        // The timestamp and status are set directly on the shared state; nothing reaches the
        // screen until notifyStateChanged is called and the looper runs.
        state.lastFullSync = System.currentTimeMillis();
        state.setLastFullSyncStatus(0);
        state.notifyStateChanged();
        ShadowLooper.idleMainLooper();
        // The text is passed as the failure message, so a failed prefix check shows what was
        // displayed.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Last sync: "));
    }
}
