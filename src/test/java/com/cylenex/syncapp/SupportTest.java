/*
 * Exercises the support screen reached from the main screen's menu: its version entry, the
 * developer mail entry, the log-file switch and sending the log. setUp signs in, stores one
 * enabled pair between a local Sync folder and the cloud's /Sync, builds MainActivity and opens
 * the support screen from the intent that was started. The log checks run real syncs through
 * ManualSyncTest.syncNow, so the switch's effect is seen in the file written to the storage root,
 * both while it is on and after it is turned off.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cylenex.TestHost;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private Application app;
    private File cloud;
    private File local;
    private MainActivity main;
    private SettingsSupportActivity support;

    @Before
    public void setUp() throws Exception {
        // TestHost.setUp returns the cloud root folder, used later to see which files were
        // uploaded.
        cloud = TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        local = new File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setFirstTime(false);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_support);
        // The menu click starts the activity through the application, so started() searches the
        // application's queue for it.
        support = Robolectric.buildActivity(SettingsSupportActivity.class, started(SettingsSupportActivity.class)).setup().get();
    }

    /**
     * Skips queued intents until one targets the wanted class, passing over intents without a
     * component; if none matches, the loop reaches a null intent and throws NullPointerException.
     */
    private Intent started(Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent.getComponent() == null || !activity.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Taps the entry's row in the support screen's list. */
    private void click(String key) {
        ListView list = support.getListView();
        ListAdapter rows = list.getAdapter();
        int position = 0;
        // Rows are matched by identity against the preference object; a key that is not shown
        // walks past the adapter's end and fails.
        while (rows.getItem(position) != support.findPreference(key)) {
            position++;
        }
        // The click goes through the ListView's own item listener with the row's position and id;
        // no row view is needed.
        list.performItemClick(null, position, rows.getItemId(position));
        ShadowLooper.idleMainLooper();
    }


    @Test
    public void supportShowsVersionMailsTheDeveloperAndSendsTheLogTheSwitchWrites() throws Exception {
        assertEquals("OneSync", support.findPreference("PREF_VERSION").getTitle().toString());
        assertEquals("Version 1.0/1", support.findPreference("PREF_VERSION").getSummary().toString());

        click("PREF_EMAIL_DEV");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@syncapp.example", mail.getDataString());
        assertEquals("OneSync v1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body carries the same version text as the version entry, on a line of its own.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n1.0/1\n"));

        // the logging switch: a sync's log goes to onesync.log in the storage root
        File logFile = new File(Environment.getExternalStorageDirectory(), "onesync.log");
        // The file must not exist yet, so anything read later was written by this test's sync.
        assertFalse(logFile.exists());
        // This tap turns logging on; the same tap further down turns it off again.
        click("PREF_LOGFILE_ENABLED");
        assertTrue(AppSettings.getInstance(app).isLogfileEnabled());
        ManualSyncTest.syncNow(main);
        String log = TestHost.read(logFile);
        assertTrue(log.contains("--- System info ---"));
        assertTrue(log.contains("OneSync 1.0/1"));

        click("PREF_SEND_LOGFILE");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertArrayEquals(new String[]{"support@syncapp.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("OneSync v1 log file", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is a file URI pointing at the same log file written above.
        assertEquals(Uri.fromFile(logFile), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // switched off, the next sync (which uploads a new file) adds nothing
        click("PREF_LOGFILE_ENABLED");
        // The size is taken after switching off; the new local file makes the next sync do work,
        // and the upload assertion proves it ran, so an unchanged size means nothing was logged.
        long size = logFile.length();
        Files.write(new File(local, "later.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        ManualSyncTest.syncNow(main);
        assertTrue(new File(cloud, "Sync/later.txt").isFile());
        assertEquals(size, logFile.length());
    }
}
