/*
 * Carries out the four transfer passes of one sync pair: deleting local entries, deleting remote
 * entries, downloading and uploading, each gated by the pair's sync method number. Each pass walks
 * its list in order and checks for interruption before every item. It publishes the current step
 * and counters to the shared SyncState, and records results in the item database and the event
 * log. Downloads and uploads first sort the caller's list in place, and after a verified transfer
 * they save a SyncRecord holding snapshots of both sides. Downloads also go through a free-space
 * check, a temp file and a false-conflict check that can prune the caller's upload list and path
 * map, so those removals only affect an upload pass that runs afterwards with the same list.
 */
package com.cylenex.sync;

import android.content.Context;

import c.t.t.AppLog;
import cloud.sync.common.InvalidRequestException;
import cloud.sync.common.RemoteConnection;
import cloud.sync.common.RemoteEntry;
import cloud.sync.common.ConnectionException;

import com.cylenex.util.TextTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileSyncer {

    private final Context appContext;
    /**
     * Used only to call checkInterruptedOrPowerSourceChanged at the top of every loop iteration,
     * so each pass can be stopped between items by the InterruptedException it declares.
     */
    private final FileSyncEngine cancelChecker;
    private final RemoteConnection remoteClient;
    private final SyncItemDb syncDb;
    private final SyncLog eventLog;
    private final SyncPair settings;
    /**
     * Process-wide state from SyncState.getInstance; each pass writes its fields and then calls
     * notifyStateChanged to publish the update.
     */
    private final SyncState syncStatus;

    FileSyncer(Context context, FileSyncEngine cancelChecker, RemoteConnection remoteClient,
               SyncItemDb syncDb, SyncLog log, SyncPair settings) {
        // Only the application context is kept, and it is used for strings, storage helpers and
        // the media store.
        appContext = context.getApplicationContext();
        this.cancelChecker = cancelChecker;
        this.remoteClient = remoteClient;
        this.syncDb = syncDb;
        eventLog = log;
        this.settings = settings;
        this.syncStatus = SyncState.getInstance(context);
    }

    /*
    Delete local files
     */
    void deleteLocalFiles(List<File> list) throws InterruptedException {
        // Runs only for sync methods 0, 11 and 22; for any other method the list is ignored and
        // nothing is deleted.
        if (settings.getSyncMethod() == 0
                || settings.getSyncMethod() == 11
                || settings.getSyncMethod() == 22) {
            for (File file : list) {
                cancelChecker.checkInterruptedOrPowerSourceChanged();
                AppLog.debug("Deleting local {}", file.getPath());
                syncStatus.currentFolder = appContext.getString(SyncStringResources.message_deleting_local_file);
                syncStatus.currentFile = file.getPath();
                syncStatus.notifyStateChanged();

                // deleteLocalTree returns how many files and folders it removed, so one folder
                // entry can add several to localDeletedFiles, and an entry that is already gone
                // adds 0.
                int deletedFiles = deleteLocalTree(file);
                syncStatus.localDeletedFiles += deletedFiles;
                syncStatus.notifyStateChanged();
            }
        }
    }

    /*
    Delete remote files
    */
    void deleteRemoteFiles(List<RemoteEntry> list) throws ConnectionException, InterruptedException {
        // Runs only for methods 0, 21 and 12. A InvalidRequestException on one entry is logged and the
        // loop moves on; a ConnectionException from delete propagates and abandons the remaining
        // entries.
        if (settings.getSyncMethod() == 0
                || settings.getSyncMethod() == 21
                || settings.getSyncMethod() == 12) {
            for (RemoteEntry remote : list) {
                cancelChecker.checkInterruptedOrPowerSourceChanged();
                AppLog.debug("Deleting remote {}", remote.getPath());
                long time = System.currentTimeMillis();
                syncStatus.currentFolder = TextTemplate.from(appContext, SyncStringResources.message_deleting_file_in_dropbox)
                        .put("cloud_name", appContext.getString(SyncStringResources.cloud_name))
                        .format().toString();
                syncStatus.currentFile = remote.getPath();
                syncStatus.notifyStateChanged();
                try {
                    remoteClient.deleteEntry(remote.getPath());
                } catch (InvalidRequestException e) {
                    AppLog.error("Failed to delete remote {}", remote.getPath(), e);
                    eventLog.logType(30, e.getLocalizedMessage());
                    continue;
                }

                // The database record is looked up by remote parent path and name and dropped only
                // after the server delete succeeded, so an entry skipped for
                // InvalidRequestException keeps its record.
                SyncRecord item = syncDb.findRemoteItem(remote.getParentPath(), remote.getName());
                if (item != null) {
                    syncDb.deleteItem(item);
                }
                eventLog.log(200, null, remote.getPath(), remote.getSize(), null);
                AppLog.debug("Deleted remote {} {}ms", remote.getPath(), System.currentTimeMillis() - time);
                syncStatus.remoteDeletedFiles++;
                syncStatus.notifyStateChanged();
            }
        }
    }

    /*
    Download files
     */
    void downloadFiles(File localFolder, List<RemoteEntry> list, List<File> localUploadableFiles,
                       Map<String, String> localFilesPathMap) throws Exception {

        // Download failures are handled per file. InvalidRequestException, FileNotFoundException, a
        // ConnectionException caused by FileNotFoundException, and an IOException whose message is a
        // three-character 4xx code other than "401" are logged and the file is skipped. Anything
        // else ends the whole pass, including the plain Exception thrown when the device is almost
        // full.
        if (SyncMethods.isCloudMethod(settings.getSyncMethod())) {
            // Starting a download pass resets the download clock and byte counters and zeroes
            // uploadStartTime, so only the download direction has a start time.
            syncStatus.downloadStartTime = System.currentTimeMillis();
            syncStatus.uploadStartTime = 0L;
            syncStatus.downloadSizeThisRound = 0L;
            syncStatus.downloadSizeReported = 0L;

            // Sorts the caller's list in place, so the caller sees the new order after this
            // returns.
            sortByRemoteSize(list);

            for (RemoteEntry remote : list) {
                cancelChecker.checkInterruptedOrPowerSourceChanged();
                // check remote filename, it may contain invalid name on a FAT disk
                // For example: nnn.nnn. (ends with dot)
                //              nnnn*  (contains *)
                File file = new File(settings.remoteToLocalPath(remote.getPath()));
                // isFatNameValid probes the local folder with a test file; a name it rejects is
                // logged as a failed download and the entry is skipped without touching the
                // remote.
                if (!isFatNameValid(file)) {
                    AppLog.warn("Remote filename {} contains FAT invalid chars, skip", remote.getName());
                    eventLog.log(170, null, remote.getPath(), remote.getSize(),
                            TextTemplate.from(appContext, SyncStringResources.message_bad_remote_file_name)
                                    .put("cloud_name", appContext.getString(SyncStringResources.cloud_name))
                                    .format().toString());
                } else {
                    try {
                        // The remote copy is deleted after download only for sync method 21.
                        downloadFile(localFolder, remote, settings.getSyncMethod() == 21);
                        // Runs after every downloadFile call that returns without throwing, which
                        // includes files skipped as too large and downloads whose client call
                        // returned null; it can delete a local duplicate and remove it from
                        // localUploadableFiles and localFilesPathMap.
                        removeFalseConflict(remote, localUploadableFiles, localFilesPathMap);
                    } catch (InvalidRequestException e) {
                        AppLog.error("Failed to download file {} => {}", remote.getPath(), localFolder.getPath(), e);
                        eventLog.logType(30, e.getLocalizedMessage());
                        eventLog.log(170, null, remote.getPath(), remote.getSize(), null);
                    } catch (ConnectionException e) {
                        AppLog.error("Failed to download file {} => {}", remote.getPath(), localFolder.getPath(), e);
                        eventLog.log(170, null, remote.getPath(), remote.getSize(), null);
                        if (e.getCause() instanceof FileNotFoundException) {
                            // file not found: skip it
                        } else {
                            throw e;
                        }
                    } catch (FileNotFoundException e) {
                        AppLog.error("Failed to download file {} => {}", remote.getPath(), localFolder.getPath(), e);
                        eventLog.log(170, null, remote.getPath(), remote.getSize(), null);
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        // Examples: message "404" is skipped, "401" is rethrown, "4040" is
                        // rethrown because it has four characters, and a null message is rethrown.
                        if (msg != null && !msg.equals("401")
                                && msg.startsWith("4")
                                && msg.length() == 3) {
                            // 4xx status other than 401: skip this file
                            AppLog.error("Failed to download file {} => {}", remote.getPath(), localFolder.getPath(), e);
                            eventLog.log(170, null, remote.getPath(), remote.getSize(), null);
                        } else {
                            throw e;
                        }
                    }
                }
            }

            // After the loop progressPercent is set to -1, the same value the upload pass ends
            // with, instead of being left at the last file's 100.
            syncStatus.progressPercent = -1;
            syncStatus.notifyStateChanged();
        }
    }

    /*
    Upload files
     */
    void uploadFiles(String remoteFolder, List<File> list) throws ConnectionException, InterruptedException {
        // Runs only when isLocalMethod accepts the sync method. A InvalidRequestException skips the
        // file, and so does a ConnectionException caused by FileNotFoundException, which means the
        // file vanished. Any other ConnectionException ends the pass.
        if (SyncMethods.isLocalMethod(settings.getSyncMethod())) {
            // Mirrors the download setup: the upload clock and byte counters are reset and
            // downloadStartTime is zeroed.
            syncStatus.uploadStartTime = System.currentTimeMillis();
            syncStatus.downloadStartTime = 0L;
            syncStatus.uploadSizeThisRound = 0L;
            syncStatus.uploadSizeReported = 0L;

            // Sorted in place with the same size-then-path rule as downloads.
            sortByLocalSize(list);

            for (File localFile : list) {
                cancelChecker.checkInterruptedOrPowerSourceChanged();
                // upload files
                if (isUploadable(localFile)) {
                    AppLog.debug("Uploading {} {} bytes ...", localFile.getPath(), localFile.length());
                    long time = System.currentTimeMillis();
                    syncStatus.currentFolder = String.format(appContext.getString(SyncStringResources.message_uploading_size),
                            SyncState.formatBytes(localFile.length()));
                    syncStatus.currentFile = localFile.getPath();
                    syncStatus.progressPercent = 0;
                    syncStatus.notifyStateChanged();
                    // The relative path is taken before the upload because the metadata lookup
                    // below rebuilds the remote path from the configured remote folder, not from
                    // the remoteFolder argument.
                    String remoteRelPath = settings.getLocalRelativePath(localFile.getPath());
                    // localSize is used in the size check and also in the delete log entry after
                    // method 11 has removed the file.
                    long localSize = localFile.length(); // remember the size
                    try {
                        remoteClient.uploadFile(remoteFolder, localFile);
                    } catch (InvalidRequestException e) {
                        AppLog.error("Failed to upload file {} => {}", localFile.getPath(), remoteFolder, e);
                        eventLog.logType(30, e.getLocalizedMessage());
                        continue;
                    } catch (ConnectionException e) {
                        if (e.getCause() instanceof FileNotFoundException) {
                            AppLog.warn("User deleted file under our feet {}", localFile.getPath(), e);
                            eventLog.log(20, localFile.getAbsolutePath(),
                                    null, localFile.length(), appContext.getString(SyncStringResources.message_file_does_not_exist_anymore));
                            continue;
                        } else {
                            throw e;
                        }
                    }
                    // A null result logs an error event with the too-large message, and no record
                    // is saved for this file.
                    RemoteEntry remote = remoteClient.getEntryMetadata(settings.getRemoteFolderWithSlash() + remoteRelPath);
                    if (remote == null) {
                        AppLog.error("Huh? Cannot fetch metadata for the file we just uploaded {} => {}", localFile.getPath(),
                                settings.getRemoteFolderWithSlash() + remoteRelPath);
                        // log to the error log
                        eventLog.log(130, localFile.getAbsolutePath(),
                                null, localFile.length(), appContext.getString(SyncStringResources.message_dropbox_rejects_too_large_file));
                        continue;
                    }
                    // Worked cases with a 1,000-byte local file: if the server reports 1,050 and
                    // isExactSize is false, diff is 50 and the upload is accepted with a warning.
                    // If it reports 1,050 with isExactSize true, or 950 either way, the equality
                    // test fails, an error is logged and no record is saved.
                    long diff = remote.getSize() - localSize;
                    if (!remote.isExactSize() && diff > 0) {
                        // OK, not a big deal, continue
                        AppLog.warn("File was uploaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                                localFile.getPath(), localFile.length(),
                                settings.getRemoteFolderWithSlash() + remoteRelPath, remote.getSize());
                    } else if (remote.getSize() != localSize) { // must be exactly same
                        // this may be because the file is too big
                        AppLog.error("File was uploaded successfully but server reports bad file size {} ({}) => {} ({})",
                                localFile.getPath(), localFile.length(),
                                settings.getRemoteFolderWithSlash() + remoteRelPath, remote.getSize());
                        // log to the error log
                        eventLog.log(130, localFile.getAbsolutePath(),
                                null, localFile.length(), appContext.getString(SyncStringResources.message_dropbox_rejects_too_large_file));
                        continue;
                    }
                    // The record is found by local parent and name, or created, and then filled
                    // from the file on disk and from the fresh remote metadata, so both snapshots
                    // match what was just transferred.
                    SyncRecord item = syncDb.findLocalItem(localFile.getParent(), localFile.getName());
                    if (item == null) {
                        item = new SyncRecord();
                    }
                    item.updateFromLocal(localFile);
                    item.updateFromRemote(remote);
                    item.lastSyncTime = System.currentTimeMillis();
                    syncDb.saveItem(item);

                    eventLog.log(110, localFile.getPath(), remote.getPath(), remote.getSize(), null);

                    long elapsed = System.currentTimeMillis() - time;
                    AppLog.debug("Uploaded {} {} bytes {}ms {}", localFile.getPath(), localFile.length(), elapsed,
                            SyncState.formatBytesPerSecond(localFile.length() * 1000 / Math.max(1, elapsed)));

                    // Method 11 removes the local original only after the upload was verified and
                    // recorded; the record saved above is kept.
                    if (settings.getSyncMethod() == 11) {
                        AppLog.debug("Deleting local {}", localFile.getPath());
                        FsUtils.deleteFile(appContext, localFile); // delete original file after upload
                        syncStatus.localDeletedFiles++;
                        eventLog.log(210, localFile.getPath(), null, localSize, null);
                    }
                    syncStatus.uploadFiles++;
                    syncStatus.progressPercent = 100;
                    syncStatus.notifyStateChanged();
                }
            }

            syncStatus.progressPercent = -1;
            syncStatus.notifyStateChanged();
        }
    }

    /**
     * Returns false after logging an event when the file cannot be read (event 130) or is longer
     * than the pair's maximum upload size (event 140); a file exactly at the maximum is still
     * uploadable.
     */
    private boolean isUploadable(File file) {
        boolean uploadable = true;
        if (!file.canRead()) {
            AppLog.warn("{} unreadable, either user just deleted it or something weird with file permissions", file.getPath());
            eventLog.log(130, file.getAbsolutePath(),
                    null, file.length(), appContext.getString(SyncStringResources.message_file_unreadable));
            uploadable = false;
        } else if (file.length() > settings.getMaxUploadSize()) {
            AppLog.warn("{} too large {}, skip", file.getPath(), SyncState.formatBytes(file.length()));
            eventLog.log(140, file.getAbsolutePath(),
                    null, file.length(), null);
            uploadable = false;
        }
        return uploadable;
    }

    /**
     * Orders downloads by size, smaller first, when the sizes differ and at least one is 32 MiB
     * (33,554,432 bytes) or more; otherwise entries are ordered by path, ignoring case. Example: a
     * 10 MiB "b.jpg" comes before a 40 MiB "a.mp4", while two 1 MiB files sort by name.
     */
    private static void sortByRemoteSize(List<RemoteEntry> list) {
        Collections.sort(list, new Comparator<RemoteEntry>() {
            @Override
            public int compare(RemoteEntry remote1, RemoteEntry remote2) {
                long size1 = remote1.getSize();
                long size2 = remote2.getSize();
                if (size1 < 32 * 1024 * 1024 && size2 < 32 * 1024 * 1024
                        || size1 == size2) {
                    return remote1.getPath().compareToIgnoreCase(remote2.getPath());
                } else {
                    return size1 < size2 ? -1 : 1;
                }
            }
        });
    }

    /**
     * Same ordering as sortByRemoteSize, using File.length(), which is 0 for a file that does not
     * exist.
     */
    private static void sortByLocalSize(List<File> list) {
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                long size1 = file1.length();
                long size2 = file2.length();
                if (size1 < 32 * 1024 * 1024 && size2 < 32 * 1024 * 1024
                        || size1 == size2) {
                    return file1.getPath().compareToIgnoreCase(file2.getPath());
                } else {
                    return size1 < size2 ? -1 : 1;
                }
            }
        });
    }

    private void downloadFile(File localFolder, RemoteEntry file, boolean deleteRemoteAfterDownload)
            throws Exception {
        // Files over the download limit are logged and skipped without throwing. Free space must
        // cover the file plus a 33,554,432-byte reserve: a 100,000,000-byte file needs at least
        // 133,554,432 free bytes. Below the bare reserve, a plain Exception escapes every catch in
        // downloadFiles and stops the pass. Having too little space only for this file throws a
        // InvalidRequestException, which skips just this file.
        if (file.getSize() > settings.getMaxDownloadSize()) {
            // Skipping here returns normally, so downloadFiles goes on to removeFalseConflict and
            // no download is counted.
            AppLog.warn("{} too large {}, skip", file.getPath(), SyncState.formatBytes(file.getSize()));
            eventLog.log(180, null, file.getPath(), file.getSize(), null);
        } else {
            // before modify local filesystem, check that is there enough free space
            long freeBytes = StorageUtils.getAvailableBytes(settings.getLocalFolderWithSlash());
            // if total free space is less than the preserved size then abort download and return error
            if (freeBytes < 33554432L) {
                AppLog.error("Device storage is almost full, only {} bytes left", freeBytes);
                eventLog.logError(appContext.getString(SyncStringResources.message_device_storage_is_full));
                throw new Exception("Device storage is almost full");
            } else if (freeBytes < file.getSize() + 33554432L) {
                AppLog.error("Not enough free space to store new file ({} bytes), only {} bytes left", file.getSize(), freeBytes);
                eventLog.logError(String.format(appContext.getString(SyncStringResources.message_not_enough_free_space_to_download_new_file),
                        SyncState.formatBytes(file.getSize())));
                throw new InvalidRequestException("Not enough free space to save new file");
            } else { // download a file
                AppLog.debug("Downloading {} {} bytes ...", file.getPath(), file.getSize());
                long time = System.currentTimeMillis();
                // The target path comes from the remote path through remoteToLocalPath;
                // localFolder is only created if missing and used to choose the write mode.
                File localFile = new File(settings.remoteToLocalPath(file.getPath()));
                syncStatus.currentFolder = String.format(appContext.getString(SyncStringResources.message_downloading_size),
                        SyncState.formatBytes(file.getSize()));
                syncStatus.currentFile = file.getPath();
                syncStatus.progressPercent = 0;
                syncStatus.notifyStateChanged();

                // make sure folder exists
                if (!localFolder.exists()) {
                    if (!FsUtils.makeDirectory(appContext, localFolder)) {
                        throw new InvalidRequestException("Can't create local folder: " + localFolder.getPath());
                    }
                }

                // There are three write modes. A writable SD card folder is written through a
                // document stream, and a directly writable folder through a normal stream; both
                // stage the download in the app's tmp directory. Any other folder gets a hidden
                // temp file beside the target, which is later renamed.
                boolean useSafFile = FsUtils.isWritableSdCardDir(appContext, localFolder);
                boolean isWritableDir = FsUtils.isWritableDir(localFolder);

                String tempFileName = localFile.getName() + ".tmp";
                File tempFile;

                if (useSafFile || isWritableDir) {
                    tempFile = new File(StorageUtils.getTmpDir(appContext), tempFileName);
                } else {
                    // temp file next to the target, so it can be renamed into place
                    tempFile = new File(localFile.getParentFile(), ".#" + tempFileName);
                }
                // The client gets the path, the expected size and the revision. A null result
                // means the transfer failed without an exception; the else branch logs it and
                // returns normally.
                if (remoteClient.downloadFile(file.getPath(), tempFile, file.getSize(), file.getRevision()) != null) {
                    // cloud download completed
                    // re-check metadata. The cloud file may have been modified mid download
                    RemoteEntry newFile = remoteClient.getEntryMetadataForRev(file.getPath(), file.getRevision());
                    if (newFile == null) {
                        String msg = String.format("Can't fetch metadata for the file we just downloaded %s => %s", file.getPath(), localFile.getPath());
                        AppLog.error("{}", msg);
                        throw new InvalidRequestException(msg);
                    }
                    if (!tempFile.exists()) {
                        String msg = String.format(Locale.US, "Newly downloaded file should be stored in %s but we don't see it", tempFile.getPath());
                        AppLog.error("{}", msg);
                        eventLog.log(170, null, file.getPath(), file.getSize(), null);
                        throw new InvalidRequestException(msg);
                    }
                    // check that file size match, otherwise download is failed
                    long downloadedSize = tempFile.length();
                    // Same tolerance as uploads: a non-exact server size larger than the
                    // downloaded bytes only warns, while any other mismatch throws
                    // InvalidRequestException, which downloadFiles treats as a skip.
                    long diff = newFile.getSize() - downloadedSize;
                    if (!newFile.isExactSize() && diff > 0) {
                        // OK, not a big deal, continue
                        AppLog.warn("File was downloaded successfully but server reports incorrect file size {} ({}) => {} ({})",
                                newFile.getPath(), newFile.getSize(), tempFile.getPath(), downloadedSize);
                    } else if (newFile.getSize() != downloadedSize) {
                        String msg = String.format(Locale.US, "The size of downloaded file %s is %d, but it should be %d",
                                tempFile.getPath(), downloadedSize, newFile.getSize());
                        AppLog.error("{}", msg);
                        eventLog.log(170, null, file.getPath(), file.getSize(), null);
                        throw new InvalidRequestException(msg);
                    }

                    // file store path for newly downloaded file
                    if (StorageUtils.filesEqual(localFile, tempFile)) {
                        // it's already here! almost impossible, but be safe
                        AppLog.debug("Downloaded file is same as local file {}", localFile.getPath());
                        tempFile.delete(); // delete and eat error
                    } else {
                        // The old file is removed before the copy or rename puts the new content
                        // in its place. Its record goes with it, so a failed write below is not
                        // taken for a local delete next round: the file is downloaded again.
                        if (localFile.exists()) {
                            FsUtils.deleteFile(appContext, localFile);
                            SyncRecord old = syncDb.findRemoteItem(file.getParentPath(), file.getName());
                            if (old != null) syncDb.deleteItem(old);
                        }
                        // The document stream is preferred whenever the SD card check passed, even
                        // if the folder is also directly writable.
                        if (useSafFile) {
                            // write through the document stream
                            StorageUtils.copyStream(new FileInputStream(tempFile),
                                    FsUtils.openDocumentOutputStream(appContext, localFile));
                            tempFile.delete(); // delete and eat error
                        } else if (isWritableDir) {
                            // direct access
                            StorageUtils.copyStream(new FileInputStream(tempFile),
                                    FsUtils.openOutputStream(appContext, localFile));
                            tempFile.delete(); // delete and eat error
                        } else {
                            if (!tempFile.renameTo(localFile)) { // try rename
                                String msg = String.format(Locale.US, "Can't rename temp file to real filename after download: %s => %s",
                                        tempFile.getPath(), localFile.getPath());
                                AppLog.error("{}", msg);
                                eventLog.log(170, null, file.getPath(), file.getSize(), null);
                                throw new InvalidRequestException(msg);
                            }
                        }
                        // The remote client-modified time is copied onto the local file only when
                        // it is positive, and a failure only warns; this is the timestamp the
                        // record captures below.
                        if (file.getClientModifiedTime() > 0 && !localFile.setLastModified(file.getClientModifiedTime())) {
                            AppLog.warn("Fail to setLastModified for {}", localFile.getPath());
                        }
                        StorageUtils.scanMediaFile(appContext, localFile);
                    }
                    // update database
                    SyncRecord item = syncDb.findRemoteItem(file.getParentPath(), file.getName());
                    if (item == null) {
                        item = new SyncRecord();
                    }
                    item.updateFromLocal(localFile);
                    item.updateFromRemote(newFile);
                    item.lastSyncTime = System.currentTimeMillis();
                    syncDb.saveItem(item);

                    // write log
                    eventLog.log(160, localFile.getPath(), file.getPath(), file.getSize(), null);

                    // The remote delete happens only after the local file and its record are in
                    // place; a ConnectionException from it propagates out of downloadFiles.
                    if (deleteRemoteAfterDownload) {
                        // delete the remote file
                        remoteClient.deleteEntry(file.getPath());
                        syncStatus.remoteDeletedFiles++;
                        eventLog.log(200, null, file.getPath(), file.getSize(), null);
                    }
                    syncStatus.downloadFiles++;
                    syncStatus.progressPercent = 100;
                    syncStatus.notifyStateChanged();
                    long elapsed = System.currentTimeMillis() - time;
                    AppLog.debug("Downloaded {} {} bytes {}ms {}", file.getPath(), localFile.length(), elapsed,
                            SyncState.formatBytesPerSecond(localFile.length() * 1000 / Math.max(1, elapsed)));
                } else {
                    AppLog.error("Failed to download {}", file.getName());
                    eventLog.log(170, localFile.getPath(), file.getPath(), file.getSize(), null);
                }
            }
        }
    }

    /**
     * Recursively deletes a file or folder and returns the number of entries removed. Worked case:
     * a folder holding two files and an empty subfolder returns 4: the two files, the subfolder
     * and the folder itself. A path that does not exist returns 0, and entries that fail to delete
     * are not counted and keep their records.
     */
    private int deleteLocalTree(File file) {
        int deletedTotal = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // listFiles returns null when the folder cannot be listed; the folder is then
                // treated as empty and only its own delete is tried.
                if (children == null) {
                    children = new File[0];
                }
                for (File child : children) {
                    if (child.isDirectory()) {
                        deletedTotal += deleteLocalTree(child);
                        continue;
                    }
                    if (FsUtils.deleteFile(appContext, child)) {
                        StorageUtils.removeFromMediaStore(appContext, child);
                        AppLog.debug("Deleted local file {}", child.getPath());
                        deletedTotal++;
                        // update database
                        SyncRecord item = syncDb.findLocalItem(child.getParent(), child.getName());
                        if (item != null) {
                            syncDb.deleteItem(item);
                        }
                        eventLog.log(210, child.getPath(), null, -1L, null);
                    }
                }
            }

            // The entry itself is deleted last, after its children, and its record is dropped only
            // if the delete succeeded.
            if (FsUtils.deleteFile(appContext, file)) {
                StorageUtils.removeFromMediaStore(appContext, file);
                AppLog.debug("Deleted local file/dir {}", file.getPath());
                // update database
                SyncRecord item = syncDb.findLocalItem(file.getParent(), file.getName());
                if (item != null) {
                    syncDb.deleteItem(item);
                }
                eventLog.log(210, file.getPath(), null, -1, null);
                deletedTotal++;
            }
        }
        return deletedTotal;
    }

    // detect sync conflict
    private void removeFalseConflict(RemoteEntry remoteFile,
                                     List<File> localFileList,
                                     Map<String, String> localFilesPathMap) throws IOException {
        // Looks up the local relative path paired with this remote relative path; with no entry
        // there is nothing to check.
        String remoteRelPath = settings.getRemoteRelativePath(remoteFile.getPath());
        String oldLocalRelPath = localFilesPathMap.get(remoteRelPath);
        if (oldLocalRelPath != null) {
            // name conflict case
            File remoteStored = new File(settings.getLocalFolderWithSlash() + remoteRelPath);
            File localChanged = new File(settings.getLocalFolderWithSlash() + oldLocalRelPath);
            if (StorageUtils.filesEqual(remoteStored, localChanged)) {
                // false conflict
                AppLog.debug("False conflict detected: {}", localChanged.getPath());
                // remove local name
                FsUtils.deleteFile(appContext, localChanged);
                // remove from internal upload list
                localFilesPathMap.remove(remoteRelPath);
                // Only the first list element whose path string matches is removed, so the match
                // depends on list entries being built as the local root plus the relative path.
                for (Iterator<File> iterator = localFileList.iterator(); iterator.hasNext(); ) {
                    File localEntry = iterator.next();
                    if (localEntry.getPath().equals(localChanged.getPath())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    // files with extension like xxx. or xxx.yyy* is not valid in FAT
    private boolean isFatNameValid(File file) {
        // An existing file shows its name already works on this disk.
        if (file.exists()) {
            return true;
        }
        File localFolder = new File(settings.getLocalFolderWithSlash());
        // If the local root is missing or not a folder, nothing can be probed and the name is
        // accepted.
        if (localFolder.exists() && localFolder.isDirectory()) {
            // ok at least target folder exists, let's detect FAT file name problem
            // if target folder exists
            File tempFile = new File(settings.getLocalFolderWithSlash(), ".#tst" + file.getName());

            if (!FsUtils.createTestFileThenDelete(appContext, tempFile)) {
                AppLog.error("Invalid filename {}, failed to create test file {}",
                        file.getPath(), tempFile.getPath());
                return false;
            }
        }
        return true;
    }
}
