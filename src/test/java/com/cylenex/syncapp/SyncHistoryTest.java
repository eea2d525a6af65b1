/*
 * Runs one manual sync over a pair with a file on each side and an excluded temporary file, then
 * checks what the sync history screen lists and how its menu filters, purges and opens Settings.
 * setUp signs in and creates the local Sync folder; the test writes files, stores the pair and the
 * exclude pattern, syncs, and opens the history from the main screen's menu. Rows are read as
 * "label|message" strings, so each assertion compares both columns at once.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncHistoryTest {
    private File cloud;
    private File local;
    private Application app;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        local = new File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
    }

    /** Type label and message of each row the history list shows, "label|message". */
    private static List<String> rows(SyncLogActivity history) {
        ListView list = history.findViewById(R.id.syncLogListView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter without a recycled view, so its text
            // comes straight from the adapter's data without a layout pass.
            View row = adapter.getView(i, null, list);
            TextView message = row.findViewById(R.id.synclogMessage);
            // A hidden message counts as empty, giving for example "Upload|" for a row without
            // one.
            rows.add(((TextView) row.findViewById(R.id.synclogType)).getText() + "|"
                    + (message.getVisibility() == View.VISIBLE ? message.getText() : ""));
        }
        return rows;
    }

    @Test
    public void historyListsTheSyncWithLabelsHidesExclusionsPurgesAndOpensSettings() throws Exception {
        // a.txt exists only locally and b.txt only in the cloud, so one sync produces an upload
        // and a download; skip.tmp matches the exclude pattern and yields a skipped-upload row.
        Files.write(new File(local, "a.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(local, "skip.tmp").toPath(), "skip".getBytes(StandardCharsets.UTF_8));
        new File(cloud, "Sync").mkdirs();
        Files.write(new File(cloud, "Sync/b.txt").toPath(), "cloud".getBytes(StandardCharsets.UTF_8));
        AppSettings settings = AppSettings.getInstance(app);
        settings.setFirstTime(false);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));
        settings.setExcludePatterns(Collections.singletonList("**/*.tmp"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ManualSyncTest.syncNow(main);

        // the main screen's menu opens the history
        shadowOf(main).clickMenuItem(R.id.menu_sync_history);
        Intent open;
        // Other intents queued on the application are skipped until the history screen's; if it
        // never appears, a null intent throws here.
        do {
            open = shadowOf(app).getNextStartedActivity();
        } while (!SyncLogActivity.class.getName().equals(open.getComponent().getClassName()));
        SyncLogActivity history = Robolectric.buildActivity(SyncLogActivity.class, open).setup().get();
        List<String> rows = rows(history);
        assertTrue(rows.toString(), rows.contains("Manual sync|"));
        assertTrue(rows.toString(), rows.contains("Upload|"));
        assertTrue(rows.toString(), rows.contains("Download|"));
        assertTrue(rows.toString(), rows.contains("Upload skipped|Matches an exclude pattern"));
        assertTrue(rows.toString(), rows.contains("Sync finished|"));
        // Entries are listed newest first, so the finish record is at the top.
        assertEquals("Sync finished|", rows.get(0)); // newest first

        // hide exclusions: the skipped file goes, and the menu offers "Show all" instead
        shadowOf(history).clickMenuItem(R.id.sync_log_hide_file_exclusions);
        assertFalse(rows(history).toString(), rows(history).contains("Upload skipped|Matches an exclude pattern"));
        // Exactly one row goes: only the excluded file's entry is hidden.
        assertEquals(rows.size() - 1, rows(history).size());
        // A fresh RoboMenu is passed through both menu callbacks so the items' visibility reflects
        // the filter now in force.
        Menu menu = new RoboMenu(history);
        history.onCreateOptionsMenu(menu);
        history.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.sync_log_show_all_logs).isVisible());
        assertFalse(menu.findItem(R.id.sync_log_hide_file_exclusions).isVisible());
        shadowOf(history).clickMenuItem(R.id.sync_log_show_all_logs);
        // Show all brings back the count taken before hiding.
        assertEquals(rows.size(), rows(history).size());
        assertTrue(rows(history).contains("Upload skipped|Matches an exclude pattern"));

        // purge empties the list
        shadowOf(history).clickMenuItem(R.id.purgeSyncLog);
        // Purging removes every entry, including the sync's start and finish rows.
        assertEquals(0, rows(history).size());

        // settings from the menu
        shadowOf(history).clickMenuItem(R.id.settings);
        Intent toSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // The settings screen stays open rather than redirecting, since the user is signed in.
        assertFalse(settingsScreen.isFinishing());
    }
}
