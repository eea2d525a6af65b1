/*
 * Exercises the sync engine's building blocks one by one: how SyncMethods maps codes to list
 * positions, how SyncPair trims and maps paths, SyncRecord's local and remote change checks, and
 * ChangeDetector's renaming of conflicting local files. setUp gives each test a new, empty cloud
 * folder. Tests that read cloud entries sign in first, write files into that folder, and fetch
 * metadata through OneDriveConnection after resetting its cache, so each fetch sees the file as it
 * is at that moment.
 */
package com.cylenex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.cylenex.TestHost;
import com.cylenex.onedrive.OneDriveConnection;

import cloud.sync.common.RemoteEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** The rules the sync engine rests on: method codes, pair paths, change detection, conflict names. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private File cloud;
    private Context context;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncMethodCodesFollowTheListPositionsAndSayWhichWayFilesGo() {
        // With true, the list offers every method, and position i maps to codes[i] and back.
        int[] codes = {0, 10, 11, 12, 20, 21, 22};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], SyncMethods.indexToCode(i, true));
            assertEquals(i, SyncMethods.codeToIndex(codes[i], true));
        }
        // the list for a folder that can't be written holds only the upload methods
        assertEquals(10, SyncMethods.indexToCode(0, false));
        assertEquals(12, SyncMethods.indexToCode(1, false));
        assertEquals(1, SyncMethods.codeToIndex(12, false));
        // Code 20 has no place in the upload-only list, so the answer is -1.
        assertEquals(-1, SyncMethods.codeToIndex(20, false));
        // Out-of-range positions fall back to the list's first code: 7 gives 0 in the full list,
        // and -1 gives 10 in the upload-only list.
        assertEquals(0, SyncMethods.indexToCode(7, true));
        assertEquals(10, SyncMethods.indexToCode(-1, false));

        // Code 0 counts as both a local and a cloud method; 10, 11 and 12 are only local, and 20,
        // 21 and 22 only cloud.
        assertEquals(Arrays.asList(0, 10, 11, 12), filter(codes, true));
        assertEquals(Arrays.asList(0, 20, 21, 22), filter(codes, false));
        assertEquals("Download then delete", SyncMethods.getDisplayName(context, 21));
        // An unknown code has an empty display name.
        assertEquals("", SyncMethods.getDisplayName(context, 5));
    }

    private static List<Integer> filter(int[] codes, boolean uploads) {
        // Keeps the codes isLocalMethod accepts when uploads is true, otherwise those
        // isCloudMethod accepts.
        List<Integer> result = new ArrayList<>();
        for (int code : codes) {
            if (uploads ? SyncMethods.isLocalMethod(code) : SyncMethods.isCloudMethod(code)) result.add(code);
        }
        return result;
    }

    @Test
    public void pairPathsDropTrailingSlashesAndMapBetweenSidesIgnoringCase() {
        // All trailing slashes are dropped, however many there are.
        SyncPair pair = new SyncPair("/sdcard/Photos//", "/Photos/", true, 0);
        assertEquals("/sdcard/Photos", pair.getLocalFolder());
        assertEquals("/Photos", pair.getRemoteFolder());
        // Matching ignores case, while the relative path keeps the case of the argument.
        assertEquals("a/B.jpg", pair.getRemoteRelativePath("/photos/a/B.jpg"));
        assertEquals("", pair.getRemoteRelativePath("/Photos"));
        // /PhotosOld is not inside /Photos even though it starts with it: a slash must follow the
        // folder name.
        assertNull(pair.getRemoteRelativePath("/PhotosOld/x"));
        assertEquals("x/y.txt", pair.getLocalRelativePath("/SDCARD/Photos/x/y.txt"));
        assertNull(pair.getLocalRelativePath("/sdcard/Photos2/y.txt"));
        assertEquals("/sdcard/Photos/a/B.jpg", pair.remoteToLocalPath("/Photos/a/B.jpg"));

        // "///" shrinks to the root "/", which already ends in a slash, so no second slash is
        // added.
        SyncPair whole = new SyncPair("/sdcard/All", "///", true, 0);
        assertEquals("/", whole.getRemoteFolder());
        assertEquals("/", whole.getRemoteFolderWithSlash());
        assertEquals("Docs/x", whole.getRemoteRelativePath("/Docs/x"));
        assertEquals("/sdcard/All/Docs/x", whole.remoteToLocalPath("/Docs/x"));
    }

    @Test
    public void localChangeIsSizeOrTimeButNotAWholeQuarterHourShift() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "f.txt");
        write(file, "one");
        long time = 1700000000000L;
        assertTrue(file.setLastModified(time));
        SyncRecord record = new SyncRecord();
        record.updateFromLocal(file);
        // updateFromLocal records the file's current state, so straight after it the file reads as
        // unchanged.
        assertFalse(record.isLocalChanged(file));

        // a clock or time-zone shift of whole quarter hours, give or take 2 s, is no change
        file.setLastModified(time + 3601500);
        // 3601500 ms is four quarter hours plus 1.5 s, inside the 2 s leeway; -898500 ms is one
        // quarter hour less 1.5 s.
        assertFalse(record.isLocalChanged(file));
        file.setLastModified(time - 898500);
        assertFalse(record.isLocalChanged(file));
        file.setLastModified(time + 5000);
        // 5000 ms is more than 2 s from any whole quarter hour, and 450000 ms is half a quarter
        // hour, so both count as changes.
        assertTrue(record.isLocalChanged(file));
        file.setLastModified(time + 450000);
        assertTrue(record.isLocalChanged(file));

        write(file, "three");
        file.setLastModified(time);
        // The size goes from 3 to 5 bytes, so the file counts as changed even with the recorded
        // time put back.
        assertTrue(record.isLocalChanged(file));
        assertTrue(file.delete());
        // A file that no longer exists counts as changed.
        assertTrue(record.isLocalChanged(file));

        File dir = new File(Environment.getExternalStorageDirectory(), "d");
        dir.mkdirs();
        record.updateFromLocal(dir);
        write(new File(dir, "child"), "c");
        dir.setLastModified(record.localModified);
        // Adding a child while the folder's time is put back to the recorded value leaves the
        // folder unchanged.
        assertFalse(record.isLocalChanged(dir));
    }

    @Test
    public void remoteChangeIsTimeOrSizeOfTheCloudEntry() throws Exception {
        TestHost.signIn();
        File file = new File(cloud, "r.txt");
        write(file, "four");
        long time = 1700000000000L;
        file.setLastModified(time);
        SyncRecord record = new SyncRecord();
        record.updateFromRemote(entry("/r.txt"));
        // OneDrive entries have no revision id: a recorded one alone doesn't decide
        record.remoteRevisionId = "rev1";
        assertFalse(record.isRemoteChanged(entry("/r.txt")));

        file.setLastModified(time + 2000);
        // A cloud time 2 s later counts as a change.
        assertTrue(record.isRemoteChanged(entry("/r.txt")));
        write(file, "five!");
        file.setLastModified(time);
        // The size goes from 4 to 5 bytes with the recorded time, so this counts as a change too.
        assertTrue(record.isRemoteChanged(entry("/r.txt")));
    }

    private RemoteEntry entry(String path) throws Exception {
        OneDriveConnection conn = OneDriveConnection.getInstance(context);
        // Resetting the cache makes each call read the file's state again after the test has
        // edited it.
        conn.resetCache();
        return conn.getEntryMetadata(path);
    }

    /**
     * A local file that clashes with a different cloud file of the same name is kept as
     * "name (conflict yyyy-MM-dd-HH-mm-ss).ext", the stamp before the last extension of the name.
     */
    @Test
    public void conflictCopyIsStampedBeforeTheLastExtensionOfTheName() throws Exception {
        TestHost.signIn();
        File local = new File(Environment.getExternalStorageDirectory(), "Sync");
        // notes.tar.gz has two extensions, and v1.2/readme has a dot only in its folder name, so
        // the stamp goes neither at the first dot nor at a folder's dot.
        for (String name : new String[]{"notes.tar.gz", "v1.2/readme"}) {
            write(new File(local, name), "local copy");
            write(new File(cloud, "Sync/" + name), "cloud");
        }
        AppSettings settings = AppSettings.getInstance(context);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));
        SyncPair pair = settings.getSyncedFolders().get(0);
        OneDriveConnection conn = OneDriveConnection.getInstance(context);
        Map<String, RemoteEntry> remote = new HashMap<>();
        for (String path : new String[]{"/Sync/notes.tar.gz", "/Sync/v1.2/readme"}) {
            // The map is keyed by lower-cased cloud path.
            remote.put(path.toLowerCase(), conn.getEntryMetadata(path));
        }
        SyncItemDb db = new SyncItemDb(context, local.getPath());
        // The database stays open for collectUploads and is closed right after it.
        db.open();
        SyncLog log = SyncLog.getInstance(context);
        FileSyncEngine engine = new FileSyncEngine(context, conn, db, log, pair, SyncMode.MANUAL_SYNC);
        ChangeDetector detector = new ChangeDetector(context, engine, db, log, pair);
        SyncState.getInstance(context).manualSync = true;   // as during a manual sync's scan

        List<File> uploads = new ArrayList<>();
        List<RemoteEntry> conflicts = new ArrayList<>();
        TreeMap<String, String> renamed = new TreeMap<>();
        detector.collectUploads(uploads, conflicts, new ArrayList<File>(),
                Arrays.asList(new File(local, "notes.tar.gz"), new File(local, "v1.2/readme")),
                renamed, new TreeSet<String>(), remote);
        db.close();

        // Matches " (conflict " followed by a stamp of six dash-separated digit groups, the first
        // of four digits and the rest of two.
        String stamp = " \\(conflict \\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\)";
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(0).getName(), uploads.get(0).getName().matches("notes\\.tar" + stamp + "\\.gz"));
        // readme has no extension, so the stamp ends the name.
        assertTrue(uploads.get(1).getPath(), uploads.get(1).getPath().matches(".*/v1\\.2/readme" + stamp));
        assertEquals("local copy", TestHost.read(uploads.get(0)));
        // The original local name is gone and the stamped file holds the local text, so the file
        // was renamed, not copied.
        assertFalse(new File(local, "notes.tar.gz").exists());
        assertEquals(2, conflicts.size());
        // renamed maps the old relative path to the new one; the substring drops the local folder
        // and its slash.
        assertEquals(uploads.get(1).getPath().substring(local.getPath().length() + 1), renamed.get("v1.2/readme"));
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, so nested names such as v1.2/readme can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
