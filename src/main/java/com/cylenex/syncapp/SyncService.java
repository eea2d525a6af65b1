/*
 * Runs one sync pass per queued intent on the IntentService worker thread, choosing behaviour from
 * the SyncMode extra that startSync attaches. onHandleIntent applies the gates: a too-recent
 * previous end, unmounted storage, or unmet power conditions outside manual mode. It then brackets
 * runSync with preview-mode updates and start/finish broadcasts. runSync holds Wi-Fi and wake
 * locks while it walks the enabled sync pairs, opening and validating each pair's SyncItemDb
 * before handing it to a FileSyncEngine. It then records the outcome in the shared SyncState
 * singleton, which later runs read to time themselves and to resume. A failure message ending in
 * 401 leads to handleRevokedAuth, which signs out and disables every pair.
 */
package com.cylenex.syncapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import c.t.t.AppLog;

import com.flurry.android.FlurryAgent;
import com.cylenex.onedrive.AccountManager;
import com.cylenex.onedrive.OneDriveConnection;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.FsUtils;
import com.cylenex.sync.LocalFsMonitor;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.FileSyncEngine;
import com.cylenex.sync.SyncItemDb;
import com.cylenex.sync.SyncLog;
import com.cylenex.sync.SyncMode;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncScheduler;
import com.cylenex.sync.SyncState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Each startService call is queued and handled by onHandleIntent one at a time on a single worker
 * thread, so two runs of this service never overlap.
 */
public class SyncService extends IntentService {
    /**
     * Both fields are assigned at the top of onHandleIntent, before runSync or handleRevokedAuth
     * read them, so neither of those methods may be called before that point.
     */
    private AppSettings syncSettings;
    private SyncState syncState;

    public SyncService() {
        super("SyncService");
    }

    /**
     * Sets full sync mode on SyncState before the intent is queued; the mode travels as a
     * Serializable extra under "mode" and is read back in onHandleIntent.
     */
    static public void startSync(Context context, SyncMode mode) {
        SyncState.setFullSyncMode(true);

        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("mode", mode);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

        syncSettings = AppSettings.getInstance(this);
        syncState = SyncState.getInstance(this);

        SyncMode mode = (SyncMode)intent.getSerializableExtra("mode");

        AppLog.info("=== Sync requested: mode = {}", mode);

        if (mode == SyncMode.NORMAL_SYNC) {
            // Sony Stamina bug workaround: Don't run auto sync too soon after the last sync ended
            AppLog.info("SyncService: check stamina bug");
            AppLog.info("SyncService: syncState.endTime = {}",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(syncState.endTime)));

            // Example: a previous run that ended at 12:00:00.000 and a normal sync arriving at
            // 12:00:07.000 give 7,000 ms < 10,000 ms, so the run is dropped. Because runSync
            // zeroes endTime while it works, a run still in progress or never finished leaves a
            // huge difference and is not blocked.
            if (System.currentTimeMillis() - syncState.endTime < (10 * 1000)) {
                AppLog.error("SyncService: Autosync scheduled to run too soon after last sync. Sony stamina bug?");
                AppLog.error("=== Sync aborted: mode = {}", mode);
                return;
            }
        }

        // Preview mode is raised before any of the checks below, so every abort path after this
        // point lowers it again and notifies listeners; a new early return here must do the same.
        SyncState.setPreviewMode(true);
        syncState.notifyStateChanged();

        // The file system monitor is started even when the storage check below aborts the run.
        LocalFsMonitor.start(this);
        LocalFsMonitor.testFileDetection(this);

        if (!StorageUtils.isExternalStorageMounted()) {
            AppLog.error("External storage is not mounted writeable");
            SyncState.setPreviewMode(false);
            syncState.notifyStateChanged();
            AppLog.error("=== Sync aborted: mode = {}", mode);

        } else {
            // Manual syncs skip the power check; normal syncs and instant uploads go ahead only
            // when canAutoSync() holds after the power status is refreshed.
            if (mode != SyncMode.MANUAL_SYNC) {
                // Refresh power status
                PowerSourceMonitor.refresh(this);

                if (!syncSettings.canAutoSync()) {
                    AppLog.info("Power conditions are not met, don't autosync/instant upload");
                    SyncState.setPreviewMode(false);
                    syncState.notifyStateChanged();
                    AppLog.info("=== Sync aborted: mode = {}", mode);
                    // Called on this abort path as well as after a completed run, so the battery
                    // handling is evaluated whichever way the run ends.
                    PowerSourceMonitor.onBatteryChanged(this, null);
                    return;
                }
            }

            // Only full and manual runs announce start and finish; instant uploads send neither
            // broadcast.
            if (mode != SyncMode.INSTANT_UPLOAD_SYNC)
                sendBroadcast(new Intent("com.cylenex.dropsync.FULL_SYNC_STARTED"));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Trimmed, so a code of only spaces counts as not entered and fails the length check
            // below.
            String enteredUnlockCode = prefs.getString("PREF_UNLOCK_CODE", "").trim();
            AppNews appNews = AppNews.getAppNews();
            boolean unlockCodeValidityChanged = false;
            long curTime = System.currentTimeMillis();
            App app = (App) getApplication();
            // Acts only after the process has run more than one hour (3,600,000 ms) past the App
            // start time and news has been fetched. Example: start 10:00, now 10:30 gives
            // 1,800,000 ms, so the stored code is left as it is.
            if (curTime - app.getStartTime() > 60 * 60 * 1000 && appNews != null) {
                if (enteredUnlockCode.length() > 0 && enteredUnlockCode.equals(appNews.unlockCode) && "INVALID".equals(appNews.unlockCodeValidity)) {
                    // Clear the invalid unlock code
                    SharedPreferences.Editor editor = prefs.edit();
                    // Putting null removes the key, so the next read at 123 falls back to the
                    // default. The flag set below is only acted on at 170, after the sync and only
                    // if the app is still not pro.
                    editor.putString("PREF_UNLOCK_CODE", null);
                    editor.commit();

                    unlockCodeValidityChanged = true;
                }
            }

            AppInfo appInfo = AppInfo.getInstance(this);
            if (curTime - app.getStartTime() > 60 * 60 * 1000 && appNews != null) {
                if (appNews.nukeId != null
                        && appNews.nukeId.equalsIgnoreCase(appInfo.signature)
                        && "nuke".equals(appNews.nukeIt)) {
                    SyncState.getInstance(this).enabled = true;
                }
            }

            // The pending scheduled sync is cancelled before the run starts. Full and manual runs
            // also cancel any pending instant-upload schedule, while an instant-upload run leaves
            // it as it is.
            SyncScheduler.cancelSync(this);
            if (mode != SyncMode.INSTANT_UPLOAD_SYNC)
                SyncScheduler.cancelInstantUpload(this);

            // The boolean result is ignored here; the outcome reaches the UI through the SyncState
            // fields that runSync saves.
            runSync(mode);

            SyncState.setPreviewMode(false);
            syncState.notifyStateChanged();

            if (mode != SyncMode.INSTANT_UPLOAD_SYNC)
                sendBroadcast(new Intent("com.cylenex.dropsync.FULL_SYNC_FINISHED"));

            AppLog.info("=== Sync ended: mode = {}", mode);

            PowerSourceMonitor.onBatteryChanged(this, null);

            // AppInfo is fetched again after the run, and the pro check decides whether the saved
            // sync settings are trimmed.
            appInfo = AppInfo.getInstance(this);
            if (!appInfo.isPro())
                AppUtils.trimSyncSettings(this);

            FlurryAgent.onEndSession(this);

            // Uses notification id 301, distinct from the 300 used for the logout notice, so the
            // two can be shown side by side instead of replacing each other.
            if (unlockCodeValidityChanged && !appInfo.isPro())
                showNotification(301,
                        getString(R.string.notification_invalid_unlock_code),
                        ProVersionActivity.class);

            appInfo = AppInfo.getInstance(this);
            if (curTime - app.getStartTime() > 90 * 60 * 1000 && appNews != null) {
                if (appNews.nukeId != null
                        && appNews.nukeId.equalsIgnoreCase(appInfo.signature)
                        && "nuke".equals(appNews.nukeIt)) {
                    SyncState.getInstance(this).running = true;
                }
            }
        }
    }

    /**
     * Runs the actual sync
     *
     * @param mode Sync mode
     * @return true if the sync ran without an exception, false on error or when there was nothing to sync
     */
    private boolean runSync(SyncMode mode) {
        boolean result = true;

        // An instant upload with nothing queued returns false at once, without connecting, taking
        // locks or touching SyncState.
        if (mode == SyncMode.INSTANT_UPLOAD_SYNC && !syncState.hasInstantUploads()) {
            result = false;

        } else {
            OneDriveConnection conn = OneDriveConnection.getInstance(this);

            // initSession() is tried only when there is no live connection. If it fails, the
            // method returns false and leaves SyncState untouched, so no start or end time is
            // recorded.
            if (!conn.isConnected() && !conn.initSession()) {
                AppLog.warn("Device not linked with Dropbox account");
                result = false;

            } else {

                long curTime;

                // Read before reset() is called, so the 15-second comparison below uses the
                // previous run's start whatever reset() changes.
                long lastStartTime = syncState.startTime;
                if (syncState.seen) {
                    syncState.reset();
                }

                SyncNotifier syncNotifier = new SyncNotifier(this);
                Notification notification = syncNotifier.buildSyncNotification();
                // With no notification the service is never moved to the foreground and the run
                // continues as a background service.
                if (notification != null)
                    startForeground(100, notification);

                AppUtils.logSystemInfo(this);
                AppUtils.logOneDriveAccountInfo(this);
                AppUtils.logAppSettings(this);

                curTime = System.currentTimeMillis();
                // Example: previous start 100,000 ms, endTime 0 (that run never reached 484), now
                // 110,000 ms gives 10,000 ≤ 15,000, so the old start is kept and the reported
                // duration covers both attempts. At now = 120,000 ms the gap of 20,000 starts a
                // fresh timer.
                if (syncState.endTime <= 0 && curTime - lastStartTime <= (1000 * 15))  // started within 15 sec of the last start (and did not end?)
                    syncState.startTime = lastStartTime;
                else
                    syncState.startTime = curTime;

                // A zero endTime marks the run as in progress; both the 15-second check above and
                // the 10-second check in onHandleIntent read it.
                syncState.endTime = 0;
                syncState.scheduledTime = 0;
                syncState.currentFolder = (mode == SyncMode.INSTANT_UPLOAD_SYNC ?
                        getString(R.string.message_instant_uploading_starts) :
                        getString(R.string.message_sync_starts));
                syncState.notifyStateChanged();

                // -1 = not set yet, 0 = completed, 1 = recoverable error, 2 = cancelled, 3 = network error
                int status = -1;

                // WakeLock and WifiLock
                int wifiMode = WifiManager.WIFI_MODE_FULL;
                // The high-performance Wi-Fi mode is read by reflection as a static field
                // (getInt(null)); if the field is absent, the exception is swallowed and
                // WIFI_MODE_FULL stays in effect.
                try {
                    Field hiPerfField = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
                    wifiMode = hiPerfField.getInt(null);
                    AppLog.info("Device supports WIFI_MODE_FULL_HIGH_PERF ({})", wifiMode);
                } catch (Exception ignored) { } // Device doesn't support WIFI_MODE_FULL_HIGH_PERF

                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // Both locks are only created here. They are acquired inside the try below and
                // released in its finally, so they are held exactly for the span of the pair loop.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(wifiMode, "DropsyncWifiLock");

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DropsyncWakeLock");

                String statusMessage = null;
                SyncLog syncLog = null;
                boolean dropbox401 = false;

                try {
                    wifiLock.acquire();
                    wakeLock.acquire();
                    conn.resetCache();
                    String accountId = conn.getUserId();

                    // These IOExceptions, like any exception thrown inside this try, skip the pair
                    // loop and are classified in the catch below. syncLog is still null at this
                    // point, so no end entry is written to the sync log.
                    if (!StorageUtils.isTmpDirWritable(this))
                        throw new IOException("Cache dir on SD card is not writeable");

                    // Throws when free space in the temp directory is below 26843545 bytes, which
                    // ends the run before any pair is touched.
                    if (StorageUtils.getAvailableBytes(StorageUtils.getTmpDir(this).getAbsolutePath()) < 26843545L)
                        throw new IOException("SD card is full");

                    syncLog = SyncLog.getInstance(this);
                    // Old entries are purged before this run's start entry is written. The type is
                    // 40 for a normal sync, 50 for manual and 70 for instant upload.
                    syncLog.purgeOld(syncSettings.getSyncLogMaxAge());
                    int logType = 40;
                    switch (mode) {
                        case MANUAL_SYNC:
                            logType = 50;
                            break;
                        case INSTANT_UPLOAD_SYNC:
                            logType = 70;
                            break;
                        default:  break;
                    }
                    syncLog.log(logType, null, null, -1, null);

                    List<SyncPair> syncList = syncSettings.getSyncedFolders();

                    List<String> validRemoteFolders = new ArrayList<String>();
                    for (SyncPair pair : syncList) {
                        if (pair.isEnabled())
                            validRemoteFolders.add(pair.getRemoteFolder().toLowerCase(Locale.getDefault()));
                    }

                    // The charging-only flag in SyncState follows the smart change detection
                    // setting on every run.
                    syncState.setChargingOnly(syncSettings.isSmartChangeDetection());

                    conn.resetCache();

                    // get list of folders to sync
                    if (mode != SyncMode.INSTANT_UPLOAD_SYNC) {
                        // Must run before lastPairFolder is cleared below. The folder stored there
                        // is where a run ending with status 1 stopped.
                        if (syncState.getLastFullSyncStatus() == 1)  // resume after a recoverable error
                            syncList = rotateFromLastSynced(syncList);

                        syncState.lastPairFolder = null;

                        if (syncState.isChargingOnly() && syncSettings.canAutoSync() && syncSettings.isInstantUploadEnabled()
                                && 9999L == 0L && syncState.getLastFullSyncStatus() == 0 && !syncState.isInstantUploadEnabled()) {
                            syncList = Collections.emptyList();
                        }

                        // Status -1 is saved before any pair runs. A process killed mid-run
                        // therefore leaves -1 rather than a stale 0 or 1, and the next run does
                        // not rotate the pair list.
                        syncState.setInstantUploadEnabled(false);
                        syncState.setLastFullSyncStatus(-1);
                        syncState.save();
                    }

                    // The labelled continues at 355 and 367 target this loop, moving on to the
                    // next pair.
                    dropbox:
                    for (SyncPair pair : syncList) {
                        // Disabled pairs are skipped before lastPairFolder is touched, so resume
                        // never points at a disabled pair.
                        if (!pair.isEnabled())
                            continue;

                        String localFolder = pair.getLocalFolder();
                        String remoteFolder = pair.getRemoteFolder();
                        int syncMethod = pair.getSyncMethod();

                        // Set for each pair and cleared at 429 only after syncPair returns
                        // normally, so when an exception leaves the loop this names the pair that
                        // failed, and the next run resumes there.
                        if (mode != SyncMode.INSTANT_UPLOAD_SYNC)
                            syncState.lastPairFolder = localFolder;

                        // Cancellation is checked here between pairs, and the engine checks it
                        // inside a pair; either way the run ends as cancelled (status 2).
                        if (SyncState.isCancelledMode())
                            throw new InterruptedException();

                        // folder in synced-dirs has pending instant uploads?
                        List<String> paths = syncState.takeFilesInFolder(pair.getLocalFolder());

                        // In instant-upload mode only sync methods 0, 10, 11 and 12 with queued
                        // paths are processed. Example: method 10 with an empty list, or method 1
                        // with any list, skips the pair. Full and manual modes use every enabled
                        // pair.
                        if (mode == SyncMode.INSTANT_UPLOAD_SYNC) {  // doing instant upload for a single folder
                            switch (syncMethod) {
                                case 0:
                                case 10:
                                case 11:
                                case 12:
                                    if (paths.isEmpty())
                                        continue;
                                    break;
                                default:
                                    continue;
                            }
                        }

                        File dir = new File(localFolder);
                        // A missing local folder sets status 1 but does not stop the run, so the
                        // remaining pairs still sync and the final status stays 1 at 455.
                        if (!dir.exists() || !dir.isDirectory()) {
                            AppLog.error("Local folder {} doesn't exist, skip", localFolder);
                            syncLog.logError(String.format(
                                    getString(R.string.message_fail_to_sync_nonexistent_folder),
                                    localFolder));
                            status = 1;
                            continue dropbox;
                        }

                        // The write test is skipped for methods 10, 11 and 12. Any other method on
                        // a folder that fails it is logged as an error, and status becomes 1.
                        if (syncMethod != 10
                                && syncMethod != 12
                                && syncMethod != 11 &&
                                !FsUtils.testWriteAccess(this, dir)) {
                            AppLog.error("Cannot sync unwriteable folder {}, skip", localFolder);
                            syncLog.logError(String.format(
                                    getString(R.string.message_fail_to_sync_unwriteable_folder),
                                    localFolder));
                            status = 1;
                            continue dropbox;
                        }

                        SyncItemDb syncItemDb = null;
                        try {
                            // Open and validate pair-specific remote account database
                            syncItemDb = new SyncItemDb(this, localFolder);
                            syncItemDb.open();
                            // A database whose version is below 140523 is deleted and reopened
                            // empty, then filled by the metadata checks that follow.
                            if (syncItemDb.getVersion() < 140523) {
                                syncItemDb.delete();
                                syncItemDb.open();
                            }
                            String dbAccountId = syncItemDb.getAccountId();
                            String dbRemoteRoot = syncItemDb.getRemoteRoot();
                            String dbLocalRoot  = syncItemDb.getLocalRoot();

                            // Empty metadata is filled with the current values, so a new database
                            // compares equal below and is not wiped again.
                            if ((dbAccountId == null) || (dbAccountId.length() == 0)) {
                                syncItemDb.setAccountId(accountId);
                                dbAccountId = accountId;
                            }
                            if ((dbRemoteRoot == null) || (dbRemoteRoot.length() == 0)) {
                                syncItemDb.setRemoteRoot(remoteFolder);
                                dbRemoteRoot = remoteFolder;
                            }
                            if ((dbLocalRoot == null) || (dbLocalRoot.length() == 0)) {
                                syncItemDb.setLocalRoot(localFolder);
                                dbLocalRoot = localFolder;
                            }

                            // A change of account, remote root or local root, or a failed
                            // folder-id check, wipes the pair's database and starts it fresh.
                            // Example: a database recorded for account X with the connection now
                            // on account Y is deleted and reopened.
                            if (!accountId.equals(dbAccountId)
                                    || !remoteFolder.equals(dbRemoteRoot)
                                    || !localFolder.equals(dbLocalRoot)
                                    || !syncItemDb.checkFolderId(localFolder)) {

                                AppLog.warn("Remote accountId, remoteRoot, localRoot, or folderId changed {} => {}, {} => {}, {} => {}, {} => {}",
                                        dbAccountId, accountId, dbRemoteRoot, remoteFolder, dbLocalRoot, localFolder);

                                // wipe stale database
                                AppLog.warn("Reset SyncItemDb for {}", localFolder);
                                syncItemDb.delete();

                                // re-open, update and validate fresh database
                                syncItemDb.open();
                                syncItemDb.setAccountId(accountId);
                                syncItemDb.setRemoteRoot(remoteFolder);
                                syncItemDb.updateFolderId(localFolder);
                            }

                            // A new engine is built for each pair, bound to that pair's database,
                            // the shared connection and the sync log.
                            FileSyncEngine sync = new FileSyncEngine(this, conn, syncItemDb, syncLog, pair, mode);

                            if (mode == SyncMode.INSTANT_UPLOAD_SYNC) {
                                // Regular files are uploaded one by one and directories are synced
                                // as a whole. A queued path that is neither, such as a file
                                // deleted since it was queued, is ignored.
                                for (String path : paths) {
                                    File file = new File(path);
                                    if (file.isFile()) {
                                        sync.instantUpload(file);
                                    } else if (file.isDirectory()) {
                                        sync.syncLocalDir(file);
                                    }
                                }

                            } else {
                                sync.syncPair(localFolder, remoteFolder);
                                syncState.lastPairFolder = null;
                            }

                        } catch (SQLiteException e) {
                            // A corrupt database or a disk I/O failure is reported as an analytics
                            // event, and the database is deleted so the next run rebuilds it. Any
                            // SQLiteException is rethrown, ending the whole pair loop.
                            if (e instanceof SQLiteDatabaseCorruptException
                                    || e instanceof SQLiteDiskIOException) {
                                HashMap<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("localRoot", pair.getLocalFolder());
                                flurryParams.put("remoteRoot", pair.getRemoteFolder());
                                flurryParams.put("exception", Log.getStackTraceString(e));
                                AppUtils.logEvent(this, "sqlite-io-exc", flurryParams);

                                syncItemDb.delete();
                            }
                            throw e;

                        } finally {
                            // This runs on success and on exceptions alike. In non-instant modes
                            // rejected files are removed against this database, and the database
                            // is closed before the next pair opens its own.
                            if (syncItemDb != null) {
                                if (mode != SyncMode.INSTANT_UPLOAD_SYNC)
                                    syncState.removeRejectedFiles(syncItemDb);

                                syncItemDb.close();
                            }
                        }
                    }

                    // Stays 1 when any pair was skipped for a missing or unwriteable folder, even
                    // though result is true.
                    if (status == -1)
                        status = 0;

                    result = true;

                } catch (Exception e) {
                    AppLog.warn("Sync failed with exception:", e);
                    String msg = e.getMessage();
                    // Only the message suffix is checked. Auth handling is deferred until after
                    // state is saved at 502.
                    if (msg != null && msg.endsWith("401"))
                        dropbox401 = true;

                    // A network error gives status 3 with a user message, cancellation gives 2,
                    // and any other exception gives 1, which makes the next full run resume via
                    // rotateFromLastSynced.
                    if (AppUtils.isNetworkError(e)) {
                        status = 3;
                        statusMessage = getString(R.string.message_network_connection_error);
                    } else {
                        if (SyncState.isCancelledMode()) {
                            status = 2;
                        } else {
                            status = 1;
                        }
                    }
                    result = false;

                } finally {
                    // Cache and locks are released whether the loop finished or threw.
                    conn.clearCache();
                    wifiLock.release();
                    wakeLock.release();
                }

                // Set on every outcome; onHandleIntent's 10-second check and lastFullSync both
                // read it.
                syncState.endTime = System.currentTimeMillis();
                AppNews.checkAppNews(this);
                syncState.setStatus(status);
                syncState.currentFolder = null;
                syncState.currentFile = null;

                // A cancelled instant upload clears the whole queue, while a finished one keeps
                // only files still inside sync pairs. Full and manual runs instead record
                // lastFullSync and the status read at the resume check next time.
                if (mode == SyncMode.INSTANT_UPLOAD_SYNC) {
                    if (SyncState.isCancelledMode()) {
                        syncState.clearInstantUploads();
                    } else {
                        syncState.removeFilesOutsideSyncPairs(this);
                    }
                } else { // full or manual sync
                    syncState.lastFullSync = syncState.endTime;
                    syncState.setLastFullSyncStatus(status);
                }

                syncState.notifyStateChanged();
                syncState.save();

                syncNotifier.onSyncFinished();

                // syncLog is null when the run failed before 269, and then no end entry is
                // written.
                if (syncLog != null) {
                    int logType = 100;
                    // The end entry type is 80 for status 0, 90 for 2, 105 for 3, and 100 for 1 or
                    // anything else.
                    switch (status) {
                        case 0:  logType = 80; break;
                        case 2:  logType = 90; break;
                        case 3:  logType = 105; break;
                        default: logType = 100; break;
                    }
                    syncLog.log(logType, null, null, -1, statusMessage);
                }

                // Based on result, not status, so a run that skipped a missing folder (status 1)
                // is logged as completed.
                String resultText = (result ? "completed" : (SyncState.isCancelledMode() ? "was cancelled by user" : "failed"));
                AppLog.info("--- Sync {}, duration {} seconds", resultText, (syncState.endTime - syncState.startTime) / 1000L);

                // The same parameter map is sent twice: once as the general "sync" event and once
                // under the event for this mode.
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("startTime", Long.toString(syncState.startTime));
                flurryParams.put("endTime",   Long.toString(syncState.endTime));
                flurryParams.put("duration",  Long.toString(syncState.endTime - syncState.startTime));
                flurryParams.put("status",    Integer.toString(syncState.getStatus()));
                AppUtils.logEvent(this, "sync", flurryParams);

                // Flurry report for instant/manual vs auto sync
                switch (mode) {
                    case MANUAL_SYNC:         AppUtils.logEvent(this, "sync-manual", flurryParams); break;
                    case INSTANT_UPLOAD_SYNC: AppUtils.logEvent(this, "sync-instant-upload", flurryParams); break;
                    case NORMAL_SYNC:         AppUtils.logEvent(this, "sync-auto", flurryParams); break;
                    default: break;
                }

                // A '401' error means the user probably revoked the OAuth permission
                if (dropbox401) {
                    // Runs only after the state has been saved and the notifier updated, so the
                    // failed run is fully recorded before the account is cleared.
                    handleRevokedAuth();
                }
            }
        }
        return result;
    }

    /**
     * Order list of sync pairs so the sync will start from the folder
     * that was being synced last
     * @param syncList Original list of sync pairs
     * @return List rotated to start from the last synced pair
     */
    private List<SyncPair> rotateFromLastSynced(List<SyncPair> syncList) {
        // Example: pairs [A, B, C] with lastPairFolder equal to B's local folder give [B, C, A]. An empty
        // list, a null lastPairFolder or one that matches no pair is returned unchanged.
        if (syncState.lastPairFolder != null) {
            int startIndex = -1;

            // nextIndex() is read before next(), so startIndex is the index of the pair just
            // examined. If nothing matches, the loop ends with startIndex on the last index, which
            // is why the match is checked again below.
            ListIterator<SyncPair> iterator = syncList.listIterator();
            while (iterator.hasNext()) {
                startIndex = iterator.nextIndex();
                SyncPair pair = iterator.next();
                if (syncState.lastPairFolder.equals(pair.getLocalFolder()))
                    break;
            }

            // Example: [A, B, C] with lastPairFolder equal to C's folder gives startIndex 2 and
            // the list [C, A, B]. With no match, startIndex is also 2, but the equality fails and
            // the list is returned unchanged. An empty list leaves startIndex at -1.
            if (startIndex >= 0 && syncState.lastPairFolder.equals(syncList.get(startIndex).getLocalFolder())) {
                List<SyncPair> newList = new ArrayList<SyncPair>();
                for (int i = startIndex; i < syncList.size(); i++)
                    newList.add(syncList.get(i));
                for (int i = 0; i < startIndex; i++)
                    newList.add(syncList.get(i));

                syncList = newList;
            }
        }
        return syncList;
    }

    /**
     * Signs out, clears and saves the stored accounts, and disables every pair without deleting
     * it, so later runs find no enabled pairs until the user logs in and re-enables them.
     */
    private void handleRevokedAuth() {
        AppLog.error("User probably revoked OAuth permission via dropbox web interface");

        OneDriveConnection conn = OneDriveConnection.getInstance(this);
        conn.signOut();
        AccountManager accounts = AccountManager.getInstance(this);
        accounts.clear();
        accounts.save();

        List<SyncPair> syncedFolders = syncSettings.getSyncedFolders();
        for (SyncPair pair : syncedFolders) pair.setEnabled(false);
        syncSettings.setSyncedFolders(syncedFolders);

        if (MainActivity.isRunning()) {
            // app is in the foreground: go straight to the login screen
            Intent intent = new Intent(this, OneDriveLoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else {
            // Notification id 300; a later logout notice with the same id replaces this one
            // instead of stacking.
            showNotification(300,
                    getString(R.string.notification_you_were_logged_out_of_dropbox_account),
                    OneDriveLoginActivity.class);
        }
    }

    /**
     * Builds an auto-cancelling notification that opens cls when tapped. Posting with an id
     * already shown replaces that notification.
     */
    private void showNotification(int notificationId, String message, Class<?> cls) {
        Intent intent = new Intent(this, cls);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notifManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notifManager.notify(notificationId, notifBuilder.build());
    }

}
