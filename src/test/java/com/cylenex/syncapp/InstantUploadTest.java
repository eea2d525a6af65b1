/*
 * Checks instant upload end to end. LocalFsMonitor watches the local folders of the synced pairs,
 * and new files are counted in SyncState's private instantUploadSet. An alarm with the
 * INSTANT_UPLOAD action then starts SyncService in instant-upload mode, which uploads the counted
 * files. The monitor builds its watchers on a static executor read by reflection, and
 * waitForWatchers waits for an empty task submitted after that work. The second test uses a latch
 * on that executor to stop the monitor before its queued rebuild runs, and then checks the
 * instant-upload flag that SyncState keeps.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.cylenex.TestHost;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.LocalFsMonitor;
import com.cylenex.sync.SyncMode;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InstantUploadTest {
    private File cloud;
    private File local;
    private Application app;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        local = new File(Environment.getExternalStorageDirectory(), "Camera");
        local.mkdirs();
        // Robolectric's default active network is mobile; a connected Wi-Fi network is set for
        // every test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void newFilesAndFoldersInPairsAreUploadedByTheInstantUploadAlarm() throws Exception {
        // the second pair's folder name starts like the first's
        File local2 = new File(Environment.getExternalStorageDirectory(), "Camera2");
        local2.mkdirs();
        AppSettings settings = AppSettings.getInstance(app);
        // Every setting is in place before MainActivity is built, because the services start
        // during its setup and settle.
        settings.setFirstTime(false);
        settings.setSyncedFolders(Arrays.asList(new SyncPair(local.getPath(), "/Camera", true, 10),
                new SyncPair(local2.getPath(), "/Photos2", true, 10)));
        settings.setAutosyncEnabled(true);
        settings.setInstantUploadEnabled(true);
        // after sign-in the account is fetched, and the services start
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.settle();
        Intent start = nextStartedService(LocalFsMonitor.class);
        // Built with the recorded LocalFsMonitor intent and given one start command, with startId
        // 1.
        ServiceController<LocalFsMonitor> monitor = Robolectric.buildService(LocalFsMonitor.class, start).create().startCommand(0, 1);
        try {
            // The watchers must exist before the files below are written.
            waitForWatchers();

            Files.write(new File(local, "IMG_1.jpg").toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(local2, "IMG_9.jpg").toPath(), "jpeg9".getBytes(StandardCharsets.UTF_8));
            // a folder moved into a pair
            File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
            trip.mkdirs();
            Files.write(new File(trip, "t1.jpg").toPath(), "trip".getBytes(StandardCharsets.UTF_8));
            Files.move(trip.toPath(), new File(local, "Trip").toPath());
            ShadowAlarmManager.ScheduledAlarm upload = null;
            // Events arrive asynchronously, so the loop polls every 100 ms for up to 15 seconds.
            // It stops once the alarm exists and at least three uploads are counted: the two
            // images and the moved folder's t1.jpg.
            for (long end = System.currentTimeMillis() + 15_000; (upload == null || queued() < 3)
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                upload = instantUploadAlarm();
            }
            assertNotNull("instant upload alarm", upload);
            assertTrue(SyncState.getInstance(app).hasInstantUploads());
            // The alarm must lie in the future, at most 5000 ms ahead: the upload is delayed, not
            // run at once or held back long.
            long wait = upload.triggerAtTime - System.currentTimeMillis();
            assertTrue(String.valueOf(wait), wait > 0 && wait <= 5000);

            // Sending the alarm's PendingIntent and idling must produce a SyncService start whose
            // "mode" extra is INSTANT_UPLOAD_SYNC.
            upload.operation.send();
            ShadowLooper.idleMainLooper();
            Intent sync = nextStartedService(SyncService.class);
            assertEquals(SyncMode.INSTANT_UPLOAD_SYNC, sync.getSerializableExtra("mode"));
            // onHandleIntent runs on the test thread, so the upload has finished before the
            // monitor is destroyed.
            Robolectric.buildIntentService(SyncService.class, sync).create().get().onHandleIntent(sync);
        } finally {
            // Destroyed in finally so the watchers stop even when an assertion fails.
            monitor.destroy();
        }

        assertEquals("jpeg", TestHost.read(new File(cloud, "Camera/IMG_1.jpg")));
        assertEquals("jpeg9", TestHost.read(new File(cloud, "Photos2/IMG_9.jpg")));
        assertEquals("trip", TestHost.read(new File(cloud, "Camera/Trip/t1.jpg")));
        // The queue of instant uploads must be empty once the sync has run.
        assertTrue(!SyncState.getInstance(app).hasInstantUploads());
    }

    /**
     * The watchers follow the monitor and the settings: a monitor stopped before its queued
     * rebuild ran watches nothing, and turning instant upload off marks it off in the sync state.
     */
    @Test
    public void stoppedMonitorWatchesNothingAndInstantUploadOffIsKept() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        settings.setSyncedFolders(Arrays.asList(new SyncPair(local.getPath(), "/Camera", true, 10)));
        settings.setAutosyncEnabled(true);
        settings.setInstantUploadEnabled(true);
        // This task occupies the monitor's executor until the latch is released. Tasks queued
        // behind it cannot run before then.
        CountDownLatch hold = new CountDownLatch(1);
        executor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The monitor is started and destroyed while the executor is blocked. Releasing the latch
        // then lets the queued rebuild run against a monitor that has already stopped.
        Robolectric.buildService(LocalFsMonitor.class).create().startCommand(0, 1).destroy();
        hold.countDown();
        waitForWatchers();
        Files.write(new File(local, "IMG_1.jpg").toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1000);
        // After one second, nothing must be counted for the new file.
        assertEquals(0, queued());

        ServiceController<LocalFsMonitor> monitor = Robolectric.buildService(LocalFsMonitor.class).create().startCommand(0, 1);
        try {
            waitForWatchers();
            assertTrue(SyncState.getInstance(app).isInstantUploadEnabled());

            // Turning the setting off while the monitor runs is handled through its executor, so
            // the test waits again before reading the flag.
            settings.setInstantUploadEnabled(false);
            waitForWatchers();
            assertFalse(SyncState.getInstance(app).isInstantUploadEnabled());
        } finally {
            monitor.destroy();
        }
    }

    private int queued() throws Exception {
        // The set is private, so it is read by reflection; its size is taken while holding the
        // SyncState object's lock.
        Field field = SyncState.class.getDeclaredField("instantUploadSet");
        field.setAccessible(true);
        SyncState state = SyncState.getInstance(app);
        synchronized (state) {
            return ((Set<?>) field.get(state)).size();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm instantUploadAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the action of their saved intent. Null means no
            // instant-upload alarm is scheduled yet.
            if ("com.cylenex.dropsync.INSTANT_UPLOAD".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        do {
            // Consumes recorded service starts in order until one names the wanted class. Starts
            // of other services are lost to later calls.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(service.getSimpleName() + " started", intent);
        return intent;
    }

    /** LocalFsMonitor builds its watchers on its own worker thread: wait for that thread. */
    private static void waitForWatchers() throws Exception {
        // A timeout after ten seconds throws, which fails the test.
        executor().submit(() -> null).get(10, TimeUnit.SECONDS);
    }

    private static ExecutorService executor() throws Exception {
        Field field = LocalFsMonitor.class.getDeclaredField("executor");
        field.setAccessible(true);
        // The field is static, so it is read with a null instance.
        return (ExecutorService) field.get(null);
    }

}
