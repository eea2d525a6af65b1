/*
 * Runs SyncService as a manual sync starts it, then checks the files on both sides, the pair's
 * records, the sync history and the end-of-sync notification. Each test puts its pairs in
 * AppSettings and calls runManualSync. That sends the app's own start intent and runs
 * onHandleIntent on the test thread, so all work is done when it returns. The static helpers
 * (write, list, history and runManualSync) are also called from ExcludePatternsTest. records reads
 * the pair's database straight through SQLite, and conflictFree strips the timestamp from conflict
 * copy names so comparisons stay stable.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import cloud.sync.common.InvalidRequestException;

import com.cylenex.TestHost;
import com.cylenex.onedrive.OneDriveConnection;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.SyncLog;
import com.cylenex.sync.SyncLogItem;
import com.cylenex.sync.SyncMode;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {
    private File cloud;
    private File local;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        TestHost.signIn();
        local = new File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
    }

    @Test
    public void syncNowMovesNewFilesBothWays() throws Exception {
        Files.write(new File(local, "a.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        new File(cloud, "Sync").mkdirs();
        Files.write(new File(cloud, "Sync/b.txt").toPath(), "cloud".getBytes(StandardCharsets.UTF_8));
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setFirstTime(false);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the main screen run the work it posted on start before Sync now is tapped.
        ShadowLooper.idleMainLooper();
        syncNow(main);

        // A local-only file is uploaded with its content, and a cloud-only file is downloaded.
        assertEquals("local", TestHost.read(new File(cloud, "Sync/a.txt")));
        assertTrue(new File(local, "b.txt").exists());
    }

    /**
     * One run over a pair per method, each pair starting with a local-only file "up", a
     * cloud-only file "down" and a file "same" alike on both sides.
     */
    @Test
    public void eachSyncMethodMovesAndDeletesItsOwnWay() throws Exception {
        // method, local files after, cloud files after, history entry types for the pair
        Object[][] table = {
                {0, "down same up", "down same up", "110 160"},
                {10, "same up", "down same up", "110"},
                {11, "", "down same up", "110 210"},        // uploaded, then deleted locally
                {12, "same up", "same up", "110 200"},      // cloud-only file deleted
                {20, "down same up", "down same", "160"},
                {21, "down same up", "", "160 200"},        // downloaded, then deleted in the cloud
                {22, "down same", "down same", "160 210"},  // local-only file deleted
        };
        List<SyncPair> pairs = new ArrayList<>();
        for (Object[] row : table) {
            String name = "M" + row[0];
            File dir = new File(local, name);
            File cloudDir = new File(cloud, name);
            write(new File(dir, "up"), "u");
            write(new File(dir, "same"), "s");
            write(new File(cloudDir, "down"), "d");
            write(new File(cloudDir, "same"), "s");
            // All seven pairs go into one list, so a single run covers every method, each in its
            // own "M" folder.
            pairs.add(new SyncPair(dir.getPath(), "/" + name, true, (Integer) row[0]));
        }
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setSyncedFolders(pairs);

        runManualSync();

        List<SyncLogItem> history = history();
        for (Object[] row : table) {
            String name = "M" + row[0];
            assertEquals("local " + name, row[1], list(new File(local, name)));
            assertEquals("cloud " + name, row[2], list(new File(cloud, name)));
            TreeSet<String> types = new TreeSet<>();
            for (SyncLogItem item : history) {
                // The trailing slash keeps out an entry for the pair folder itself, and entries
                // for a folder whose name merely begins the same way.
                if ((item.localPath != null && item.localPath.startsWith(new File(local, name).getPath() + "/"))
                        || (item.remotePath != null && item.remotePath.startsWith("/" + name + "/"))) {
                    types.add(Integer.toString(item.type));
                }
            }
            assertEquals("history " + name, row[3], String.join(" ", types));
        }
        // manual start and successful finish frame the run
        assertEquals(50, history.get(history.size() - 1).type);
        assertEquals(80, history.get(0).type);

        // the end-of-sync notification tells of the changes
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 200 must carry the "some changes were synced" text.
        Notification done = shadowOf(nm).getNotification(200);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.cylenex.onesync.R.string.notification_some_changes_were_synced),
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // without the Pro licence only the first pair is kept after the run
        assertEquals(1, settings.getSyncedFolders().size());
    }

    /**
     * Two-way: a first run links the files alike on both sides and copies new ones, subfolders
     * too; after it, changes go across, a delete on either side deletes on the other, and a file
     * changed on both sides leaves a conflict copy.
     */
    @Test
    public void twoWayCarriesChangesDeletesAndConflictsAfterAFirstSync() throws Exception {
        File cloudDir = new File(cloud, "Sync");
        // Five files that are alike on both sides, plus a new folder on each side holding one
        // file.
        for (String name : new String[]{"a", "b", "c", "down", "up"}) {
            write(new File(local, name), name);
            write(new File(cloudDir, name), name);
        }
        write(new File(local, "new/x"), "x");
        write(new File(cloudDir, "cnew/y"), "y");
        AppSettings.getInstance(RuntimeEnvironment.getApplication())
                .setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));
        runManualSync();
        assertEquals("x", TestHost.read(new File(cloudDir, "new/x")));
        assertEquals("y", TestHost.read(new File(local, "cnew/y")));
        // records covers only direct children of the pair folder, so "new" and "cnew" appear but x
        // and y do not.
        assertEquals("a b c cnew down new up", records());

        // One change of each kind: an edit on each side, a delete on each side, an edit to c on
        // both sides, and a whole folder deleted locally.
        write(new File(local, "up"), "up2");
        write(new File(cloudDir, "down"), "down2");
        assertTrue(new File(local, "a").delete());
        assertTrue(new File(cloudDir, "b").delete());
        write(new File(local, "c"), "c-local");
        write(new File(cloudDir, "c"), "c-cloud");
        assertTrue(new File(local, "new/x").delete() && new File(local, "new").delete());
        int before = history().size();
        runManualSync();

        // Both sides must match: a, b and new are gone, c holds the cloud content, and the
        // conflict copy holds the local content.
        String expected = "c (conflict)=c-local c=c-cloud cnew/ down=down2 up=up2";
        assertEquals(expected, listWithContent(local));
        assertEquals(expected, listWithContent(cloudDir));
        assertEquals("c c (conflict) cnew down up", records());

        List<SyncLogItem> history = history();
        List<String> entries = new ArrayList<>();
        // History is newest first, so the first size-minus-before entries are the ones this run
        // added.
        for (SyncLogItem item : history.subList(0, history.size() - before)) {
            // For type 200 the remote path names the file; other types use the local path. Entries
            // without a path show as their bare type, as 50 and 80 do here.
            String path = item.type == 200 ? item.remotePath : item.localPath;
            entries.add(item.type + (path == null ? "" : " " + conflictFree(new File(path).getName())));
        }
        Collections.sort(entries);
        // 20: the warning that c was kept as a conflict copy; the folder goes as a whole
        assertEquals(Arrays.asList("110 c (conflict)", "110 up", "160 c", "160 down", "20 c", "200 a", "200 new",
                "210 b", "50", "80"), entries);
    }

    /**
     * Exclude patterns and size limits from the settings: a cloud file matching a pattern and
     * files over the upload or download limit stay where they are, each with its history entry.
     */
    @Test
    public void excludedAndTooLargeFilesAreSkippedAndLogged() throws Exception {
        File cloudDir = new File(cloud, "Sync");
        write(new File(local, "small"), "s");
        // This text is 19 bytes, over both 10-byte limits, while "s" is 1 byte.
        write(new File(local, "big"), "more than ten bytes");
        write(new File(cloudDir, "smallc"), "s");
        write(new File(cloudDir, "bigc"), "more than ten bytes");
        write(new File(cloudDir, "notes.tmp"), "t");
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setExcludePatterns(Collections.singletonList("**/*.tmp"));
        settings.setMaxUploadFileSize(10);
        settings.setMaxDownloadFileSize(10);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));

        runManualSync();

        // big stays local only, while bigc and notes.tmp stay in the cloud only; small and smallc
        // cross over.
        assertEquals("big small smallc", list(local));
        assertEquals("bigc notes.tmp small smallc", list(cloudDir));
        List<String> entries = new ArrayList<>();
        for (SyncLogItem item : history()) {
            entries.add(item.type + " " + (item.localPath != null ? item.localPath : item.remotePath));
        }
        // containsAll lets the run's other entries, such as its start and end, sit alongside these
        // three.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(
                "140 " + new File(local, "big").getPath(), "180 /Sync/bigc", "190 /Sync/notes.tmp")));
    }

    /**
     * "Cancel" tapped as the run starts, before its first pair: nothing is synced and the run
     * ends as cancelled, not as completed.
     */
    @Test
    public void cancelBeforeTheFirstPairEndsTheRunAsCancelled() throws Exception {
        write(new File(local, "a"), "a");
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the run saves its state with status -1 just before the first pair
        android.content.SharedPreferences.OnSharedPreferenceChangeListener tap = (prefs, key) -> {
            // The listener fires on every write to these preferences and taps cancel only when the
            // status becomes -1.
            if ("lastFullSyncStatus".equals(key) && prefs.getInt(key, 0) == -1) main.doCancelSync(null);
        };
        // Android holds these listeners weakly; the local tap keeps the listener reachable while
        // the run executes.
        app.getSharedPreferences("sync_state", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(tap);

        runManualSync();

        assertFalse(new File(cloud, "Sync/a").exists());
        // The saved status must be 2, and the newest entry 90, where a completed run ends with 80.
        assertEquals(2, com.cylenex.sync.SyncState.getInstance(app).getLastFullSyncStatus());
        assertEquals(90, history().get(0).type);
    }

    /**
     * A journal that a write cut off midway left beside the pair's database is rolled back when
     * the next sync opens it, so the records stay as last committed.
     */
    @Test
    public void aJournalLeftByACutOffWriteIsRolledBack() throws Exception {
        write(new File(local, "a"), "a");
        new File(cloud, "Sync").mkdirs();
        AppSettings.getInstance(RuntimeEnvironment.getApplication())
                .setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));
        runManualSync();
        assertEquals("a", records());

        // a crash while a write is committed: the changed record is in the file, and the journal
        // holding the record as it was is still beside it
        File db = new File(StorageUtils.getExternalFilesDir(RuntimeEnvironment.getApplication())
                + "/syncitemdb" + local.getPath(), ".ttxsync");
        File journal = new File(db.getPath() + "-journal");
        File journalCopy = new File(journal.getPath() + ".crash");
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor cur = sql.rawQuery("PRAGMA journal_mode=DELETE", null)) {
            cur.moveToFirst();
        }
        sql.execSQL("PRAGMA synchronous=OFF");
        sql.beginTransaction();
        // Every record gets both sizes raised by one; the journal keeps the pages as they were
        // before.
        sql.execSQL("update SyncItems set localSize = localSize + 1, remoteSize = remoteSize + 1");
        // The journal is copied while the transaction is still open. Commit deletes the journal in
        // this mode, so moving the copy back leaves a hot journal beside the committed file.
        Files.copy(journal.toPath(), journalCopy.toPath());
        sql.setTransactionSuccessful();
        sql.endTransaction();
        sql.close();
        Files.move(journalCopy.toPath(), journal.toPath());
        int before = history().size();

        runManualSync();

        // the record is as committed, so a is unchanged: the run logs only its start and end
        assertEquals(before + 2, history().size());
    }

    /**
     * The connection under the sync: a folder is made in a parent that exists in the cloud but
     * is not cached yet, and a delete the cloud answers with an error is not taken for done.
     */
    @Test
    public void connectionFindsUncachedParentsAndReportsFailedDeletes() throws Exception {
        write(new File(cloud, "Sync/gone"), "g");
        OneDriveConnection conn = OneDriveConnection.getInstance(RuntimeEnvironment.getApplication());
        // With the cache cleared, createFolder must look up "/Sync" in the cloud itself.
        conn.resetCache();
        conn.createFolder("/Sync/new");
        assertTrue(new File(cloud, "Sync/new").isDirectory());

        // The file is deleted directly in the cloud folder, so the later delete names an entry the
        // cloud no longer holds.
        assertTrue(new File(cloud, "Sync/gone").delete());
        try {
            conn.deleteEntry("/Sync/gone");
            fail("a delete the cloud refuses passed as done");
        } catch (InvalidRequestException expected) {
        }
    }

    /** Starts SyncService with the intent the app's own SyncService.startSync sends. */
    static void runManualSync() {
        // Under Robolectric, startSync only records the service start; runStartedSyncService then
        // runs it.
        SyncService.startSync(RuntimeEnvironment.getApplication(), SyncMode.MANUAL_SYNC);
        runStartedSyncService();
    }

    /** "Sync now" on the main screen, through the mobile-network warning, run to its end. */
    static void syncNow(MainActivity main) {
        main.doSyncNow(null);
        // Robolectric's network is mobile: confirm the warning
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirm click lets the dialog's handler record the SyncService start
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        runStartedSyncService();
    }

    /** Runs the SyncService that the app started last, with the intent the app sent. */
    static void runStartedSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Takes the oldest recorded SyncService start not yet consumed; recorded starts of other
        // services are discarded.
        while (intent != null && !SyncService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertTrue("SyncService started", intent != null);
        // onHandleIntent is called directly, so the whole sync runs on the test thread before this
        // returns.
        Robolectric.buildIntentService(SyncService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The sync history, newest first. */
    static List<SyncLogItem> history() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<SyncLogItem> items = new ArrayList<>();
        try (Cursor cur = SyncLog.getInstance(app).getRecords()) {
            while (cur.moveToNext()) {
                // SyncLog.fromCursor builds an item from each row, and try-with-resources closes
                // the cursor.
                items.add(SyncLog.fromCursor(app, cur));
            }
        }
        return items;
    }

    /** Names of the SyncItemDb records kept for files in the pair's local folder. */
    private String records() {
        File db = new File(StorageUtils.getExternalFilesDir(RuntimeEnvironment.getApplication())
                + "/syncitemdb" + local.getPath(), ".ttxsync");
        TreeSet<String> names = new TreeSet<>();
        // Opened read-only and closed in finally, even when the query fails.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cur = sql.rawQuery("select localFilename from SyncItems where localParentFolder = ?",
                new String[]{local.getPath()})) {
            while (cur.moveToNext()) {
                // Names are stripped of the conflict timestamp and kept in a TreeSet, so the
                // result is sorted. "c" and "c (conflict)" still stay apart.
                names.add(conflictFree(cur.getString(0)));
            }
        } finally {
            sql.close();
        }
        return String.join(" ", names);
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders, so paths such as "new/x" work. Files.write replaces any
        // content already there.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sorted names of the visible files in dir; "" when it holds none or is missing. */
    static String list(File dir) {
        TreeSet<String> names = new TreeSet<>();
        String[] all = dir.list();
        for (String name : all == null ? new String[0] : all) {
            // Names starting with a dot are left out.
            if (!name.startsWith(".")) names.add(name);
        }
        return String.join(" ", names);
    }

    /** Sorted "name=content" of the visible files in dir, and "name/" for its folders. */
    private static String listWithContent(File dir) throws Exception {
        List<String> entries = new ArrayList<>();
        // dir must exist, since this listing is not checked for null.
        for (String name : dir.list()) {
            File file = new File(dir, name);
            if (name.startsWith(".")) continue;
            // Mapped before sorting. "c (conflict)=c-local" sorts ahead of "c=c-cloud" because a
            // space (0x20) comes before "=" (0x3D).
            entries.add(conflictFree(name) + (file.isDirectory() ? "/" : "=" + TestHost.read(file)));
        }
        Collections.sort(entries);
        return String.join(" ", entries);
    }

    /** "c (conflict 2024-01-02-03-04-05)" reads "c (conflict)". */
    private static String conflictFree(String name) {
        // Matches a space, "(conflict ", four digits, five groups of a dash and two digits, and
        // ")" anywhere in the name. It drops the digits so copies made at different moments
        // compare equal.
        return name.replaceAll(" \\(conflict \\d{4}(-\\d\\d){5}\\)", " (conflict)");
    }
}
