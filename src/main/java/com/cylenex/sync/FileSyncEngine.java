package com.cylenex.sync;

import android.content.Context;

import c.t.t.AppLog;
import cloud.sync.common.InvalidRequestException;
import cloud.sync.common.RemoteConnection;
import cloud.sync.common.RemoteEntry;
import cloud.sync.common.ConnectionException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/*
 * Partial sync logic, only take care of a single local <=> remote pair
 */

public class FileSyncEngine {

    final SyncPair settings;
    final SyncLog notifier;
    final SyncItemDb syncItemDb;
    private final Context appContext;
    private final RemoteConnection remoteClient;
    private final SyncState syncStatus;
    private final ChangeDetector changeDetector;
    private final FileSyncer actionExecutor;
    private final boolean manualSync;   // manual or auto sync
    private String currentFolder;   // resume sync in the event of crash

    public FileSyncEngine(Context context, RemoteConnection remoteClient, SyncItemDb syncItemDb, SyncLog notifier, SyncPair settings, SyncMode syncMode) {
        // The application context is kept, not the caller's context, because the engine and its
        // helpers hold on to it for the whole sync.
        this.appContext = context.getApplicationContext();
        this.remoteClient = remoteClient;
        this.syncItemDb = syncItemDb;
        this.notifier = notifier;
        this.settings = settings;
        this.manualSync = (syncMode == SyncMode.MANUAL_SYNC);
        this.syncStatus = SyncState.getInstance(context);
        // The sync routines are split up to different classes:
        this.changeDetector = new ChangeDetector(this.appContext, this, this.syncItemDb, this.notifier, this.settings);
        this.actionExecutor = new FileSyncer(this.appContext, this, this.remoteClient, this.syncItemDb, this.notifier, this.settings);
    }


    /**
     * Syncs one local/remote folder pair recursively. For sync methods 10, 11 and 12, the local
     * write-access test is skipped. On success, the resume folder is cleared. On an exception, it
     * keeps the folder where the sync stopped.
     */
    public void syncPair(final String localFolder, final String remoteFolder) throws Exception {

        AppLog.debug("Processing {} <=> {}", localFolder, remoteFolder);
        long syncStart = System.currentTimeMillis();

        // Here the value is only logged. resumeOrder uses it to reorder subfolders.
        if (syncStatus.folder != null) {
            AppLog.debug("Previous sync failed in folder {}", syncStatus.folder);
        }

        // For manual syncs this flag is true, which makes checkInterruptedOrPowerSourceChanged
        // skip its power and network test.
        syncStatus.manualSync = this.manualSync;

        try {
            // write access is only tested for the other sync methods
            if (settings.getSyncMethod() == 10 || settings.getSyncMethod() == 12 || settings.getSyncMethod() == 11 ||
                    FsUtils.testWriteAccess(this.appContext, new File(localFolder))) {
                syncFolder(localFolder, remoteFolder);
            } else {
                AppLog.error("We need write permission to {} but we don't have it, skip", localFolder);
            }

            this.currentFolder = null;
        } finally {
            // on exception save the current folder for resume operations on next run
            syncStatus.folder = this.currentFolder;
            syncStatus.manualSync = false;
            AppLog.debug("({} ms) Processed {} <=> {}", System.currentTimeMillis() - syncStart, localFolder, remoteFolder);
        }
    }

    /**
     * Uploads one local file outside a full scan. It does nothing for folders, unchanged files,
     * internal or excluded files, and files changed on both sides.
     */
    public void instantUpload(File localFile) throws ConnectionException {

        if (localFile.isDirectory() || !settings.shouldUpload(localFile)) {
            return;
        }

        String relativePath = settings.getLocalRelativePath(localFile.getPath());
        String remoteDir = this.settings.getRemoteFolderWithSlash() + settings.getLocalRelativePath(localFile.getParent());
        // A single trailing slash is stripped, but a lone "/" is left as is. For example, "/A/B/"
        // becomes "/A/B".
        if (remoteDir.length() > 1 && remoteDir.endsWith("/")) remoteDir = remoteDir.substring(0, remoteDir.length() - 1);
        String remotePath = remoteDir + "/" + localFile.getName();

        if (settings.isInternalFile(localFile)) {
            // internal files are never uploaded
            return;
        }

        if (this.settings.isExcluded(remotePath)) {
            AppLog.debug("Remote file/folder {} would match exclude pattern, skip", remotePath);
            this.notifier.log(150, localFile.getAbsolutePath(), null, localFile.length(), null);
            return;
        }

        // check if it has changed since the last sync, if not, do nothing
        SyncRecord knownItem = this.syncItemDb.findLocalItem(localFile.getParent(), localFile.getName());
        // A file with a database record and no local change needs no remote lookup.
        if (knownItem != null && !knownItem.isLocalChanged(localFile)) {
            AppLog.debug("Local file {} hasn't changed, do nothing", localFile);
            return;
        }

        // check if the remote file exists (and it's changes to decide if we overwrite remote changes with change of local file)
        RemoteEntry remoteFile = this.remoteClient.getEntryMetadata(this.settings.getRemoteFolderWithSlash() + relativePath);
        // A remote entry marked deleted is handled exactly like a missing one.
        if (remoteFile != null && remoteFile.isDeleted()) {
            remoteFile = null;
        }

        // Upload happens when the file is new locally and absent remotely, or changed locally
        // while the remote copy is absent or unchanged since the last sync.
        if (knownItem == null) {
            // we've never seen this file before
            if (remoteFile != null) {
                AppLog.debug("Instant upload: new on local, exists on remote, conflict, skip {} <=> {}", localFile.getPath(), this.settings.getRemoteFolderWithSlash() + relativePath);
                return;
            } else {
                AppLog.debug("Instant upload: new on local, doesn't exist on remote, upload {} => {}", localFile.getPath(), this.settings.getRemoteFolderWithSlash() + relativePath);
                // carry on and upload
            }
        } else if (!knownItem.isLocalChanged(localFile)) {
            // we have seen this file before but it hasn't changed on local file system
            return;
        } else {
            // we have seen this file before and it changed
            if (remoteFile == null) {
                AppLog.debug("Instant upload: we've seen this file and we know it changed but it doesn't exist on dropbox, upload {} => {}", localFile.getPath(), this.settings.getRemoteFolderWithSlash() + relativePath);
                // and carry on and upload
            } else if (knownItem.isRemoteChanged(remoteFile)) {
                AppLog.debug("Instant upload: file changed on both sides, skip {} <=> {}", localFile.getPath(), this.settings.getRemoteFolderWithSlash() + relativePath);
                // we have a conflict, let the user decide what to do
                return;
            } else {
                AppLog.debug("Instant upload: we've seen this file and it changed, remote stayed the same, upload {} => {}", localFile.getPath(), this.settings.getRemoteFolderWithSlash() + relativePath);
                // and carry on and upload
            }
        }

        // init the state variables used to estimate remaining sync time and progress bars
        syncStatus.uploadStartTime = System.currentTimeMillis();
        syncStatus.downloadStartTime = 0;
        syncStatus.uploadSizeThisRound = 0;
        syncStatus.uploadSizeReported = 0;

        // An unreadable file is reported and left without a database record, so it is seen again
        // next time.
        if (!localFile.canRead()) {
            AppLog.warn("{} unreadable, either user just deleted it or something weird with file permissions", localFile.getPath());
            this.notifier.log(130, localFile.getAbsolutePath(), null, localFile.length(), this.appContext.getString(SyncStringResources.message_file_unreadable));
        } else if (localFile.length() > this.settings.getMaxUploadSize()) {
            AppLog.warn("{} too large {}, skip", localFile.getPath(), SyncState.formatBytes(localFile.length()));
            this.notifier.log(140, localFile.getAbsolutePath(), null, localFile.length(), null);
        } else {
            AppLog.debug("Instant uploading {} {} ...", localFile.getName(), SyncState.formatBytes(localFile.length()));

            this.syncStatus.currentFolder = String.format(this.appContext.getString(SyncStringResources.message_instant_uploading), SyncState.formatBytes(localFile.length()));
            this.syncStatus.currentFile = localFile.getPath();
            this.syncStatus.progressPercent = 0;
            this.syncStatus.notifyStateChanged();

            // for upload progress estimations
            long uploadedSizeBytes = localFile.length();
            long uploadStartTime = System.currentTimeMillis();

            // Service errors are logged and end this upload. A vanished local file ends silently.
            // Any other ConnectionException propagates to the caller.
            try {
                this.remoteClient.uploadFile(remoteDir, localFile);
            } catch (InvalidRequestException e) {
                AppLog.error("Failed to upload {} => {}", localFile.getPath(), remoteDir, e);
                this.notifier.logType(30, e.getLocalizedMessage());
                return;
            } catch (ConnectionException ex) {
                if (ex.getCause() instanceof FileNotFoundException) {
                    AppLog.warn("User deleted file under our feet {}", localFile.getPath());
                    return;
                } else
                    throw ex;
            }

            RemoteEntry uploadedRemoteFile = this.remoteClient.getEntryMetadata(this.settings.getRemoteFolderWithSlash() + relativePath);
            // Without metadata no record is saved, so the file still counts as changed on the next
            // run.
            if (uploadedRemoteFile == null) {
                AppLog.error("Huh? Cannot fetch metadata for the file we just uploaded {} => {}", localFile.getPath(), this.settings.getRemoteFolderWithSlash() + relativePath);
                this.notifier.log(130, localFile.getAbsolutePath(), null, localFile.length(), this.appContext.getString(SyncStringResources.message_dropbox_rejects_too_large_file));
                return;
            }

            // If the server reports an inexact size that is larger, only a warning is logged. For
            // a 1000-byte file, an inexact 1024 only warns, while 900 or an exact 1024 is reported
            // and no record is saved.
            long uploadFileSizeDiff = uploadedRemoteFile.getSize() - uploadedSizeBytes;
            if ((!uploadedRemoteFile.isExactSize() && uploadFileSizeDiff > 0)) {
                AppLog.warn("File was uploaded successfully but server reports incorrect file size {} ({}) => {} ({})", localFile.getPath(), localFile.length(), this.settings.getRemoteFolderWithSlash() + relativePath, uploadedRemoteFile.getSize());
                // Don't notify user
            } else if (uploadedRemoteFile.getSize() != uploadedSizeBytes) {
                AppLog.error("File was uploaded successfully but server reports bad file size {} ({}) => {} ({})", localFile.getPath(), localFile.length(), this.settings.getRemoteFolderWithSlash() + relativePath, uploadedRemoteFile.getSize());
                // Notify user
                this.notifier.log(130, localFile.getAbsolutePath(), null, localFile.length(), this.appContext.getString(SyncStringResources.message_dropbox_rejects_too_large_file));
                return;
            }

            // The record is looked up again, and a new one is created only when none exists.
            knownItem = this.syncItemDb.findLocalItem(localFile.getParent(), localFile.getName());
            if (knownItem == null) {
                knownItem = new SyncRecord();
            }

            knownItem.updateFromLocal(localFile);
            knownItem.updateFromRemote(uploadedRemoteFile);
            knownItem.lastSyncTime = System.currentTimeMillis();
            this.syncItemDb.saveItem(knownItem);

            this.notifier.log(120, localFile.getPath(), uploadedRemoteFile.getPath(), localFile.length(), null);
            // sync method 11 deletes the local file after upload
            if (this.settings.getSyncMethod() == 11) {
                // The deletion is counted and logged only when it succeeds.
                if (FsUtils.deleteFile(this.appContext, localFile)) {
                    this.syncStatus.localDeletedFiles += 1;
                    this.notifier.log(210, localFile.getPath(), null, localFile.length(), null);
                }
            }

            this.syncStatus.uploadFiles += 1;
            this.syncStatus.progressPercent = 100;
            this.syncStatus.notifyStateChanged();
            AppLog.debug("Uploaded {} {} {}", localFile.getName(), SyncState.formatBytes(localFile.length()), SyncState.formatBytesPerSecond(localFile.length() * 1000 / Math.max(1, System.currentTimeMillis() - uploadStartTime)));
        }
    }

    /*
     * Upload everything in a subtree
     */
    public void syncLocalDir(File dir) throws ConnectionException {
        // listFiles() returns null for a non-directory or on an I/O error. That case, like an
        // empty folder, uploads nothing.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                this.instantUpload(file);
            } else if (file.isDirectory()) {
                // Files are filtered inside instantUpload. Folders are filtered here, so a
                // rejected folder's whole subtree is skipped.
                if (this.settings.shouldUpload(file)) {
                    syncLocalDir(file);
                }
            }
        }
    }

    // check if sync process was interrupted, currently only support graceful shutdown and power source change
    void checkInterruptedOrPowerSourceChanged() throws InterruptedException {
        if (SyncState.isCancelledMode()) {
            // user asked us to stop
            throw new InterruptedException();
        }

        // Manual syncs skip this check and are stopped only by cancellation.
        if (!this.syncStatus.manualSync) {
            // check power and network conditions
            PowerSourceMonitor.refreshPowerState(this.appContext, true);

            if (!this.settings.isSyncAllowed()) {
                this.notifier.logInfo(this.appContext.getString(SyncStringResources.message_stop_autosync_power_network_conditions_are_not_met));
                throw new InterruptedException();
            }
        }
    }

    private void syncFolder(final String localFolder, final String remoteFolder) throws Exception {

        AppLog.debug("(------) Entering {} <=> {}", localFolder, remoteFolder);
        // This is recorded on entry to each folder. If an exception leaves the recursion,
        // syncPair's finally block stores the deepest folder entered into syncStatus.folder so
        // that resumeOrder can start there next run.
        this.currentFolder = localFolder;

        this.syncStatus.currentFolder = this.appContext.getString(SyncStringResources.message_processing);
        this.syncStatus.currentFile = localFolder;
        this.syncStatus.notifyStateChanged();

        final File dir = new File(localFolder);

        // A plain file where a folder is expected is skipped. A folder that does not exist locally
        // goes on with an empty listing.
        if (dir.exists() && !dir.isDirectory()) {
            AppLog.warn("{} is not a directory, skip", localFolder);
            return;
        }

        long availableBytes = StorageUtils.getAvailableBytes(this.settings.getLocalFolderWithSlash());
        // The threshold is 32 * 1024 * 1024 = 33,554,432 bytes. Throwing here aborts the whole
        // pair before any delete or download runs, and currentFolder is kept for resuming.
        if (availableBytes < 32 * 1024 * 1024) {
            AppLog.error("Local SD card is almost full, only {} bytes left. Don't sync until user frees up some space", availableBytes);
            this.notifier.logError(this.appContext.getString(SyncStringResources.message_device_storage_is_full));
            // Interrupt sync, don't delete files until user has a chance to fix her problem
            throw new Exception("Local SD card is full");
        }

        List<File> localEntries = listLocalEntries(dir, remoteFolder);
        List<RemoteEntry> remoteEntries;
        try {
            remoteEntries = listRemoteEntries(remoteFolder);
        }
        catch (ConnectionException ex) {
            AppLog.error("Failed to get remote entries {}", remoteFolder, ex);
            // folder doesn't exist or something weird
            int trailingSpacePos;
            // This finds a folder name ending in a space. For "/A /B", indexOf(" /") = 2 and "/A "
            // is reported. For "/A/B ", the position is 4 and the whole path is reported.
            if (remoteFolder.endsWith(" ")) {
                trailingSpacePos = remoteFolder.length() - 1;
            } else {
                trailingSpacePos = remoteFolder.indexOf(" /");
            }

            if (trailingSpacePos >= 0 && trailingSpacePos < remoteFolder.length()) {
                // A folder with a trailing space is reported and skipped instead of rethrown, so
                // sibling folders still sync.
                this.notifier.log(170, localFolder, remoteFolder.substring(0, trailingSpacePos + 1), -1, this.appContext.getString(SyncStringResources.message_cannot_download_folder_with_trailing_space_in_name));
                return;
            }

            // remote folder temporarily unavailable or non-existent!
            throw ex;
        }

        // listRemoteEntries returns null only when the remote folder does not exist. An empty list
        // means it exists but is empty.
        boolean dirExistedRemotely = (remoteEntries != null);
        if (!dirExistedRemotely) {
            // initialize dir listing
            remoteEntries = Collections.unmodifiableList(new ArrayList<>());

            // The local database file is removed only when the missing remote folder is the pair's
            // root, not a subfolder.
            if (remoteFolder.equals(this.settings.getRemoteFolder())) {
                // sync pair target folder doesn't exist at the remote end, clean up local
                File localDb = SyncItemDb.getDbFile(this.appContext, this.settings.getLocalFolderWithSlash());
                if (localDb.exists()) {
                    AppLog.debug("Remote dir completely gone but we have SyncItemDb on local, delete it {}", localDb.getPath());
                    if (!localDb.delete()) {
                        AppLog.error("Failed to delete {}", localDb.getPath());
                    }
                }
            }
        }

        // list of user subdirs to recurse into
        SortedSet<String> subdirs = new TreeSet<>();

        // detect renames as well
        TreeMap<String, String> renamedItems = new TreeMap<>();

        // first, check for new remote files, download or upload and remove from the localEntries
        List<RemoteEntry> newRemoteFiles = new ArrayList<>();
        List<File> newLocalFiles = new ArrayList<>();
        List<File> deletedLocalFiles = new ArrayList<>();
        List<RemoteEntry> deletedRemoteFiles = new ArrayList<>();

        // remote entries keyed by their lowercased path
        Map<String, RemoteEntry> remoteEntriesMap = new HashMap<>();
        for (RemoteEntry remoteEntry : remoteEntries) {
            // Keys are lowercased with the default locale so that local names can be matched
            // case-insensitively. Remote entries differing only in case collide, and the later one
            // wins.
            remoteEntriesMap.put(remoteEntry.getPath().toLowerCase(Locale.getDefault()), remoteEntry);
        }

        // Each detector fills lists that later detectors receive as input, for example
        // findNewLocal gets newRemoteFiles from findNewRemote. Keep this order.
        this.changeDetector.collectDownloads(newRemoteFiles, newLocalFiles, deletedRemoteFiles, remoteEntries, subdirs, renamedItems);
        this.changeDetector.collectUploads(newLocalFiles, newRemoteFiles, deletedLocalFiles, localEntries, renamedItems, subdirs, remoteEntriesMap);
        this.changeDetector.collectLocalDeletes(deletedLocalFiles, localEntries, remoteEntriesMap);
        this.changeDetector.collectRemoteDeletes(deletedRemoteFiles, remoteEntries);

        // don't act on the collected changes or recurse into subfolders if the scan is cancelled
        if (this.syncStatus.running) return;

        // Deletions run before downloads and uploads. Rename conflicts are checked after
        // downloads, when the new local names can already exist.
        this.actionExecutor.deleteLocalFiles(deletedLocalFiles);
        this.actionExecutor.deleteRemoteFiles(deletedRemoteFiles);
        this.actionExecutor.downloadFiles(dir, newRemoteFiles, newLocalFiles, renamedItems);
        warnRenameConflicts(renamedItems);
        this.actionExecutor.uploadFiles(remoteFolder, newLocalFiles);

        // Subfolders are visited in sorted order, rotated so that a previously interrupted folder
        // comes first.
        List<String> subdirList = resumeOrder(subdirs);
        // Recurse into subdirs. If errors in subfolder, carry on to the next subfolder - don't skip the whole operation
        for (String subdir : subdirList) {
            // This check runs between subfolders. InterruptedException is not caught below, so it
            // stops the whole recursion.
            checkInterruptedOrPowerSourceChanged();
            try {
                AppLog.debug("Recurse into subdir {}", subdir);
                syncFolder(this.settings.getLocalFolderWithSlash() + subdir, this.settings.getRemoteFolderWithSlash() + subdir);
            } catch (InvalidRequestException e) {
                AppLog.error("Failed to sync subdir {} <=> {}", this.settings.getLocalFolderWithSlash() + subdir, this.settings.getRemoteFolderWithSlash() + subdir, e);
                this.notifier.logType(30, e.getLocalizedMessage());
            } catch (java.lang.StackOverflowError overflow) {
                AppLog.error("Too many nested subfolder levels (filesystem corruption?) {} <=> {}", this.settings.getLocalFolderWithSlash() + subdir, this.settings.getRemoteFolderWithSlash() + subdir, overflow);
            }
        }

        // synced all new local files, deleted remote files, renamed files etc., now update the last sync times for this folder

        if (dirExistedRemotely && dir.exists() && subdirs.isEmpty() && deletedLocalFiles.isEmpty() &&
                deletedRemoteFiles.isEmpty() && newRemoteFiles.isEmpty() && newLocalFiles.isEmpty()) {
            // Finally, nothing to do, this is a leaf folder and no change made
            AppLog.debug("No change made in leaf folder: {}", dir.getPath());
            return;
        }

        RemoteEntry remoteEntryMetadata = this.remoteClient.getEntryMetadata(remoteFolder);
        if (remoteEntryMetadata != null && remoteEntryMetadata.isDeleted()) {
            remoteEntryMetadata = null;
        }

        SyncRecord thisItem = this.syncItemDb.findRemoteItemByPath(remoteFolder);
        // This covers each case where the folder exists on one side but has no record or is
        // missing on the other. The actions depend on whether a record exists and on the sync
        // method.
        if (dir.exists()) {
            if (thisItem != null) {
                // The slash is appended before comparing so that "/x/Sync" and "/x/Sync/" both
                // count as the pair's root, case-insensitively. The root is never deleted.
                if (remoteEntryMetadata == null && (this.settings.getSyncMethod() == 0 || this.settings.getSyncMethod() == 22)
                        && !(localFolder.endsWith("/") ? localFolder : localFolder + "/").equalsIgnoreCase(this.settings.getLocalFolderWithSlash())) {
                    // remote folder is gone: delete the local dir only if empty,
                    // and never the root folder of the sync pair
                    String[] dirEntries = dir.list();
                    // dir.list() returns null on an I/O error. In that case, and for a non-empty
                    // folder, nothing is deleted.
                    if (dirEntries != null && dirEntries.length == 0) {
                        FsUtils.deleteFile(this.appContext, dir);
                        this.syncItemDb.deleteItem(thisItem);
                        AppLog.debug("Local folder deleted {}", dir.getPath());
                        this.notifier.log(210, dir.getPath(), null, 0, null);
                        this.syncStatus.localDeletedFiles += 1;
                        this.syncStatus.notifyStateChanged();
                    }
                }
            } else if (remoteEntryMetadata == null && (this.settings.getSyncMethod() == 0 || this.settings.getSyncMethod() == 12 || this.settings.getSyncMethod() == 10)) {
                // the folder exists locally but was never synced and doesn't exist on remote, create it on remote
                this.remoteClient.createFolder(remoteFolder);
                // Metadata is fetched again after creating the folder, because the record saved
                // below needs the remote side's details.
                remoteEntryMetadata = this.remoteClient.getEntryMetadata(remoteFolder);
                if (remoteEntryMetadata == null) {
                    AppLog.error("Huh? Cannot fetch metadata for the folder we just created {}", remoteFolder);
                } else {
                    AppLog.debug("Remote folder created {}", remoteEntryMetadata.getPath());
                    this.notifier.log(110, dir.getPath(), null, 0, null);
                    this.syncStatus.uploadFiles += 1;
                    this.syncStatus.notifyStateChanged();
                }
            }
        } else if (thisItem != null) {
            // local folder is gone: delete the remote dir only if empty,
            // and never the root folder of the sync pair
            if (remoteEntryMetadata != null && (this.settings.getSyncMethod() == 0 || this.settings.getSyncMethod() == 12)
                    && !(remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/").equalsIgnoreCase(this.settings.getRemoteFolderWithSlash())) {
                List<RemoteEntry> children = this.remoteClient.listFolder(remoteFolder, false);
                if (children == null) {
                    children = new ArrayList<>();
                }

                // Entries marked deleted are dropped, so a folder holding only deleted markers
                // counts as empty and can be removed.
                ListIterator<RemoteEntry> iter = children.listIterator();
                while (iter.hasNext()) {
                    RemoteEntry entry = iter.next();
                    if (entry.isDeleted()) {
                        iter.remove();
                    }
                }

                if (children.isEmpty()) {
                    this.remoteClient.deleteEntry(remoteFolder);
                    this.syncItemDb.deleteItem(thisItem);
                    AppLog.debug("Remote folder deleted {}", remoteFolder);
                    this.notifier.log(200, null, remoteFolder, 0, null);
                    this.syncStatus.remoteDeletedFiles += 1;
                    this.syncStatus.notifyStateChanged();
                }
            }

        } else if (remoteEntryMetadata != null && (this.settings.getSyncMethod() == 0 || this.settings.getSyncMethod() == 22 || this.settings.getSyncMethod() == 20)) {
            // remote folder exists but was never synced - create it here
            if (FsUtils.makeDirectory(this.appContext, dir)) {
                AppLog.debug("Local folder created {}", dir.getPath());
                this.notifier.log(160, null, remoteEntryMetadata.getPath(), 0, null);
                this.syncStatus.downloadFiles += 1;
                this.syncStatus.notifyStateChanged();
            } else {
                AppLog.error("Can't create local folder {}", dir.getPath());
                this.notifier.log(170, null, remoteEntryMetadata.getPath(), 0, null);
            }
        }

        // A folder record is kept only while the folder exists on both sides. Otherwise any old
        // record is removed.
        if (remoteEntryMetadata != null && dir.exists()) {
            AppLog.debug("Updating sync timestamp in db for {}", dir);
            thisItem = thisItem != null ? thisItem : new SyncRecord();
            thisItem.updateFromLocal(dir);
            thisItem.updateFromRemote(remoteEntryMetadata);
            thisItem.lastSyncTime = System.currentTimeMillis();
            this.syncItemDb.saveItem(thisItem);
        } else if (thisItem != null) {
            // folder missing on one side - no longer relevant to us
            this.syncItemDb.deleteItem(thisItem);
        }
    }


    // if sync operation was interrupted, continue from the folder where sync was interrupted
    private List<String> resumeOrder(SortedSet<String> items) {
        List<String> subdirList = new ArrayList<>(items);

        // if previous sync failed due to crash or interruption, sync folders in an order that starts from the folder where operation stopped last time
        if (this.syncStatus.folder != null) {
            // If the loop finds no match, resumePos ends at the last index.
            int resumePos = -1;
            ListIterator<String> it = subdirList.listIterator();
            while (it.hasNext()) {
                resumePos = it.nextIndex();
                // This compares the saved folder by prefix. For subdirs [a, b, c] and a saved
                // root+"b/x", resumePos is 1 and the order becomes [b, c, a].
                if (this.syncStatus.folder.startsWith(this.settings.getLocalFolderWithSlash() + it.next())) {
                    break;
                }
            }

            // reorder items starting from (and including) the resume pos
            if (resumePos >= 0 && resumePos < subdirList.size()) {
                AppLog.debug("Previous sync failed, continue syncing from {}", subdirList.get(resumePos));
                List<String> newItems = new ArrayList<>(subdirList.size());
                for (int i = resumePos; i < subdirList.size(); i++) newItems.add(subdirList.get(i));
                for (int i = 0; i < resumePos; i++) newItems.add(subdirList.get(i));
                subdirList = newItems;

            }
        }

        return subdirList;
    }


    // getters - not allow write access to other classes
    RemoteConnection getRemoteClient() {
        return remoteClient;
    }

    /**
     * Returns an unmodifiable listing, which is empty when the folder is missing or cannot be
     * read. The filter also logs skipped entries and deletes their database records.
     */
    private List<File> listLocalEntries(File dir, final String remoteFolder) {
        long start = System.currentTimeMillis();

        List<File> localEntries;
        if (dir.exists()) {
            // 	blocking call
            File[] localEntriesArray = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // skip some internal stuff - entries starting with dbDirName or ".ttxfolder", case-insensitive
                    String filename = file.getName();
                    String filenameLower = filename.toLowerCase(Locale.getDefault());
                    // Names starting with the database folder name or ".ttxfolder" are matched
                    // case-insensitively. ".#" is matched as written.
                    boolean skipLocal = filenameLower.startsWith(SyncItemDb.dbDirName.toLowerCase(Locale.getDefault())) ||
                            filenameLower.startsWith(".ttxfolder".toLowerCase(Locale.getDefault())) ||
                            filename.startsWith(".#");  // E-macs temp files
                    // note that a hidden folder higher up in the folder hierarchy will invalidate everything under the subfolder. This can be useful to exclude items from sync.

                    if (!skipLocal && settings.skipsHiddenFiles()) {
                        // A skipped hidden folder is never listed, so nothing beneath it is
                        // synced.
                        if (filename.startsWith(".")) {
                            // hidden file or folder, don't even bother to sync
                            AppLog.debug("Hidden file/folder {}, skip", file.getAbsolutePath());
                            notifier.log(150, file.getAbsolutePath(), null, file.isFile() ? file.length() : -1, null);
                            skipLocal = true;
                        }
                    }

                    if (!skipLocal && settings.isInternalFile(file)) {
                        AppLog.debug("We should never sync this file {}", file.getAbsolutePath());
                        skipLocal = true;
                    }

                    if (!skipLocal) {
                        // test against exclude patterns
                        String remotePath = remoteFolder + "/" + file.getName();
                        // Exclude patterns are tested against both the local absolute path and the
                        // matching remote path.
                        if (settings.isExcluded(file.getAbsolutePath()) || settings.isExcluded(remotePath)) {
                            AppLog.debug("Local file/folder {} matches exclude pattern, skip", file.getAbsolutePath());

                            // Skipped local entries are logged to the user only for local sync
                            // methods.
                            if (SyncMethods.isLocalMethod(settings.getSyncMethod())) {
                                notifier.log(150, file.getAbsolutePath(), null, file.isFile() ? file.length() : -1, null);
                            }

                            skipLocal = true;
                        }
                    }

                    // A skipped entry's record is removed, so it is not later taken as deleted on
                    // one side.
                    if (skipLocal) {
                        // if file was already synced, time to delete it from db
                        SyncRecord syncedItem = syncItemDb.findLocalItem(file.getParent(), file.getName());
                        if (syncedItem != null) {
                            syncItemDb.deleteItem(syncedItem);
                        }
                    }

                    return !skipLocal;
                }
            });

            if (localEntriesArray != null) {
                // Arrays.asList gives a fixed-size list, and it is wrapped as unmodifiable below.
                localEntries = Arrays.asList(localEntriesArray);
            } else {
                // an error occured scanning folder
                localEntries = new ArrayList<>();
            }
        } else {
            localEntries = new ArrayList<>();    // initialize to empty dir listing
        }

        List<File> unmodifiableLocalEntries = Collections.unmodifiableList(localEntries);

        long time = System.currentTimeMillis() - start;
        AppLog.debug("({} ms) listing local dir {}, {} entries", time, dir.getPath(), unmodifiableLocalEntries.size());
        return unmodifiableLocalEntries;
    }

    /**
     * Returns null when the remote folder does not exist. Otherwise it returns an unmodifiable
     * list of entries that are not internal, not excluded, and not matching the skip prefixes.
     */
    private List<RemoteEntry> listRemoteEntries(final String remoteFolder) throws ConnectionException {
        List<RemoteEntry> remoteEntriesFiltered = null;

        long start = System.currentTimeMillis();

        // null means the folder doesn't exist remotely
        List<RemoteEntry> remoteEntries = this.remoteClient.listFolder(remoteFolder, false);

        if (remoteEntries != null) {
            remoteEntriesFiltered = new ArrayList<>();
            for (RemoteEntry remoteEntry : remoteEntries) {
                // The local counterpart path is built so that internal-file and exclude checks can
                // also apply to the local side.
                File localFile = new File(settings.remoteToLocalPath(remoteEntry.getPath()));

                // skip over internal files that we should never sync to cloud. Case-agnostic
                String filename = remoteEntry.getName();
                String filenameLower = filename.toLowerCase(Locale.getDefault());
                boolean skipRemote = filenameLower.startsWith(SyncItemDb.dbDirName.toLowerCase(Locale.getDefault())) ||
                        filenameLower.startsWith(".ttxfolder".toLowerCase(Locale.getDefault())) ||
                        filename.startsWith(".#");  //E-macs temp files

                if (skipRemote) {
                    SyncRecord syncedItem = this.syncItemDb.findRemoteItem(remoteEntry.getParentPath(), remoteEntry.getName());
                    if (syncedItem != null) {
                        this.syncItemDb.deleteItem(syncedItem);
                    }

                } else if (settings.isInternalFile(localFile)) {
                    // We should never sync this file/dir (database in a local file system)
                    AppLog.debug("We should never sync this file {}", localFile.getAbsolutePath());

                    SyncRecord syncedItem = this.syncItemDb.findRemoteItem(remoteEntry.getParentPath(), remoteEntry.getName());
                    if (syncedItem != null) {
                        this.syncItemDb.deleteItem(syncedItem);
                    }
                } else if (!this.settings.isExcluded(remoteEntry.getPath()) && !this.settings.isExcluded(localFile.getAbsolutePath())) {
                    remoteEntriesFiltered.add(remoteEntry);
                } else {
                    AppLog.debug("Remote file/folder {} matches exclude pattern, skip", remoteEntry.getPath());

                    // Excluded remote entries are logged to the user only for cloud sync methods.
                    if (SyncMethods.isCloudMethod(this.settings.getSyncMethod())) {
                        this.notifier.log(190, null, remoteEntry.getPath(), remoteEntry.getSize(), null);
                    }

                    // cleanup and delete sync database if item was already synced
                    SyncRecord syncedItem = this.syncItemDb.findRemoteItem(remoteEntry.getParentPath(), remoteEntry.getName());
                    if (syncedItem != null) {
                        this.syncItemDb.deleteItem(syncedItem);
                    }
                }
            }

            long time = System.currentTimeMillis() - start;
            AppLog.debug("({} ms) listing remote dir {}, {} entries", time, remoteFolder, remoteEntriesFiltered.size());

            remoteEntriesFiltered = Collections.unmodifiableList(remoteEntriesFiltered);
        }

        return remoteEntriesFiltered;
    }


    /**
     * Only warns. Keys are old names relative to the local root, and a warning is logged when the
     * new remote name already exists locally.
     */
    private void warnRenameConflicts(SortedMap<String, String> renamedItems) {
        // check for rename conflicts and warn users
        for (String oldLocalName : renamedItems.keySet()) {
            // get new remote name
            String newRemoteName = renamedItems.get(oldLocalName);

            // apply the change to local naming scheme and check if this conflicts with anything
            File localFile = new File(this.settings.getLocalFolderWithSlash() + oldLocalName);
            File localNewConflictingFile = new File(this.settings.getLocalFolderWithSlash() + newRemoteName);
            if (localNewConflictingFile.exists()) {
                this.notifier.log(20, localFile.getAbsolutePath(), null, localFile.length(), this.appContext.getString(SyncStringResources.message_change_conflict_rename_local_file));
            }
        }
    }
}
