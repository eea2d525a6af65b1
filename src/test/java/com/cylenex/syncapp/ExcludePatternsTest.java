/*
 * Drives the exclude-pattern screen through its add dialog and its per-row context menu, then
 * checks the list the app settings keep and how a manual sync treats a matching file. Every helper
 * acts on whichever dialog Robolectric reports as the latest, so each step must open its dialog
 * before answering it. Clicks only reach the settings once the main looper has been idled, which
 * both helpers do after every click.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.cylenex.TestHost;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncLogItem;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExcludePatternsTest {
    private File cloud;
    private AppSettings settings;
    private ExcludePatternsActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(ExcludePatternsActivity.class).setup().get();
    }

    @Test
    public void addedPatternSkipsMatchingFileInNextSync() throws Exception {
        TestHost.signIn();
        File local = new File(Environment.getExternalStorageDirectory(), "Sync");
        ManualSyncTest.write(new File(local, "keep.txt"), "k");
        ManualSyncTest.write(new File(local, "draft.tmp"), "d");
        new File(cloud, "Sync").mkdirs();
        // One enabled pair with method 0. ManualSyncTest's table shows that this method uploads
        // local-only files, so without the pattern draft.tmp would reach the cloud as well.
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));

        // The view argument is null. The call opens the pattern dialog that answerPatternDialog
        // fills in next.
        activity.doAddPattern(null);
        answerPatternDialog("**/*.tmp");
        assertEquals(Collections.singletonList("**/*.tmp"), settings.getExcludePatterns());

        ManualSyncTest.runManualSync();

        // list leaves out dot-names, so only the visible uploads count, and keep.txt must be the
        // only one.
        assertEquals("keep.txt", ManualSyncTest.list(new File(cloud, "Sync")));
        List<String> skipped = new ArrayList<>();
        // Exactly one entry of type 150 must exist, and it must carry the draft file's local path.
        for (SyncLogItem item : ManualSyncTest.history()) {
            if (item.type == 150) skipped.add(item.localPath);
        }
        assertEquals(Collections.singletonList(new File(local, "draft.tmp").getPath()), skipped);
    }

    /** Blank adds nothing; the context menu's edit replaces, edit to blank and delete remove. */
    @Test
    public void blankAddsNothingAndTheContextMenuEditsAndDeletes() {
        activity.doAddPattern(null);
        answerPatternDialog("**/*.tmp");
        activity.doAddPattern(null);
        answerPatternDialog("   ");
        activity.doAddPattern(null);
        answerPatternDialog("**/cache/**");
        activity.doAddPattern(null);
        answerPatternDialog("**/*.bak");
        // The whitespace-only answer is missing from the result, so it was dropped rather than
        // stored. The other three keep the order in which they were added.
        assertEquals(Arrays.asList("**/*.tmp", "**/cache/**", "**/*.bak"), settings.getExcludePatterns());

        chooseFromContextMenu(1, R.string.label_edit);
        assertEquals("**/cache/**", editText().getText().toString());
        answerPatternDialog(" **/thumbs/** ");
        assertEquals(Arrays.asList("**/*.tmp", "**/thumbs/**", "**/*.bak"), settings.getExcludePatterns());

        chooseFromContextMenu(0, R.string.label_delete);
        assertEquals(Arrays.asList("**/thumbs/**", "**/*.bak"), settings.getExcludePatterns());

        chooseFromContextMenu(1, R.string.label_edit);
        // An empty edit removes the pattern rather than storing an empty string.
        answerPatternDialog("");
        assertEquals(Collections.singletonList("**/thumbs/**"), settings.getExcludePatterns());
        ListView list = activity.findViewById(R.id.patternsListView);
        // A ListView with footers wraps its adapter, and the count includes those footers.
        // Subtracting them leaves one real pattern row.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("**/thumbs/**", list.getAdapter().getItem(0));
    }

    private EditText editText() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.patternEdit);
    }

    private void answerPatternDialog(String text) {
        editText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever work the click posted, so the settings are updated before the
        // caller asserts on them.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row, which opens its context menu, and picks the item labelled label. */
    private void chooseFromContextMenu(int row, int label) {
        ListView list = activity.findViewById(R.id.patternsListView);
        // The first idle lets pending UI work run before the row is tapped. The second makes the
        // menu dialog the latest dialog before it is fetched.
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(label);
        // Menu items are found by their text, not their position, so the order of the menu does
        // not matter. A missing label fails with an AssertionError that names it.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }
}
