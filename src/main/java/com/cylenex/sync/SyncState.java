/*
 * Keeps one process-wide record of sync progress and statistics, persisted to the "sync_state"
 * preferences, together with a sorted queue of local paths waiting for instant upload and
 * class-wide mode flags. getInstance builds and loads the single instance on first use. Callers
 * then change public fields or call setters, and must call save() for the changes to reach storage
 * and notifyStateChanged() to announce them. Queue pruning and taking do not save on their own,
 * while queueing and clearing do.
 */
package com.cylenex.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import c.t.t.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class SyncState {
    /**
     * Action of the broadcast sent by notifyStateChanged; it carries no extras.
     */
    public static String SYNC_STATE_ACTION = "com.cylenex.dropsync.SYNC_STATE_CHANGED";


    private static SyncState instance;

    private Context appContext;
    private boolean instantUploadEnabled = true;
    /**
     * Sorted and duplicate-free; stored in preferences as one newline-separated string.
     */
    private Set<String> instantUploadSet = new TreeSet<String>();
    private boolean chargingOnly;

    /**
     * Neither saved nor loaded, so a new process starts with false.
     */
    public boolean running;
    public boolean seen;
    public long startTime;
    public long endTime;
    public long scheduledTime;
    public long lastFullSync;
    private int lastFullSyncStatus;
    private int status;
    public long uploadDuration;
    public long uploadFiles;
    public long uploadSize;
    public long uploadSizeThisRound;
    public long downloadDuration;
    public long downloadFiles;
    public long downloadSize;
    public long downloadSizeThisRound;
    public long localDeletedFiles;
    public long remoteDeletedFiles;
    public String currentFolder;
    public String currentFile;
    public long lastRepositoryChangeId;
    public String lastEnabledSyncPairs;

    public long uploadSizeReported;
    public long downloadStartTime;
    public long uploadStartTime;
    public long downloadSizeReported;
    public String lastPairFolder;
    public boolean manualSync;
    public boolean enabled;
    /**
     * -1 is both the start value and the value reset() restores.
     */
    public int progressPercent = -1;
    String folder;

    /**
     * Class-wide and outside the instance lock; the static accessors synchronize on the class
     * object instead.
     */
    private static boolean fullSyncMode;
    private static boolean previewMode;
    private static boolean cancelledMode;

    private SyncState(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Creates and loads the singleton lazily under the class lock, so concurrent first calls share
     * one instance; later calls ignore the context passed.
     */
    public static synchronized SyncState getInstance(Context context) {
        if (instance == null) {
            instance = new SyncState(context);
            instance.load();
            // A start time with no end time means the process stopped mid-sync. For example,
            // startTime 5000 with endTime 0 becomes endTime -1 and status -1, held only in memory
            // until save().
            if (instance.startTime > 0 && instance.endTime <= 0) {
                // we've been restored from disk in the middle of a sync
                // assume that syncing failed
                instance.endTime = -1;
                instance.status = -1;
            }
        }
        return instance;
    }

    /**
     * Receivers get only the action and must read the singleton for details.
     */
    public void notifyStateChanged() {
        Intent intent = new Intent(SYNC_STATE_ACTION);
        appContext.sendBroadcast(intent);
    }

    /**
     * Clears the counters for a new run but leaves lastFullSync, both statuses, the per-round
     * sizes, the instant upload queue and the repository fields untouched.
     */
    public void reset() {
        seen = false;
        startTime = 0;
        endTime = 0;
        scheduledTime = 0;
        uploadDuration = 0;
        uploadFiles = 0;
        uploadSize = 0;
        downloadDuration = 0;
        downloadFiles = 0;
        downloadSize = 0;
        localDeletedFiles = 0;
        remoteDeletedFiles = 0;
        currentFolder = null;
        currentFile = null;
        progressPercent = -1;
    }

    /**
     * commit() writes synchronously before returning. running, lastPairFolder, the progress
     * fields, scheduledTime and the current folder and file are not written.
     */
    public synchronized void save() {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("sync_state", Context.MODE_PRIVATE).edit();
        editor.putBoolean("seen", seen);
        editor.putLong("startTime", startTime);
        editor.putLong("endTime", endTime);
        editor.putLong("lastFullSync", lastFullSync);
        editor.putInt("lastFullSyncStatus", lastFullSyncStatus);
        editor.putInt("status", status);
        editor.putLong("uploadDuration", uploadDuration);
        editor.putLong("uploadFiles", uploadFiles);
        editor.putLong("uploadSize", uploadSize);
        editor.putLong("uploadSizeThisRound", uploadSizeThisRound);
        editor.putLong("downloadDuration", downloadDuration);
        editor.putLong("downloadFiles", downloadFiles);
        editor.putLong("downloadSize", downloadSize);
        editor.putLong("downloadSizeThisRound", downloadSizeThisRound);
        editor.putLong("localDeletedFiles", localDeletedFiles);
        editor.putLong("remoteDeletedFiles", remoteDeletedFiles);

        // Each path is followed by a newline, so /a and /b become "/a", newline, "/b", newline,
        // and an empty queue becomes an empty string.
        StringBuilder sb = new StringBuilder();
        for (String item : instantUploadSet) {
            sb.append(item).append("\n");
        }
        editor.putString("instantUploadSet", sb.toString());
        editor.putLong("lastRepositoryChangeId", lastRepositoryChangeId);
        editor.putString("lastEnabledSyncPairs", lastEnabledSyncPairs);
        editor.commit();
    }

    /**
     * Overwrites every persisted field. A missing key gives 0, false or an empty string, except
     * both statuses and lastRepositoryChangeId, which default to -1.
     */
    synchronized void load() {
        AppLog.debug("Restoring syncState from {}", "sync_state");
        SharedPreferences preferences = appContext.getSharedPreferences("sync_state", Context.MODE_PRIVATE);
        seen = preferences.getBoolean("seen", false);
        startTime = preferences.getLong("startTime", 0L);
        endTime = preferences.getLong("endTime", 0L);
        lastFullSync = preferences.getLong("lastFullSync", 0L);
        lastFullSyncStatus = preferences.getInt("lastFullSyncStatus", -1);
        status = preferences.getInt("status", -1);
        uploadDuration = preferences.getLong("uploadDuration", 0L);
        uploadFiles = preferences.getLong("uploadFiles", 0L);
        uploadSize = preferences.getLong("uploadSize", 0L);
        uploadSizeThisRound = preferences.getLong("uploadSizeThisRound", 0L);
        downloadDuration = preferences.getLong("downloadDuration", 0L);
        downloadFiles = preferences.getLong("downloadFiles", 0L);
        downloadSize = preferences.getLong("downloadSize", 0L);
        downloadSizeThisRound = preferences.getLong("downloadSizeThisRound", 0L);
        localDeletedFiles = preferences.getLong("localDeletedFiles", 0L);
        remoteDeletedFiles = preferences.getLong("remoteDeletedFiles", 0L);

        instantUploadSet.clear();
        String instantUploadSetString = preferences.getString("instantUploadSet", null);
        if (instantUploadSetString != null) {
            // Lines are trimmed and blank ones dropped, which absorbs the trailing newline that
            // save() writes.
            for (String line : instantUploadSetString.split("\n")) {
                line = line.trim();
                if (line.length() > 0) {
                    instantUploadSet.add(line);
                }
            }
        }

        lastRepositoryChangeId = preferences.getLong("lastRepositoryChangeId", -1L);
        lastEnabledSyncPairs = preferences.getString("lastEnabledSyncPairs", "");
    }

    /**
     * Shows whole bytes up to 8191, whole kilobytes below 1024000, and otherwise megabytes with
     * one decimal. For example, 20000 gives 19 KB/s through integer division and 2097152 gives 2.0
     * MB/s. Locale.US keeps the decimal point a dot.
     */
    public static String formatBytesPerSecond(long bytes) {
        if (bytes <= 0) {
            return "0";
        } else if (bytes < 8192) {
            return String.format(Locale.US, "%d B/s", bytes);
        } else if (bytes < 1000 * 1024) {
            return String.format(Locale.US, "%d KB/s", bytes / 1024);
        } else {
            return String.format(Locale.US, "%.1f MB/s", (float) bytes / (float) (1024 * 1024));
        }
    }

    /**
     * Same steps, plus gigabytes with two decimals from 1048576000 bytes, so 3221225472 gives 3.00
     * GB; the int constants stay below the int limit.
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0";
        } else if (bytes < 8192) {
            return String.format(Locale.US, "%d B", bytes);
        } else if (bytes < 1000 * 1024) {
            return String.format(Locale.US, "%d KB", bytes / 1024);
        } else if (bytes < 1000 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", (float) bytes / (float) (1024 * 1024));
        } else {
            return String.format(Locale.US, "%.2f GB", (float) bytes / (float) (1024 * 1024 * 1024));
        }
    }

    public synchronized boolean hasInstantUploads() {
        return !instantUploadSet.isEmpty();
    }

    /**
     * Persists at once, unlike the pruning methods.
     */
    public synchronized void clearInstantUploads() {
        instantUploadSet.clear();
        save();
    }


    /**
     * Drops queued paths that lie under no enabled sync pair, so an empty pair list empties the
     * queue. The test is a case-insensitive prefix match with no separator check, so a pair folder
     * /sd/Cam also keeps /sd/Camera/x.jpg. Removals are collected first because removing from the
     * TreeSet while iterating it throws ConcurrentModificationException. Nothing is saved here.
     */
    public synchronized void removeFilesOutsideSyncPairs(Context context) {

        final List<SyncPair> syncPairs = AppSettings.getInstance(context).getSyncedFolders();

        List<String> removeFiles = new ArrayList<String>();

        for (String item : instantUploadSet) {
            String filePath = new File(item).getAbsolutePath();

            boolean inSyncPair = false;
            for (SyncPair pair : syncPairs) {
                if (pair.isEnabled() && filePath.toLowerCase(Locale.getDefault()).startsWith(pair.getLocalFolder().toLowerCase(Locale.getDefault()))) {
                    inSyncPair = true;
                    break;
                }
            }

            if (!inSyncPair) {
                removeFiles.add(item);
            }
        }

        for (String item : removeFiles) {
            instantUploadSet.remove(item);
        }
    }

    /**
     * Drops queued paths whose database record reports the local file unchanged; paths with no
     * record stay queued. Nothing is saved here.
     */
    public synchronized void removeRejectedFiles(SyncItemDb db) {
        List<String> removeFiles = new ArrayList<String>();

        for (String item : instantUploadSet) {
            File localItem = new File(item);

            SyncRecord syncItem = db.findLocalItem(localItem.getParent(), localItem.getName());
            if (syncItem != null) {
                if (!syncItem.isLocalChanged(localItem)) {
                    removeFiles.add(item);
                }
            }
        }

        for (String item : removeFiles) {
            instantUploadSet.remove(item);
        }
    }

    /**
     * Removes and returns the queued paths that are folder itself or lie under folder plus a
     * separator, in TreeSet order. The match is case-sensitive. The removal stays in memory until
     * the next save().
     */
    public synchronized List<String> takeFilesInFolder(String folder) {
        AppLog.debug("Get files to instant upload for folder {}", folder);
        List<String> items = new ArrayList<String>();
        String absoluteFolder = new File(folder).getAbsolutePath();
        for (String item : instantUploadSet) {
            String absoluteItem = new File(item).getAbsolutePath();
            // With folder /sd/Photos, /sd/Photos/a.jpg is taken and /sd/Photos2/b.jpg is skipped,
            // because the separator is appended before the prefix test.
            if (absoluteItem.equals(absoluteFolder) || absoluteItem.startsWith(absoluteFolder + File.separator)) {
                AppLog.debug("Inside this folder, instant upload it now {}", absoluteItem);
                items.add(item);
            } else {
                AppLog.debug("Outside this folder, skip {}", absoluteItem);
            }
        }
        for (String item : items) {
            instantUploadSet.remove(item);
        }
        return items;
    }

    /**
     * A path already queued is ignored by the set, yet the whole state is still written.
     */
    synchronized void queueForInstantUpload(String localItem) {
        AppLog.debug("Queueing {} for instant upload", localItem);
        instantUploadSet.add(localItem);
        save();
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * Like every setter here, the value reaches storage only on the next save().
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public synchronized int getLastFullSyncStatus() {
        return lastFullSyncStatus;
    }

    public synchronized void setLastFullSyncStatus(int status) {
        this.lastFullSyncStatus = status;
    }

    public synchronized boolean isInstantUploadEnabled() {
        return instantUploadEnabled;
    }

    /**
     * instantUploadEnabled and chargingOnly are never saved, so each process starts with true and
     * false.
     */
    public synchronized void setInstantUploadEnabled(boolean enabled) {
        instantUploadEnabled = enabled;
    }

    public synchronized boolean isChargingOnly() {
        return chargingOnly;
    }

    public synchronized void setChargingOnly(boolean chargingOnly) {
        this.chargingOnly = chargingOnly;
    }

    /**
     * Full-sync and preview modes exclude each other: setting either clears the other and the
     * cancelled flag.
     */
    public static synchronized void setFullSyncMode(boolean fullSyncMode) {
        SyncState.fullSyncMode = fullSyncMode;
        SyncState.previewMode = false;
        SyncState.cancelledMode = false;
    }

    public static synchronized boolean isFullSyncMode() {
        return fullSyncMode;
    }

    public static synchronized void setPreviewMode(boolean previewMode) {
        SyncState.previewMode = previewMode;
        SyncState.fullSyncMode = false;
        SyncState.cancelledMode = false;
    }

    public static synchronized boolean isPreviewMode() {
        return previewMode;
    }

    /**
     * Sets only the cancelled flag, which stays set until the next setFullSyncMode or
     * setPreviewMode call clears it.
     */
    public static synchronized void setCancelledMode() {
        SyncState.cancelledMode = true;
    }

    public static synchronized boolean isCancelledMode() {
        return SyncState.cancelledMode;
    }
}
