/*
 * Walks a new user from the launcher through welcome, login, local folder, cloud folder, sync
 * method and summary, then checks what the settings saved. It also checks that both folder
 * choosers refuse a selection they cannot use. Robolectric only records the intents a screen
 * starts, so each screen is built by hand from the recorded intent. handBack delivers a finished
 * child's result to FirstTimeSetupActivity, which answers by starting the next screen. AsyncTasks
 * queue on a paused executor, so idle must run after anything that lists or creates cloud folders.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylenex.TestHost;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** First-time setup from the launcher to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeSetupTest {
    /**
     * Holds all AsyncTask work until runAll is called, so background steps run only when a test
     * asks for them.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        // Every AsyncTask the activities start from now on queues here instead of running by
        // itself.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * A finished task posts its result to the main looper, and handling that result may start
     * another task. So the looper and the executor alternate until a pass runs no task.
     */
    private void idle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The class named in the recorded intent is built with that same intent and taken
            // through setup(). An unknown class name surfaces as an IllegalStateException.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names a folder chooser lists. */
    static List<String> listed(DirChooser chooser) {
        // The adapter is null before the chooser has loaded anything; the loop condition then
        // returns an empty list.
        ListAdapter adapter = ((ListView) chooser.findViewById(R.id.dirChooserList)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /** Taps a folder in a chooser's list. */
    static void open(DirChooser chooser, String name) {
        ListView list = (ListView) chooser.findViewById(R.id.dirChooserList);
        // Only the position is meaningful here: it is the name's index among the listed names,
        // while the view is null and the id 0.
        list.performItemClick(null, listed(chooser).indexOf(name), 0);
    }

    static String currentDir(DirChooser chooser) {
        return ((TextView) chooser.findViewById(R.id.dirChooserCurrentDir)).getText().toString();
    }

    /** Hands the result the started activity set back to the one that started it. */
    static Intent handBack(Activity parent, Activity child) {
        // Checks that the parent's for-result start named the child's class, and that the child
        // had already called finish before its result is delivered.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(child.getClass().getName(), started.getComponent().getClassName());
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // peek leaves the parent's reply start queued. The next handBack then consumes it through
        // getNextStartedActivityForResult.
        return shadowOf(parent).peekNextStartedActivity();
    }

    @Test
    public void welcomeToMainSavesThePairAndTurnsOnAutosync() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "Camera");
        local.mkdirs();
        new File(cloud, "Documents").mkdirs();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        WelcomeActivity welcome = start(shadowOf(launcher).getNextStartedActivity());
        // the ads switch file shown to no user: the login screen still comes first
        File ads = new File("/sdcard/cylenex.showads");
        // The file is created here and removed in finally. Its parent is removed only if this test
        // created it, so nothing is left for later tests.
        boolean madeDir = ads.getParentFile().mkdirs();
        Files.write(ads.toPath(), new byte[0]);
        try {
            welcome.doButton(null);
        } finally {
            ads.delete();
            if (madeDir) ads.getParentFile().delete();
        }
        // Even with the ads file present, the next started screen must be the login activity; any
        // other class fails the cast.
        OneDriveLoginActivity login = start(shadowOf(welcome).getNextStartedActivity());
        login.doLogin(null);
        FirstTimeSetupActivity setup = start(shadowOf(login).getNextStartedActivity());

        // local folder
        DirChooser dirs = start(shadowOf(setup).peekNextStartedActivity());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), currentDir(dirs));
        open(dirs, "Camera");
        dirs.doSelect(null);
        // next is the start the setup screen issued in reply, which is the cloud chooser.
        Intent next = handBack(setup, dirs);

        // cloud folder: lists the cloud's folders, makes a new one and goes into it
        RemoteDirChooser remote = start(next);
        // Runs the cloud listing so the adapter holds "Documents" before it is read.
        idle();
        assertEquals("[Documents]", listed(remote).toString());
        remote.doNewFolder(null);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Camera Roll");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After idling, the folder exists in the cloud folder and the list has reloaded in sorted
        // order, with "Camera Roll" before "Documents".
        idle();
        assertTrue(new File(cloud, "Camera Roll").isDirectory());
        assertEquals("[Camera Roll, Documents]", listed(remote).toString());
        open(remote, "Camera Roll");
        idle();
        // The chooser shows its position as a cloud path with a leading slash.
        assertEquals("/Camera Roll", currentDir(remote));
        remote.doSelect(null);
        next = handBack(setup, remote);

        // sync method
        SyncPairMethodActivity method = start(next);
        ((Spinner) method.findViewById(R.id.syncPairMethodSpinner)).setSelection(1);
        // Spinner position 1 is the one saved as method 10, which the summary shows as "Upload
        // only".
        method.doOK(null);
        next = handBack(setup, method);

        // summary
        FirstTimeDoneActivity done = start(next);
        assertEquals("Upload only", ((TextView) done.findViewById(R.id.syncPairMethod)).getText().toString());
        done.doButton(null);
        next = handBack(setup, done);

        // Tapping done on the summary finishes the setup screen, and its last start names
        // MainActivity.
        assertTrue(setup.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(settings.isFirstTime());
        assertTrue(settings.isAutosyncEnabled());
        List<SyncPair> pairs = settings.getSyncedFolders();
        assertEquals(1, pairs.size());
        assertEquals(local.getPath(), pairs.get(0).getLocalFolder());
        assertEquals("/Camera Roll", pairs.get(0).getRemoteFolder());
        assertEquals(10, pairs.get(0).getSyncMethod());
        assertTrue(pairs.get(0).isEnabled());
        MainActivity main = start(next);
        // The main screen built from that intent must not finish right away.
        assertFalse(main.isFinishing());
    }

    @Test
    public void choosersRefuseFoldersThatCannotBeSynced() {
        TestHost.signIn();
        // a local folder that is gone by the time Select is tapped (e.g. the card was taken out)
        File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
        gone.mkdirs();
        // The chooser opens inside Gone, and Gone is deleted before Select is tapped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirChooser.class)
                .putExtra("rootDir", "/").putExtra("currentDir", gone.getPath());
        DirChooser dirs = Robolectric.buildActivity(DirChooser.class, intent).setup().get();
        gone.delete();
        dirs.doSelect(null);
        // Select keeps the chooser open and shows the not-writable message instead of returning.
        assertFalse(dirs.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_folder_not_writable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the whole cloud is for the Pro version only, and the licence refuses
        intent = new Intent(RuntimeEnvironment.getApplication(), RemoteDirChooser.class)
                .putExtra("rootDir", "/").putExtra("currentDir", "/");
        RemoteDirChooser remote = Robolectric.buildActivity(RemoteDirChooser.class, intent).setup().get();
        // The root listing goes through the paused executor, so idle runs it before Select.
        idle();
        remote.doSelect(null);
        assertFalse(remote.isFinishing());
        // No result is set, so the screen that started the chooser gets nothing back.
        assertNull(shadowOf(remote).getResultIntent());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_only_pro_version_can_sync_remote_root_folder),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
