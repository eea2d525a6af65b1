/*
 * Pins how AppSettings stores settings in the default SharedPreferences. The tests write through
 * its setters and read the raw preference strings, or write raw strings and read them back through
 * the getters. Covered are the passcode hash, the sync-pair records and how older records are
 * read, the tie between a pair and its item database file, the exclude-pattern lines and the
 * labels of sync log types. A change to any stored format fails here before it can break settings
 * already saved on devices.
 */
package com.cylenex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cylenex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private Context context;
    private AppSettings settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void passcodeIsKeptAsItsSha1AndOnlyTheSameCodeMatches() {
        assertFalse(settings.checkPasscode("1234")); // none set yet
        settings.setPasscode("1234");
        // saved passcodes stay valid only while the stored form is unchanged: uppercase hex SHA-1
        assertEquals("7110EDA4D09E062AA5E4A390B0A572AC0D2C0220", prefs.getString("PREF_SETTINGS_PASSCODE", null));
        assertTrue(settings.checkPasscode("1234"));
        assertFalse(settings.checkPasscode("4321"));
        // A longer code that starts with the right one still fails.
        assertFalse(settings.checkPasscode("12345"));
        // Entering the stored hash itself fails, so the input is hashed before it is compared.
        assertFalse(settings.checkPasscode("7110EDA4D09E062AA5E4A390B0A572AC0D2C0220"));
    }

    @Test
    public void syncPairsAreStoredAsRecordsAndReadBack() throws Exception {
        settings.setSyncedFolders(Arrays.asList(
                new SyncPair("/storage/Photos/", "/Pictures/", true, 10),
                new SyncPair("/storage/Docs", "", false, 22)));
        // Each pair is four lines (local folder, remote folder, enabled or disabled, method)
        // followed by an empty line; trailing slashes are dropped and an empty remote folder is
        // stored as "/".
        assertEquals("/storage/Photos\n/Pictures\nenabled\n10\n\n/storage/Docs\n/\ndisabled\n22\n\n",
                prefs.getString("PREF_SYNCED_FOLDERS", null));
        List<SyncPair> pairs = settings.getSyncedFolders();
        assertEquals(2, pairs.size());
        assertEquals("/storage/Photos", pairs.get(0).getLocalFolder());
        assertEquals("/Pictures", pairs.get(0).getRemoteFolder());
        assertTrue(pairs.get(0).isEnabled());
        assertEquals(10, pairs.get(0).getSyncMethod());
        assertEquals("/", pairs.get(1).getRemoteFolder());
        assertFalse(pairs.get(1).isEnabled());
        assertEquals(22, pairs.get(1).getSyncMethod());

        // older records: no method line means method 0, a bad method disables the pair, other
        // line counts are skipped; before version 46 local paths were relative to the storage root
        prefs.edit().putInt("PREF_PREF_VERSION", 45).putString("PREF_SYNCED_FOLDERS",
                "/A\n/RA\nenabled\n\n/B\n/RB\nenabled\nx\n\n/C\n/RC\n\n/D\n/RD\nenabled\n0\nextra\n\n").commit();
        pairs = settings.getSyncedFolders();
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(2, pairs.size());
        assertEquals(root + "/A", pairs.get(0).getLocalFolder());
        assertEquals(0, pairs.get(0).getSyncMethod());
        assertTrue(pairs.get(0).isEnabled());
        assertEquals(root + "/B", pairs.get(1).getLocalFolder());
        assertFalse(pairs.get(1).isEnabled());
        assertEquals(0, pairs.get(1).getSyncMethod());
    }

    @Test
    public void aPairKeepsItsItemDbOnlyWhileFoldersAndMethodStayTheSame() throws Exception {
        settings.setSyncedFolders(Arrays.asList(new SyncPair("/storage/Photos", "/Pictures", true, 0)));
        // The database file is looked up by the pair's local folder; the test creates it empty so
        // that its deletion can be seen.
        File db = SyncItemDb.getDbFile(context, "/storage/Photos");
        db.getParentFile().mkdirs();
        db.createNewFile();

        // same pair, other case and disabled: kept
        settings.setSyncedFolders(Arrays.asList(new SyncPair("/storage/photos", "/pictures", false, 0)));
        assertTrue(db.exists());
        // other method: the pair starts afresh
        settings.setSyncedFolders(Arrays.asList(new SyncPair("/storage/Photos", "/Pictures", true, 10)));
        // Changing method 0 to 10 deletes the file, so records made under the old method are not
        // carried over.
        assertFalse(db.exists());
    }

    @Test
    public void excludePatternsAreOneALineAndBlanksAreDropped() {
        // A line of spaces only counts as blank and is not kept.
        settings.setExcludePatterns(Arrays.asList("**/*.tmp", "  ", "**/cache/**"));
        assertEquals(Arrays.asList("**/*.tmp", "**/cache/**"), settings.getExcludePatterns());
        // Leading and trailing empty lines and padding around a pattern are dropped on reading,
        // leaving one trimmed pattern.
        prefs.edit().putString("PREF_EXCLUDE_PATTERNS", "\n  *.bak  \n\n").commit();
        assertEquals(Arrays.asList("*.bak"), settings.getExcludePatterns());
    }

    @Test
    public void everyHistoryTypeShowsItsLabel() {
        // 100 and 105 share a label, as do 140 and 150 and also 180 and 190, and 70 and 120 both
        // read "Instant upload"; 999 has no label of its own and reads "Unknown".
        Object[][] labels = {
                {10, "Info"}, {20, "Warning"}, {30, "Error"}, {40, "Autosync"}, {50, "Manual sync"},
                {60, "Tasker sync"}, {70, "Instant upload"}, {80, "Sync finished"}, {90, "Sync cancelled"},
                {100, "Sync interrupted"}, {105, "Sync interrupted"}, {110, "Upload"}, {120, "Instant upload"},
                {130, "Upload failed"}, {140, "Upload skipped"}, {150, "Upload skipped"}, {160, "Download"},
                {170, "Download failed"}, {180, "Download skipped"}, {190, "Download skipped"},
                {200, "OneDrive delete"}, {210, "Local delete"}, {999, "Unknown"}};
        for (Object[] row : labels) {
            SyncLogItem item = new SyncLogItem(context, (Integer) row[0], "/l", "/r", 1, null);
            assertEquals("type " + row[0], row[1], item.getTypeLabel());
        }
    }
}
