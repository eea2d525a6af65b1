/*
 * Runs a sticky Android service that keeps one FileWatcher per enabled synced folder whose sync
 * method is in a fixed set. Each watcher is filtered to files the settings would upload.
 * onStartCommand and relevant preference changes both queue restartWatchers on a static
 * single-thread executor. A rebuild stops the old watchers, then either starts new ones or leaves
 * none. It leaves none when autosync or instant upload is off or the service is destroyed, and
 * then records instant upload as disabled in SyncState. Foreground mode follows three settings and
 * needs a notification supplied beforehand through setForegroundNotification.
 */
package com.cylenex.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import c.t.t.AppLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalFsMonitor extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Supplied by clients; runInForeground uses them only when the id is positive and the
     * notification is non-null.
     */
    private static int notificationId;
    private static Notification foregroundNotification;

    AppSettings settings;
    SyncState syncState;
    /**
     * Set true by start before the service exists, so repeated start calls issue startService
     * once; cleared in onDestroy. Read and written only through the synchronized static accessors.
     */
    private static boolean running = false;

    /**
     * Static and single-threaded, so rebuilds from any instance run one at a time, in submission
     * order, off the caller's thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Replaced as a whole under the instance lock; getWatchers hands out a copy, so watchers can
     * be stopped without holding the lock.
     */
    private List<FileWatcher> watchers;
    /** Set in onDestroy, so a rebuild still queued then starts no watchers. */
    private volatile boolean destroyed;

    @Override
    public void onCreate() {
        AppLog.info("LocalFsMonitor.onCreate");
        settings = AppSettings.getInstance(getApplicationContext());
        syncState = SyncState.getInstance(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        AppLog.info("LocalFsMonitor.onDestroy");
        destroyed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // Stops the watchers directly; a rebuild still queued will see destroyed and start none.
        for (FileWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }
        setWatchers(null);
        setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setRunning(true);
        // Foreground only when autosync, instant upload and the foreground preference are all on.
        runInForeground(settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                restartWatchers();
            }
        });
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context context) {
        if (!isRunning()) {
            setRunning(true);
            context.getApplicationContext().startService(new Intent(context, LocalFsMonitor.class));
        }
    }

    /**
     * Called from clients to set foreground notification; will start in foreground if allowed by user
     */
    public static void setForegroundNotification(int id, Notification notification) {
        notificationId = id;
        foregroundNotification = notification;
    }

    private static synchronized void setRunning(boolean running) {
        LocalFsMonitor.running = running;
    }

    private static synchronized boolean isRunning() {
        return LocalFsMonitor.running;
    }

    private synchronized List<FileWatcher> getWatchers() {
        // Returns a copy, or an empty list when nothing was set.
        return watchers == null ? Collections.<FileWatcher>emptyList() : new ArrayList<FileWatcher>(watchers);
    }

    private synchronized void setWatchers(List<FileWatcher> watchers) {
        if (watchers == null) this.watchers = Collections.<FileWatcher>emptyList();
        else this.watchers = new ArrayList<>(watchers);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The three keys that feed the foreground decision re-evaluate it at once.
        if ("PREF_AUTOSYNC_ENABLED".equals(key) || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) || "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
            runInForeground(settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
        }
        // Any key that affects which files are watched or uploaded sets the last full sync status
        // to -1, flags instant upload on and queues a rebuild, which may turn the flag off again.
        if ("PREF_SYNCED_FOLDERS".equals(key) || "PREF_AUTOSYNC_ENABLED".equals(key) || "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) || "PREF_EXCLUDE_PATTERNS".equals(key) || "PREF_UPLOAD_MAX_FILE_SIZE".equals(key) || "PREF_UPLOAD_SKIP_HIDDEN".equals(key)) {
            syncState.setLastFullSyncStatus(-1);
            syncState.setInstantUploadEnabled(true);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    restartWatchers();
                }
            });
        }
    }

    private void runInForeground(boolean foreground) {
        AppLog.info("LocalFsMonitor.runInForeground: {}", foreground);
        // Otherwise stopForeground(true) drops foreground state and removes the notification.
        if (foreground && foregroundNotification != null && notificationId > 0) {
            startForeground(notificationId, foregroundNotification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Walks from the changed path up to the watched root, requiring settings.shouldUpload at each
     * level, the root itself excluded. E.g. root "/sdcard/DCIM" and path "/sdcard/DCIM/a/b.jpg"
     * check b.jpg, then a, then stop. The root comparison ignores case; a path outside the root is
     * checked up to the top of the file system.
     */
    private boolean isAllowedPath(String rootPath, File path) {
        while (path != null && !path.getPath().equalsIgnoreCase(rootPath)) {
            if (!settings.shouldUpload(path)) return false;
            path = path.getParentFile();
        }
        return true;
    }

    /**
     * Probes only the first watchable synced folder. It creates a test file there, waits two
     * seconds, deletes it and checks newFileDetected. If the flag stayed false or any step threw,
     * the service is stopped and started again. With no watchable folder, nothing happens.
     */
    public static void testFileDetection(Context context) {
        List<SyncPair> syncPairs = AppSettings.getInstance(context).getSyncedFolders();
        for (SyncPair sp : syncPairs) {
            if (!isWatchable(sp)) continue;
            File file = new File(sp.getLocalFolder(), ".#sync_test.dat");
            AppLog.info("LocalFsMonitor: test if we can detect new file {}", file.getPath());
            try {
                // Reset under the class lock, the same lock used to read it after the wait.
                synchronized (LocalFsMonitor.class) {
                    newFileDetected = false;
                }
                FsUtils.createFile(context, file);

                // give time for file system watcher to detect new file
                Thread.sleep(2000);

                FsUtils.deleteFile(context, file);

                synchronized (LocalFsMonitor.class) {
                    if (newFileDetected) {
                        AppLog.info("LocalFsMonitor: new file detected");
                        return;
                    }
                }
            } catch (Exception e) {
                // treated as a failed detection, the monitor is restarted below
            }

            AppLog.info("LocalFsMonitor: failed to detect a new file, restart LocalFsMonitor");
            context.getApplicationContext().stopService(new Intent(context, LocalFsMonitor.class));
            context.getApplicationContext().startService(new Intent(context, LocalFsMonitor.class));
            break;
        }
    }

    /**
     * Shared by all instances; testFileDetection clears it before creating its test file and reads
     * it two seconds later.
     */
    static boolean newFileDetected = false;

    final void restartWatchers() {
        boolean run = settings.isAutosyncEnabled() && settings.isInstantUploadEnabled();
        // stop the current watchers
        for (FileWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }

        // The old watchers are already stopped, so disabling or destruction always leaves none
        // running.
        if (!run || destroyed) {
            setWatchers(null);
            syncState.setInstantUploadEnabled(false);
            return;
        }

        List<FileWatcher> newWatchers = new ArrayList<>();
        List<SyncPair> syncPairs = settings.getSyncedFolders();
        for (SyncPair sp : syncPairs) {
            if (!isWatchable(sp)) continue;

            // Captured by this pair's filter, so the walk in isAllowedPath stops at this folder.
            final String rootPath = sp.getLocalFolder();
            FileFilter fileFilter;

            // only watch files that would be uploaded
            fileFilter = new FileFilter() {
                public boolean accept(File path) {
                    return isAllowedPath(rootPath, path);
                }
            };
            // now start watcher
            FileWatcher watcher = new FileWatcher(LocalFsMonitor.this, rootPath, fileFilter);
            watcher.startWatching();
            newWatchers.add(watcher);
        }
        // Stored only after every new watcher has started.
        setWatchers(newWatchers);
        syncState.setInstantUploadEnabled(true);
    }

    /**
     * Only enabled pairs whose sync method is one of the listed codes are watched; restartWatchers
     * and testFileDetection both ignore all other pairs.
     */
    private static boolean isWatchable(SyncPair syncPair) {
        return syncPair.isEnabled() && (
                syncPair.getSyncMethod() == 0 ||
                        syncPair.getSyncMethod() == 10 ||
                        syncPair.getSyncMethod() == 11 ||
                        syncPair.getSyncMethod() == 12 ||
                        syncPair.getSyncMethod() == 22);
    }
}
