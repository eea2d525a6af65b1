/*
 * Drives the settings screen from end to end. setUp signs in and waits for the main screen's
 * background account fetch. It then opens the settings through the main screen's menu and builds
 * SettingsActivity from the intent that click started. click finds a row by preference identity
 * and taps it. choose picks an entry in the dialog a list setting opens. started drains the queue
 * of started activities up to a given class. relaunchScheduled looks for an alarm that reopens the
 * main screen. The first test covers summaries, kept choices, Pro refusals, restart prompts and
 * the info screens. The second covers backup, change and restore.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.TestHost;
import com.cylenex.onedrive.AccountManager;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.Theme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private AppSettings appSettings;
    private SettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        appSettings = AppSettings.getInstance(app);
        // Marks the first run as done so the main screen starts in its ordinary state.
        appSettings.setFirstTime(false);
        // the main screen fetches the account in the background, then opens the settings from its menu
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 500 times 10 ms (about 5 s), idling the main looper so the fetched email can
        // be posted back.
        for (int i = 0; i < 500 && AccountManager.getInstance(app).email == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Setup fails here if the email never arrived.
        assertNotNull(AccountManager.getInstance(app).email);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings screen is built from the intent the menu click started, not a fresh one.
        screen = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
    }

    /** The next activity the app started of the given class; earlier ones are skipped. */
    private Intent started(Class<?> activity) {
        Intent intent;
        do {
            // getNextStartedActivity removes each intent it returns, so skipped intents are
            // consumed.
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !activity.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(activity.getSimpleName() + " not started", intent);
        return intent;
    }

    private Preference pref(String key) {
        return screen.findPreference(key);
    }

    /** Taps the setting's row in the screen's list. */
    private void click(String key) {
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        int position = 0;
        // Matches the adapter item to the preference object by identity to find its row.
        while (rows.getItem(position) != pref(key)) {
            position++;
        }
        list.performItemClick(null, position, rows.getItemId(position));
        // Runs the work the click posted, such as opening a dialog or saving a value.
        ShadowLooper.idleMainLooper();
    }

    /** Opens a list setting and picks the entry at index. */
    private void choose(String key, int index) {
        click(key);
        // Picks the list entry by index in the latest dialog, then idles so the change listener
        // can update the value and summary.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /** Whether an alarm is set to start the main screen again (the app's restart). */
    private boolean relaunchScheduled() {
        // Checks every scheduled alarm. Only an alarm whose PendingIntent starts an activity, and
        // whose saved intent names MainActivity, counts.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (shadowOf(alarm.operation).isActivityIntent()
                    && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsShowSummariesKeepChoicesAskForRestartAndPro() throws Exception {
        assertEquals(AccountManager.getInstance(app).email + " (tap to unlink this device)", pref("PREF_DROPBOX_EMAIL").getSummary());
        assertEquals("8 MB", pref("PREF_UPLOAD_MAX_FILE_SIZE").getSummary());
        assertEquals("No limit", pref("PREF_DOWNLOAD_MAX_FILE_SIZE").getSummary());
        assertEquals("1 hour", pref("PREF_AUTOSYNC_INTERVAL").getSummary());
        assertEquals("Delete records older than 4 days", pref("PREF_SYNC_LOG_MAX_AGE").getSummary());
        assertEquals("Theme: Light", pref("PREF_UI_THEME").getSummary());
        assertEquals("Ask again after 15 seconds", pref("PREF_SETTINGS_PASSCODE_TIMEOUT").getSummary());
        // The interval stays disabled while autosync is off.
        assertFalse(pref("PREF_AUTOSYNC_INTERVAL").isEnabled());

        // autosync and size choices are kept
        click("PREF_AUTOSYNC_ENABLED");
        // Tapping the checkbox row turns autosync on.
        assertTrue(appSettings.isAutosyncEnabled());
        assertTrue(pref("PREF_AUTOSYNC_INTERVAL").isEnabled());
        choose("PREF_AUTOSYNC_INTERVAL", 1);
        // Entry 1 is 15 minutes: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, appSettings.getAutosyncInterval());
        assertEquals("15 minutes", pref("PREF_AUTOSYNC_INTERVAL").getSummary());
        choose("PREF_UPLOAD_MAX_FILE_SIZE", 2);
        // Entry 2 is 4 MB: 4 × 1024 × 1024 = 4194304 bytes.
        assertEquals(4194304L, appSettings.getMaxUploadFileSize());
        assertEquals("4 MB", pref("PREF_UPLOAD_MAX_FILE_SIZE").getSummary());
        choose("PREF_DOWNLOAD_MAX_FILE_SIZE", 2);
        // Entry 2 of the download list is 8 MB: 8 × 1024 × 1024 = 8388608 bytes.
        assertEquals(8388608L, appSettings.getMaxDownloadFileSize());
        assertEquals("8 MB", pref("PREF_DOWNLOAD_MAX_FILE_SIZE").getSummary());

        // the licence refuses: larger sizes and the Pro entry lead to the Pro screen
        choose("PREF_UPLOAD_MAX_FILE_SIZE", 4);
        // Entry 4 is refused without the licence, so the 4 MB chosen before stays.
        assertEquals(4194304L, appSettings.getMaxUploadFileSize());
        // The refusal started the Pro screen. Building it from that intent runs its setup.
        Robolectric.buildActivity(ProVersionActivity.class, started(ProVersionActivity.class)).setup();
        click("PREF_PRO_VERSION");
        started(ProVersionActivity.class);

        // theme and language ask for a restart; OK schedules the main screen and ends the process
        choose("PREF_UI_THEME", 1);
        // The theme is saved at once, before the restart is confirmed.
        assertEquals(Theme.DARK_THEME, appSettings.getUiTheme());
        assertEquals("The app restarts to apply the change.", latestMessage().toString());
        choose("PREF_LANGUAGE", 1);
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_LANGUAGE", null));
        // Entry 1 stores "de" and applies it to the screen's resources right away.
        assertEquals("de", screen.getResources().getConfiguration().locale.getLanguage());
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app restarts to apply the change.", latestMessage().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK on the restart prompt leaves an alarm that starts the main screen again.
        assertTrue(relaunchScheduled());

        // translation, change log and rate
        click("PREF_TRANSLATE");
        TranslationActivity translation = Robolectric.buildActivity(TranslationActivity.class, started(TranslationActivity.class)).setup().get();
        assertTrue(((TextView) translation.findViewById(R.id.textbox)).getText().toString().contains("English: the OneSync developer"));
        click("PREF_CHANGE_LOG");
        ChangeLogActivity changeLog = Robolectric.buildActivity(ChangeLogActivity.class, started(ChangeLogActivity.class)).setup().get();
        assertTrue(((TextView) changeLog.findViewById(R.id.textbox)).getText().toString().contains("Version 1.0"));
        click("PREF_RATE_APP");
        // The rate link is an implicit intent, so it is read straight from the queue rather than
        // through started.
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.cylenex.onesync", rate.getDataString());

        // both screens answer Cancel, Rate and Pro; the Pro screen opens unpaid
        for (Class<? extends TranslationActivity> shown : Arrays.asList(TranslationActivity.class, ChangeLogActivity.class)) {
            // ChangeLogActivity is used through the TranslationActivity type, so both screens
            // share the button row that tap uses.
            assertTrue(tap(shown, 0).isFinishing());
            TranslationActivity rated = tap(shown, 1);
            // Rate opens the store link, then the screen finishes.
            assertEquals("market://details?id=com.cylenex.onesync", shadowOf(app).getNextStartedActivity().getDataString());
            assertTrue(rated.isFinishing());
            tap(shown, 2);
            // Pro starts the Pro screen without any purchase.
            started(ProVersionActivity.class);
        }
    }

    /** Opens the screen and taps a button of its row: 0 Cancel, 1 Rate, 2 Pro. */
    private TranslationActivity tap(Class<? extends TranslationActivity> shown, int button) {
        // Each tap uses a freshly built activity, so one tap's finishing does not affect the next.
        TranslationActivity activity = Robolectric.buildActivity(shown).setup().get();
        ((ViewGroup) activity.findViewById(R.id.proButton).getParent()).getChildAt(button).performClick();
        return activity;
    }

    @Test
    public void backupThenRestoreBringsTheSettingsBack() throws Exception {
        // The backup file's expected location, under the external storage directory.
        File backup = new File(Environment.getExternalStorageDirectory(), "OneSync/backup/OneSyncSettings.bkp");
        click("PREF_RESTORE_SETTINGS");
        // Before any backup exists, restore only reports that nothing was found.
        assertEquals("No settings backup found", latestMessage().toString());

        click("PREF_AUTOSYNC_ENABLED");
        click("PREF_BACKUP_SETTINGS");
        // The backup is taken with autosync on.
        assertTrue(backup.isFile());
        assertEquals("Settings saved to " + backup.getPath(), latestMessage().toString());

        click("PREF_AUTOSYNC_ENABLED");
        // Autosync is switched off and the download limit changed after the backup, so restore has
        // something to bring back.
        choose("PREF_DOWNLOAD_MAX_FILE_SIZE", 2);
        assertFalse(appSettings.isAutosyncEnabled());

        click("PREF_RESTORE_SETTINGS");
        assertEquals("Settings restored. The app restarts now.", latestMessage().toString());
        assertTrue(appSettings.isAutosyncEnabled());
        // Restore returns the download limit to its value at backup time. That was the default,
        // because the 8 MB choice came after the backup.
        assertEquals(9999999999L, appSettings.getMaxDownloadFileSize());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the restore schedules the relaunch, as with theme and language.
        assertTrue(relaunchScheduled());
    }
}
