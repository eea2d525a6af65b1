/*
 * Walks the sync pairs screen through adding a pair via three chooser screens, disabling one,
 * changing a method, deleting one and unticking a box, checking the shown rows after each step and
 * the saved settings at the end. Each sub-screen is started from the screen's queued intent and
 * its result handed back with FirstTimeSetupTest helpers, so results travel the activity-result
 * path the app uses. AsyncTask work goes to a paused executor that idle() drains; the cloud folder
 * chooser needs it drained before and after opening a folder.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The sync pairs screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncPairsTest {
    /**
     * Holds AsyncTask work until idle() runs it, so the test decides when background results
     * arrive.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File cloud;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        ShadowPausedAsyncTask.overrideExecutor(background);
        TestHost.signIn();
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Repeats until a round runs no background tasks, because a main-thread callback can queue
     * more work that only the next round will run.
     */
    private void idle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
    }

    /** Taps a laid-out pair row and picks an entry of the menu that opens. */
    private static void pick(SyncPairsActivity screen, int position, String entry) {
        ListView list = (ListView) screen.findViewById(R.id.syncPairsListView);
        // Pending UI tasks, delayed ones too, are run first so the list has laid out its rows;
        // getChildAt gives null for a row not laid out.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        list.performItemClick(list.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
        // Menu entries are matched by their text; if none matches, nothing is clicked and the
        // following assertions fail instead.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(entry)) {
                menu.performItemClick(null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private String shown(SyncPairsActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.syncPairsListView)).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built without a parent or recycled view; each adds "folder method
            // enabled;", for example "/A Two-way sync true;".
            View row = adapter.getView(i, null, null);
            text.append(((TextView) row.findViewById(R.id.syncPairDropboxFolder)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.syncPairMethod)).getText()).append(' ')
                    .append(((CheckBox) row.findViewById(R.id.syncPairEnabled)).isChecked()).append(';');
        }
        return text.toString();
    }

    @Test
    public void addDisableChangeMethodAndDeletePairs() {
        File b = new File(Environment.getExternalStorageDirectory(), "B");
        b.mkdirs();
        // B exists both locally and in the cloud so each chooser can open it.
        new File(cloud, "B").mkdirs();
        // Two pairs are stored before the screen is built, so it starts with two rows.
        settings.setSyncedFolders(Arrays.asList(new SyncPair("/sdcard/A", "/A", true, 0),
                new SyncPair("/sdcard/C", "/C", true, 0)));
        ActivityController<SyncPairsActivity> controller = Robolectric.buildActivity(SyncPairsActivity.class).setup();
        SyncPairsActivity screen = controller.get();
        assertEquals("/A Two-way sync true;/C Two-way sync true;", shown(screen));

        // add: local folder, cloud folder, method
        screen.doAddPair(null);
        // peekNextStartedActivity leaves the intent queued; handBack is given the screen so the
        // chooser's result is delivered to it.
        DirChooser dirs = FirstTimeSetupTest.start(shadowOf(screen).peekNextStartedActivity());
        FirstTimeSetupTest.open(dirs, "B");
        dirs.doSelect(null);
        RemoteDirChooser remote = FirstTimeSetupTest.start(FirstTimeSetupTest.handBack(screen, dirs));
        // The cloud chooser's listing comes from background work, so the queue is drained before
        // and after opening B.
        idle();
        FirstTimeSetupTest.open(remote, "B");
        idle();
        remote.doSelect(null);
        SyncPairMethodActivity method = FirstTimeSetupTest.start(FirstTimeSetupTest.handBack(screen, remote));
        ((Spinner) method.findViewById(R.id.syncPairMethodSpinner)).setSelection(4);
        method.doOK(null);
        FirstTimeSetupTest.handBack(screen, method);
        assertEquals("/A Two-way sync true;/C Two-way sync true;/B Download only true;", shown(screen));
        // The new pair is appended third and keeps the local folder path that was chosen.
        assertEquals(b.getPath(), settings.getSyncedFolders().get(2).getLocalFolder());

        // each tapped row's menu acts on that row: disable the second pair
        pick(screen, 1, "Enabled");
        SyncPairEnabledActivity enabled = FirstTimeSetupTest.start(shadowOf(screen).peekNextStartedActivity());
        ((CheckBox) enabled.findViewById(R.id.syncPairEnabled)).setChecked(false);
        enabled.doOK(null);
        FirstTimeSetupTest.handBack(screen, enabled);
        assertEquals("/A Two-way sync true;/C Two-way sync false;/B Download only true;", shown(screen));

        // change the third pair's method; the chooser opens on the pair's method
        pick(screen, 2, "Edit");
        method = FirstTimeSetupTest.start(shadowOf(screen).peekNextStartedActivity());
        Spinner spinner = (Spinner) method.findViewById(R.id.syncPairMethodSpinner);
        // The method chooser opens on the pair's current method, position 4 as set above.
        assertEquals(4, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        method.doOK(null);
        FirstTimeSetupTest.handBack(screen, method);
        assertEquals("/A Two-way sync true;/C Two-way sync false;/B Upload only true;", shown(screen));

        // delete the second pair; what is saved is what is shown
        pick(screen, 1, "Delete");
        assertEquals("/A Two-way sync true;/B Upload only true;", shown(screen));
        List<SyncPair> saved = settings.getSyncedFolders();
        assertEquals(2, saved.size());
        assertEquals("/A", saved.get(0).getRemoteFolder());
        assertEquals("/B", saved.get(1).getRemoteFolder());
        // The stored method is not the spinner position: position 1 is saved as 10.
        assertEquals(10, saved.get(1).getSyncMethod());

        // a box unticked in the list is kept when the screen is left
        ListView list = (ListView) screen.findViewById(R.id.syncPairsListView);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.syncPairEnabled)).setChecked(false);
        // Leaving the screen is simulated with pause; the unticked box must be saved by the time
        // it returns.
        controller.pause();
        assertFalse(settings.getSyncedFolders().get(0).isEnabled());
    }
}
