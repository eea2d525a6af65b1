/*
 * Exercises the plug-in end to end under Robolectric. edit() opens EditActivity with an
 * EDIT_SETTING intent, selects a spinner position, saves with menu item 1 and returns the result
 * intent. fire() sends that result's BUNDLE extra back in a FIRE_SETTING broadcast and lets
 * TestHost.settle() run the queued work. The first test runs all three actions in turn and checks
 * each through AppSettings, the shadow alarm manager or the shadow application's started services.
 * The second test builds the editor from a saved bundle and checks the preselected action, the
 * breadcrumb title and the discard path.
 */
package com.cylenex.syncapp.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Spinner;

import com.cylenex.TestHost;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncMode;
import com.cylenex.syncapp.MainActivity;
import com.cylenex.syncapp.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {
    /**
     * Extra keys of the edit and fire protocol: BUNDLE carries the plug-in's saved settings in
     * both directions, and BLURB carries the short text that describes them.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Key inside the saved bundle for the chosen spinner position; going by edit()'s calls, 0 is
     * sync now, 1 is enable autosync and 2 is disable autosync.
     */
    private static final String ACTION = "com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.signIn();
        // Set before each test; fire() also broadcasts through it.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachChosenActionFiresThroughTheReceiver() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        settings.setFirstTime(false);
        // A connected Wi-Fi network is made the active one before MainActivity is built.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the work that building MainActivity posted run before any action fires.
        TestHost.settle();
        // Each action's effect on scheduling is read from this shadow.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        fire(edit(1, "Enable autosync"));
        assertTrue(settings.isAutosyncEnabled());
        // Enabling autosync must leave an alarm whose PendingIntent wraps the NORMAL_SYNC intent;
        // with no alarm the peek gives null and the test fails on .operation.
        assertEquals("com.cylenex.dropsync.NORMAL_SYNC",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        fire(edit(0, "Sync now"));
        Intent sync;
        // Started services are popped in order, and any started before the sync one are skipped;
        // if none is SyncService, the queue runs dry, sync becomes null and the test fails with a
        // NullPointerException instead of looping.
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (!SyncService.class.getName().equals(sync.getComponent().getClassName()));
        assertEquals(SyncMode.MANUAL_SYNC, sync.getSerializableExtra("mode"));

        fire(edit(2, "Disable autosync"));
        assertFalse(settings.isAutosyncEnabled());
        // Disabling autosync cancels the alarm, so none is left to peek.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void editorShowsTheSavedActionAndDiscardReturnsNothing() {
        Bundle saved = new Bundle();
        saved.putInt(ACTION, 2);
        // The title is expected to be this breadcrumb followed by " > ".
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(BUNDLE, saved)
                .putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker");
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        assertEquals(2, ((Spinner) editor.findViewById(R.id.locale_action)).getSelectedItemPosition());
        assertTrue(editor.getTitle().toString().startsWith("Tasker > "));

        // Menu item 2 discards, while edit() saves with item 1; the editor must finish with
        // RESULT_CANCELED and no result intent.
        shadowOf(editor).clickMenuItem(2);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }

    /** Picks the action in the plug-in's editor and saves; returns what the editor hands to Locale. */
    private Intent edit(int action, String blurb) {
        // No BUNDLE extra is given here, so the saved action comes from the setSelection call
        // below.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        ((Spinner) editor.findViewById(R.id.locale_action)).setSelection(action);
        shadowOf(editor).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The blurb must name the chosen action; for example, position 1 gives "Enable autosync".
        assertEquals(blurb, result.getStringExtra(BLURB));
        return result;
    }

    /** Locale broadcasts the saved bundle back to the plug-in. */
    private void fire(Intent edited) throws Exception {
        // Only the saved BUNDLE is passed on, as the host does when it fires a setting; settle()
        // then runs the receiver and what it queues before the caller asserts.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(BUNDLE, edited.getBundleExtra(BUNDLE)));
        TestHost.settle();
    }

}
