/*
 * Decides, for one sync pair, which files to download, upload or delete and which clash, by
 * comparing the remote listing, the local file list and stored sync records. The four collect
 * methods each fill lists supplied by the caller and run only for the sync methods they test for.
 * The handled set is shared by all of them for the detector's lifetime: once linkExisting ties a
 * local path to a new record, later passes skip that path. Two-way conflicts move the local file
 * to a time-stamped copy and note it in conflictRenamed, which collectUploads checks before
 * declaring a both-sides conflict on the same path. Inside each loop, progress goes to the shared
 * SyncState at most once every 500 ms.
 */
package com.cylenex.sync;

import android.content.Context;

import c.t.t.AppLog;
import cloud.sync.common.RemoteEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public class ChangeDetector {

    private final Context context;
    private final FileSyncEngine engine;
    private final SyncState syncState;
    private final SyncItemDb syncItemDb;
    private final SyncLog syncLog;
    private final SyncPair syncPair;
    /**
     * Local paths that linkExisting has linked to a new record; nothing in this class clears it,
     * so it covers every collect call on this instance.
     */
    private final Set<String> handled;

    ChangeDetector(Context context, FileSyncEngine engine, SyncItemDb syncItemDb, SyncLog syncLog, SyncPair syncPair) {
        this.context = context.getApplicationContext();
        this.engine = engine;
        this.syncItemDb = syncItemDb;
        this.syncLog = syncLog;
        this.syncPair = syncPair;

        syncState = SyncState.getInstance(context);
        handled = new HashSet<String>(512);
    }

    /**
     * Runs only for methods that SyncMethods counts as cloud methods. For each remote file it
     * chooses between a download, a silent link, a conflict copy or nothing; folders are only
     * added to remoteFolders as relative paths. Record writes run in a transaction that is
     * committed in batches and always ended in finally, so an exception from the loop ends the
     * open batch without marking it successful.
     */
    void collectDownloads(List<RemoteEntry> downloads, List<File> conflicts, List<RemoteEntry> deletedFiles,
                          List<RemoteEntry> remoteFiles, SortedSet<String> remoteFolders, SortedMap<String, String> conflictRenamed)
                            throws InterruptedException {
        if (SyncMethods.isCloudMethod(syncPair.getSyncMethod())) {
            long t_start = System.currentTimeMillis();

            long lastStateUpdate = 0;
            int numFiles = 0;
            try {
                syncItemDb.beginTransaction();

                for (RemoteEntry remote : remoteFiles) {
                    // Checked before every entry, so the pass can be cut short between files.
                    engine.checkInterruptedOrPowerSourceChanged();

                    // Names are lower-cased in the default locale before the prefix tests, so the
                    // database directory, anything starting with .ttxfolder and names starting
                    // with .# are skipped whatever their case.
                    String remoteNameInLowercase = remote.getName().toLowerCase(Locale.getDefault());
                    if (remoteNameInLowercase.startsWith(SyncItemDb.dbDirName.toLowerCase(Locale.getDefault())) ||
                            remoteNameInLowercase.startsWith(".ttxfolder".toLowerCase(Locale.getDefault())) ||
                            remoteNameInLowercase.startsWith(".#")) {
                        // skip the DB directory
                        continue;
                    }

                    // The local counterpart is the local folder plus the same relative path; e.g.
                    // a relative path a/b.txt under local folder /sdcard/Sync/ gives
                    // /sdcard/Sync/a/b.txt.
                    String remoteRelPath = syncPair.getRemoteRelativePath(remote.getPath());
                    File local = new File(syncPair.getLocalFolderWithSlash() + remoteRelPath);

                    if (handled.contains(local.getPath())) {
                        // this path has already been linked during this pass
                        continue;
                    }

                    syncState.currentFolder = com.cylenex.util.TextTemplate.from(context, SyncStringResources.message_examining_dropbox).put("cloud_name", context.getString(SyncStringResources.cloud_name)).format().toString();
                    syncState.currentFile = remote.getPath();

                    // The status text is set for every entry, but listeners are told only when
                    // more than 500 ms have passed since the last notice; lastStateUpdate starts
                    // at 0, so the first entry always notifies.
                    long t = System.currentTimeMillis();
                    if (t - lastStateUpdate > 500) { // update the sync state every 500 milliseconds
                        syncState.notifyStateChanged();
                        lastStateUpdate = t;
                    }

                    // Folders get no download decision; only their relative path is collected.
                    if (remote.isFolder()) {
                        remoteFolders.add(remoteRelPath);
                        continue;
                    }

                    // Looks up the record by remote parent path and name; null means this pair
                    // holds no record of the file.
                    SyncRecord item = syncItemDb.findRemoteItem(remote.getParentPath(), remote.getName());
                    if (item == null) {
                        // Without a record, a missing local file is downloaded and an equal-sized
                        // one is linked. A different-sized one is a conflict under method 0, and
                        // under any other method the remote is downloaded over it.
                        if (!local.exists()) {
                            // No record of this file. And it doesn't exist locally. Download it.
                            AppLog.debug("We haven't seen this file and it doesn't exist locally, download {} => {}", remote.getPath(), local.getPath());
                            downloads.add(remote);
                        }
                        else if (remote.getSize() == local.length()) {
                            // This file may have been downloaded before but its record forgotten.
                            // Check its metadata, and if the metadata matches, quietly store the new record
                            linkExisting(remote, local);
                            // Method 21, logged as download then delete, also queues the remote
                            // file for deletion whenever the sizes match.
                            if (syncPair.getSyncMethod() == 21) {
                                AppLog.debug("Download then delete: mark the remote file to be deleted {}", remote.getPath());
                                deletedFiles.add(remote);
                            }
                            // Counts saved links; when the count passes 100 the batch is committed
                            // and a new transaction opened, so a commit follows every 101 links
                            // from this branch.
                            numFiles++;
                            if (numFiles > 100) {
                                // commit every 100 saves
                                syncItemDb.setTransactionSuccessful();
                                syncItemDb.endTransaction();
                                syncItemDb.beginTransaction();
                                numFiles = 0;
                            }
                        }
                        else if (syncPair.getSyncMethod() == 0) {
                            // This file exists with the same name but different size. Cloud always wins. download it.
                            AppLog.debug("Same name, differrent sizes, conflict: {}({} bytes) !=> {} ({} bytes)", local.getPath(), local.length(), remote.getPath(), remote.getSize());
                            // Only a matching hash links the two files; otherwise the local file
                            // is moved aside and the remote downloaded in its place.
                            if (hasSameHash(local, remote)) {
                                //  False conflict. There's no need to save a conflict copy if the two files are same
                                AppLog.debug("False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)", local.getPath(), local.length(), remote.getPath(), remote.getSize());
                                linkExisting(remote, local);
                            }
                            else {
                                // A null result means no copy could be made, and then the file is
                                // neither downloaded nor reported as a conflict in this pass.
                                File renamed = renameToConflictCopy(local);
                                if (renamed != null) {
                                    downloads.add(remote);
                                    conflicts.add(renamed);
                                    // Keyed by the remote-relative path; the value is the conflict
                                    // copy's path relative to the local folder.
                                    conflictRenamed.put(remoteRelPath, syncPair.getLocalRelativePath(renamed.getPath()));
                                }
                            }
                        }
                        else {
                            // Unconditional download
                            AppLog.debug("Unconditional download {} => {}", remote.getPath(), local.getPath());
                            downloads.add(remote);
                        }
                    }
                    else {
                        // Method 22, logged as download mirror, downloads whenever either side
                        // differs from the record, so a local edit alone is enough to queue a
                        // download. Other methods act only when the remote changed since the
                        // record; a change on the local side alone queues nothing here.
                        if (syncPair.getSyncMethod() == 22) {
                            if (item.isRemoteChanged(remote) || item.isLocalChanged(local)) {
                                AppLog.debug("Download mirror: unconditional download {} => {}", remote.getPath(), syncPair.getLocalFolderWithSlash() + remoteRelPath);
                                downloads.add(remote);
                            }
                        }
                        else if (item.isRemoteChanged(remote)) {
                            // We've seen this file before, and remote side changed
                            if (!local.exists()) {
                                // The local copy is gone. Download it again.
                                AppLog.debug("Sync'ed before but now remote changed and local gone, download again {} => {}", remote.getPath(), local.getPath());
                                downloads.add(remote);
                            }
                            else if (item.isLocalChanged(local)) {
                                // Both remote and local versions have changed. Cloud always wins. Download the remote version.
                                if (syncPair.getSyncMethod() == 0) {
                                    // Same decision as in the no-record conflict: matching hashes
                                    // relink, otherwise the local file becomes a conflict copy and
                                    // the remote is downloaded.
                                    AppLog.debug("Changes on both sides, conflict: {}({} bytes) !=> {} ({} bytes)", local.getPath(), local.length(), remote.getPath(), remote.getSize());
                                    if (hasSameHash(local, remote)) {
                                        AppLog.debug("False conflict, same file hash: {}({} bytes) <=> {} ({} bytes)", local.getPath(), local.length(), remote.getPath(), remote.getSize());
                                        linkExisting(remote, local);
                                    }
                                    else {
                                        File renamed = renameToConflictCopy(local);
                                        if (renamed != null) {
                                            downloads.add(remote);
                                            conflicts.add(renamed);
                                            conflictRenamed.put(remoteRelPath, syncPair.getLocalRelativePath(renamed.getPath()));
                                        }
                                    }
                                }
                                else {
                                    // Unconditional download
                                    AppLog.debug("Unconditional download {} => {}", remote.getPath(), local.getPath());
                                    downloads.add(remote);
                                }
                            }
                            else {
                                // Local hasn't change, remote has changed. Download the newer version.
                                AppLog.debug("Local hasn't changed, remote changed, download newer version {} => {}", remote.getPath(), local.getPath());
                                downloads.add(remote);
                            }
                        }
                    }
                }

                // Marks the final, possibly partial batch successful; reached only when the loop
                // ends without an exception.
                syncItemDb.setTransactionSuccessful();
            } finally {
                // Runs even when the loop throws, so every transaction begun here gets its end
                // call.
                syncItemDb.endTransaction();
            }

            syncState.notifyStateChanged();

            // The total is only logged; downloads of 100 and 250 bytes report 350 bytes, as
            // formatted by SyncState.formatBytes.
            long totalSize = 0;
            for (RemoteEntry download : downloads)
                totalSize += download.getSize();
            AppLog.debug("({} ms) download list determined. {} files, {} to be downloaded", (System.currentTimeMillis() - t_start), downloads.size(), SyncState.formatBytes(totalSize));
        }
    }

    /**
     * Counterpart of collectDownloads for methods that SyncMethods counts as local methods. Remote
     * files are found in remoteFileMap under the full remote path lower-cased in the default
     * locale, so the map must be keyed the same way. Directories only go to localFolders and get
     * no upload decision.
     */
    void collectUploads(List<File> uploads, List<RemoteEntry> conflicts, List<File> deletedFiles,
                        List<File> localFiles, SortedMap<String, String> conflictRenamed,
                        SortedSet<String> localFolders, Map<String, RemoteEntry> remoteFileMap) throws InterruptedException {
        if (SyncMethods.isLocalMethod(syncPair.getSyncMethod())) {
            long t_start = System.currentTimeMillis();
            long lastStateUpdate = 0;
            for (File localFile : localFiles) {
                engine.checkInterruptedOrPowerSourceChanged();

                syncState.currentFolder = context.getString(SyncStringResources.message_examining_local_folders);
                syncState.currentFile = localFile.getPath();

                long t = System.currentTimeMillis();
                if (t - lastStateUpdate > 500) { // update the sync state every 500 milliseconds
                    syncState.notifyStateChanged();
                    lastStateUpdate = t;
                }

                if (handled.contains(localFile.getPath())) {
                    // this path has already been linked during this pass
                    continue;
                }

                String localNameInLowercase = localFile.getName().toLowerCase(Locale.getDefault());
                if (localNameInLowercase.startsWith(SyncItemDb.dbDirName.toLowerCase(Locale.getDefault())) ||
                        localNameInLowercase.startsWith(".ttxfolder".toLowerCase(Locale.getDefault())) ||
                        localNameInLowercase.startsWith(".#")) {
                    // skip the DB directory, and hint file and temp files
                    continue;
                }

                // Relative path of the file under the local folder; it names the file in
                // localFolders, on the remote side and in conflictRenamed.
                String localRelPath = syncPair.getLocalRelativePath(localFile.getPath());
                if (localFile.isDirectory()) {
                    // A hidden directory is left out only when the pair skips hidden files.
                    if (!syncPair.skipsHiddenFiles() || !localFile.isHidden()) {
                        localFolders.add(localRelPath);
                    }
                    continue;
                }

                // e.g. remote folder /Sync/ and relative path a/B.txt give /Sync/a/B.txt, which is
                // looked up as /sync/a/b.txt.
                String remotePath = syncPair.getRemoteFolderWithSlash() + localRelPath;

                RemoteEntry remote;
                remote = remoteFileMap.get(remotePath.toLowerCase(Locale.getDefault()));

                // Unlike collectDownloads, the record is found by the local parent and name.
                SyncRecord item = syncItemDb.findLocalItem(localFile.getParent(), localFile.getName());
                if (item == null) {
                    if (remote == null) {
                        // Hidden-file skipping applies only to new uploads; a hidden file whose
                        // remote twin has the same size is still linked below.
                        if (!syncPair.skipsHiddenFiles() || !localFile.isHidden()) {
                            AppLog.debug("We haven't seen this file and it doesn't exist on remote side, upload {} => {}", localFile.getPath(), remotePath);
                            uploads.add(localFile);
                        }
                    }
                    else if (remote.getSize() == localFile.length()) {
                        // This file may have been uploaded before but its record forgotten.
                        // Check its metadata, and if the metadata matches, quietly store the new record
                        linkExisting(remote, localFile);
                        // Method 11, logged as upload then delete, queues the local file for
                        // deletion whenever the sizes match.
                        if (syncPair.getSyncMethod() == 11) {
                            AppLog.debug("Upload then delete: mark the local file to be deleted {}", localFile.getPath());
                            deletedFiles.add(localFile);
                        }
                    }
                    else if (syncPair.getSyncMethod() == 0) {
                        // This file exists with the same name but different size.
                        AppLog.debug("Same name, differrent sizes, conflict: {}({} bytes) !=> {} ({} bytes)", localFile.getPath(), localFile.length(), remote.getPath(), remote.getSize());
                        if (hasSameHash(localFile, remote)) {
                            //  False conflict. There's no need to save a conflict copy if the two files are same
                            AppLog.debug("False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)", localFile.getPath(), localFile.length(), remote.getPath(), remote.getSize());
                            linkExisting(remote, localFile);
                        }
                        else {
                            // Keep the local version as a conflict copy and upload it.
                            File renamed = renameToConflictCopy(localFile);
                            // The conflict copy, not the original name, is uploaded and the remote
                            // entry is reported as a conflict; if the copy failed, neither list
                            // changes.
                            if (renamed != null) {
                                conflicts.add(remote);
                                uploads.add(renamed);
                                conflictRenamed.put(localRelPath, syncPair.getLocalRelativePath(renamed.getPath()));
                            }
                        }
                    }
                    else {
                        // Unconditional upload
                        AppLog.debug("Unconditional upload {} => {}", localFile.getPath(), remote.getPath());
                        uploads.add(localFile);
                    }
                }
                else {
                    // Method 12, logged as upload mirror, uploads when the local file changed, has
                    // no remote entry, or the remote changed since the record; a record with both
                    // sides unchanged queues nothing.
                    if (syncPair.getSyncMethod() == 12) {
                        // local always wins. Upload unless they are the same
                        if (item.isLocalChanged(localFile) || remote == null || item.isRemoteChanged(remote)) {
                            AppLog.debug("Upload mirror: unconditional upload {} => {}", localFile.getPath(), syncPair.getRemoteFolderWithSlash() + localRelPath);
                            uploads.add(localFile);
                        }
                    }
                    else if (item.isLocalChanged(localFile)) {
                        // We've seen this file before, and it changed
                        if (remote == null) {
                            AppLog.debug("We've seen this file and we know it changed but it doesn't exist on remote side, upload {} => {}", localFile.getPath(), remotePath);
                            uploads.add(localFile);
                        }
                        else if (item.isRemoteChanged(remote)) {
                            // Both remote and local versions have changed.
                            if (!conflictRenamed.containsKey(localRelPath)) {
                                // skip files already renamed to a conflict copy
                                if (syncPair.getSyncMethod() == 0) {
                                    // Reached only if conflictRenamed has no entry for this
                                    // relative path, so a path already turned into a conflict copy
                                    // is not handled twice.
                                    AppLog.debug("File {} changed on both sides, conflict", localFile.getPath());
                                    if (hasSameHash(localFile, remote)) {
                                        AppLog.debug("False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)", localFile.getPath(), localFile.length(), remote.getPath(), remote.getSize());
                                        linkExisting(remote, localFile);
                                    }
                                    else {
                                        File renamed = renameToConflictCopy(localFile);
                                        if (renamed != null) {
                                            conflicts.add(remote);
                                            uploads.add(renamed);
                                            conflictRenamed.put(localRelPath, syncPair.getLocalRelativePath(renamed.getPath()));
                                        }
                                    }
                                }
                                else {
                                    // Unconditional upload
                                    AppLog.debug("Unconditional upload {} => {}", localFile.getPath(), syncPair.getRemoteFolderWithSlash() + localRelPath);
                                    uploads.add(localFile);
                                }
                            }
                        }
                        else {
                            AppLog.debug("We've seen this file and it changed, remote stayed the same, upload {} => {}", localFile.getPath(), syncPair.getRemoteFolderWithSlash() + localRelPath);
                            uploads.add(localFile);
                        }
                    }
                }
            }

            syncState.notifyStateChanged();

            long totalSize = 0;
            for (File upload : uploads)
                totalSize += upload.length();
            AppLog.debug("({} ms) upload list determined. {} files, {} to upload", (System.currentTimeMillis() - t_start), uploads.size(), SyncState.formatBytes(totalSize));
        }
    }

    /**
     * Runs only for methods 0 and 22. Under 22, every listed local path with no remote entry at
     * the lower-cased remote path is queued, with no record or handled check. Under 0, a missing
     * remote leads to deletion only when a record exists and the local file is unchanged since it,
     * so a file that is new or edited locally survives.
     */
    void collectLocalDeletes(List<File> deletedFiles, List<File> localFiles, Map<String, RemoteEntry> remoteFileMap) throws InterruptedException {
        // If two-way sync and we have synced before, a local file is missing on the remote side. Delete it locally.
        if ((syncPair.getSyncMethod() == 0) || (syncPair.getSyncMethod() == 22)) {
            long t_start = System.currentTimeMillis();

            if (syncPair.getSyncMethod() == 22) {
                // remote always wins. Delete local files missing on remote side
                for (File localFile : localFiles) {
                    engine.checkInterruptedOrPowerSourceChanged();

                    String localRelPath = syncPair.getLocalRelativePath(localFile.getPath());
                    String remotePath = syncPair.getRemoteFolderWithSlash() + localRelPath;
                    RemoteEntry remote = remoteFileMap.get(remotePath.toLowerCase(Locale.getDefault()));

                    if (remote == null) {
                        AppLog.debug("Download mirror: unconditional local delete {}", localFile.getPath());
                        deletedFiles.add(localFile);
                    }
                }
            }
            else {
                // Two-way: delete locally only files that were synced before and are unchanged locally
                for (File localFile : localFiles) {
                    engine.checkInterruptedOrPowerSourceChanged();

                    // Paths linked during this detector's life are never queued for deletion here.
                    if (handled.contains(localFile.getPath())) {
                        // this path has already been linked during this pass
                        continue;
                    }

                    String localRelPath = syncPair.getLocalRelativePath(localFile.getPath());
                    String remotePath = syncPair.getRemoteFolderWithSlash() + localRelPath;
                    RemoteEntry remote = remoteFileMap.get(remotePath.toLowerCase(Locale.getDefault()));

                    if (remote != null) {
                        continue;
                    }

                    SyncRecord item = syncItemDb.findLocalItem(localFile.getParent(), localFile.getName());
                    // No record means the file was never synced, and a local change since the
                    // record wins over the remote deletion; in both cases the file is kept.
                    if (item != null && !item.isLocalChanged(localFile)) {
                        AppLog.debug("It's been synced before, remote gone, local unchanged => delete local {}", localFile.getPath());
                        deletedFiles.add(localFile);
                    }
                }
            }

            AppLog.debug("({} ms) local delete list determined. {} files to be deleted locally", (System.currentTimeMillis() - t_start), deletedFiles.size());
        }
    }

    /**
     * Runs only for methods 0 and 12. Under 12, any remote file whose mapped local path does not
     * exist is queued. Under 0, the remote file must also have a record and be unchanged since it,
     * so a remote file that was never synced or was edited remotely is kept.
     */
    void collectRemoteDeletes(List<RemoteEntry> deletedFiles, List<RemoteEntry> remoteFiles) throws InterruptedException {
        // If two-way sync and we have synced before, a remote file is missing from the local storage. Delete it remotely.
        if ((syncPair.getSyncMethod() == 0) || (syncPair.getSyncMethod() == 12)) {
            long t_start = System.currentTimeMillis();

            if (syncPair.getSyncMethod() == 12) {
                // local always wins. Delete remote files missing on local side
                for (RemoteEntry remote : remoteFiles) {
                    engine.checkInterruptedOrPowerSourceChanged();

                    // remoteToLocalPath maps the remote path into the local folder; only existence
                    // is checked, so any local entry at that path, directory or not, keeps the
                    // remote file.
                    File local = new File(syncPair.remoteToLocalPath(remote.getPath()));
                    if (!local.exists()) {
                        AppLog.debug("Upload mirror: local gone {}, unconditional remote delete {}", local.getPath(), remote.getPath());
                        deletedFiles.add(remote);
                    }
                }
            }
            else {
                for (RemoteEntry remote : remoteFiles) {
                    engine.checkInterruptedOrPowerSourceChanged();

                    String localPath = syncPair.remoteToLocalPath(remote.getPath());
                    if (handled.contains(localPath)) {
                        // this path has already been linked during this pass
                        continue;
                    }
                    File local = new File(localPath);
                    if (local.exists()) {
                        continue;
                    }

                    // Looked up by remote parent and name, the same key collectDownloads uses.
                    SyncRecord item = syncItemDb.findRemoteItem(remote.getParentPath(), remote.getName());
                    if (item != null && !item.isRemoteChanged(remote)) {
                        AppLog.debug("It's been synced before, local gone {}, remote unchanged => delete remote {}", localPath, remote.getPath());
                        deletedFiles.add(remote);
                    }
                }
            }

            AppLog.debug("({} ms) remote delete list determined. {} files to be deleted on remote side", (System.currentTimeMillis() - t_start), deletedFiles.size());
        }
    }

    /**
     * Saves a new record tying both sides together, but only when the sizes are equal and the
     * names match ignoring case; otherwise it returns false and saves nothing. The local path
     * joins handled before anything is written, so later passes skip it. For cloud methods, a
     * positive remote modified time is copied onto the local file before updateFromLocal runs, so
     * whatever that method reads from the file already reflects the new time.
     */
    private boolean linkExisting(RemoteEntry remote, File localFile) {
        if ((remote.getSize() != localFile.length()) || !localFile.getName().equalsIgnoreCase(remote.getName())) {
            return false;
        }

        // This file may have been downloaded before but its record forgotten.
        // Check its metadata, and if the metadata matches, quitely store the new record
        AppLog.debug("Same name, same size, link them: {} <=> {}", localFile.getPath(), remote.getPath());

        handled.add(localFile.getPath());
        if (SyncMethods.isCloudMethod(syncPair.getSyncMethod()) && (remote.getModifiedTime() > 0)) {
            // A failed setLastModified is only logged; the record is still saved.
            if (!localFile.setLastModified(remote.getModifiedTime())) {
                AppLog.warn("Failed to setLastModified for {}", localFile.getPath());
            }
        }

        SyncRecord newItem = new SyncRecord();
        newItem.updateFromLocal(localFile);
        newItem.updateFromRemote(remote);
        // Wall-clock milliseconds at the moment of linking.
        newItem.lastSyncTime = System.currentTimeMillis();
        syncItemDb.saveItem(newItem);

        return true;
    }

    /**
     * Hashes the local file with the remote client's hash function and compares the result with
     * the remote's hash, ignoring case. A missing hash on either side counts as different, which
     * sends callers to a conflict copy.
     */
    private boolean hasSameHash(File localFile, RemoteEntry remote) {
        if (remote.getHash() == null) {
            return false;
        }

        String localHash = engine.getRemoteClient().computeFileHash(localFile);

        return localHash != null && localHash.equalsIgnoreCase(remote.getHash());
    }

    /**
     * Moves the local file to its conflict name and returns the new File, or null when no file
     * exists there afterwards. A writable SD-card directory is handled through a document output
     * stream, and another writable directory through FsUtils.openOutputStream, both as copy then
     * delete. Only a directory that is neither falls back to File.renameTo, judged like the copies
     * by the existence check below.
     */
    private File renameToConflictCopy(File localFile) {
        File renamed = new File(conflictName(localFile.getPath()));

        // Files in these folders cannot simply be renamed, so copy them and delete the original instead.
        if (FsUtils.isWritableSdCardDir(context, localFile.getParentFile())) {
            try {
                InputStream in = new FileInputStream(localFile);
                OutputStream out = FsUtils.openDocumentOutputStream(context, renamed);
                StorageUtils.copyStream(in, out);
                FsUtils.deleteFile(context, localFile);
            }
            catch (Exception ex) {
                AppLog.error("Media hack failed to copy {} to {}", localFile.getPath(), renamed.getPath(), ex);
                // Removes any partial copy so the existence check reports failure; an exception
                // before the delete step leaves the original in place.
                FsUtils.deleteFile(context, renamed);
            }
        }
        else if (FsUtils.isWritableDir(localFile.getParentFile())) {
            try {
                InputStream in = new FileInputStream(localFile);
                OutputStream out = FsUtils.openOutputStream(context, renamed);
                StorageUtils.copyStream(in, out);
                FsUtils.deleteFile(context, localFile);
            }
            catch (Exception ex) {
                AppLog.error("Media hack failed to copy {} to {}", localFile.getPath(), renamed.getPath(), ex);
                // Same partial-copy removal as in the SD-card branch.
                FsUtils.deleteFile(context, renamed);
            }
        }
        else {
            localFile.renameTo(renamed);
        }

        // Success is judged only by the copy existing (a failed copy is removed above), so the
        // original may still be present if its delete failed.
        if (!renamed.exists()) {
            AppLog.error("Cannot create conflict copy by renaming {} => {}", localFile.getPath(), renamed.getPath());
            return null;
        }

        return renamed;
    }

    /**
     * Inserts ' (conflict yyyy-MM-dd-HH-mm-ss)' before the extension, which is taken from the last
     * dot only if that dot lies in the final path segment and not at index 0.
     */
    private String conflictName(String path) {
        String ext = "";
        // HH is the 24-hour field; Locale.US keeps the digits ASCII.
        String conflictPostfix = String.format(" (conflict %s)", (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)).format(new Date()));
        int p = path.lastIndexOf("/");
        int dotpos = path.lastIndexOf(".");
        // e.g. /s/a/report.txt becomes /s/a/report (conflict <time>).txt, while /s/v1.2/notes has
        // its only dot in a directory name and becomes /s/v1.2/notes (conflict <time>).
        if (dotpos > 0 && (p < 0 || dotpos >= p)) {
            ext = path.substring(dotpos);
            path = path.substring(0, dotpos);
        }
        return path + conflictPostfix + ext;
    }
}
