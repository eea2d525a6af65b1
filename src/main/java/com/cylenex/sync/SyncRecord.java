/*
 * Holds one synced item as two snapshots plus the time of the last sync. The local snapshot keeps
 * the file's parent, name, type, size and modification time, and the remote one keeps the entry's
 * parent, name, size, time, revision and hash. updateFromLocal and updateFromRemote fill the
 * snapshots after a transfer, and isLocalChanged and isRemoteChanged compare a current file or
 * entry against them.
 */
package com.cylenex.sync;

import c.t.t.AppLog;
import cloud.sync.common.RemoteEntry;

import java.io.File;
import java.util.Date;

class SyncRecord {

    int rowId;
    String localParent;
    String localName;
    boolean localIsDirectory;
    long localSize;
    long localModified;

    String remoteParent;
    String remoteName;
    boolean remoteIsDirectory;
    /**
     * remoteRevision holds the entry's revision number and remoteRevisionId its revision string;
     * isRemoteChanged prefers the string when both sides have one.
     */
    long remoteRevision;
    long remoteSizeRecorded;
    String remoteHash;
    String remoteFileId;
    long remoteModified;
    String remoteRevisionId;

    long lastSyncTime;

    void updateFromLocal(File localFile) {
        localParent = localFile.getParent();
        localName = localFile.getName();
        localIsDirectory = localFile.isDirectory();
        // Folders store size -1, the same value isLocalChanged computes for a folder, so a
        // folder's size never counts as a change.
        localSize = localIsDirectory ? -1 : localFile.length();
        long lastMod = localFile.lastModified();
        long lastMod2 = new File(localFile.getAbsolutePath()).lastModified();
        // if these files are different, the code to detect local changed will always return true
        if (lastMod != lastMod2) {
            AppLog.warn("Local file timestamp is strange {} {} versus {} {}",
                    lastMod, new Date(lastMod), lastMod2, new Date(lastMod2));
        }
        localModified = lastMod2;
    }

    void updateFromRemote(RemoteEntry remoteFile) {
        remoteParent = remoteFile.getParentPath();
        remoteName = remoteFile.getName();
        remoteSizeRecorded = remoteFile.getSize();
        remoteModified = remoteFile.getModifiedTime();
        remoteRevision = remoteFile.getRevisionNumber();
        remoteHash = remoteFile.getHash();
        remoteIsDirectory = remoteFile.isFolder();
        remoteRevisionId = remoteFile.getRevision();
    }

    boolean isLocalChanged(File file) {
        // Time differences are taken modulo 900,000 ms, and only a remainder from 2,000 to 898,000
        // counts as changed, so times within 2 s of a multiple of 900,000 ms match. Example:
        // stored 1,000,000 and now 4,601,000 gives 3,601,000 % 900,000 = 1,000, unchanged; now
        // 1,005,000 gives 5,000, changed.
        long modDiff = Math.abs(file.lastModified() - localModified) % 900000;
        long size = file.isDirectory() ? -1 : file.length();
        // A missing file always counts as changed, whatever the other fields say.
        boolean changed = !file.exists() || (modDiff >= 2000 && modDiff <= 898000)
                || file.isDirectory() != localIsDirectory || size != localSize;
        if (changed) {
            AppLog.debug("local file changed: {}", file.getPath());
            AppLog.debug("   local:\t{}\t{}\t{}\t{}", file.length(), file.isDirectory(), file.lastModified(), new Date(file.lastModified()));
            AppLog.debug("      db:\t{}\t{}\t{}\t{}", localSize, localIsDirectory, localModified, new Date(localModified));
        }
        return changed;
    }

    boolean isRemoteChanged(RemoteEntry remoteFile) {
        boolean changed = true;
        // When both revision IDs are non-empty they alone decide. Otherwise the revision number,
        // modified time, size and folder flag are compared, and any difference leaves changed
        // true; the stored hash is not compared.
        if (remoteRevisionId != null && remoteRevisionId.length() > 0
                && remoteFile.getRevision() != null
                && remoteFile.getRevision().length() > 0) {
            // use revision ID, no other properties matter
            if (remoteRevisionId.equals(remoteFile.getRevision())) {
                changed = false;
            }
        } else if (remoteRevision != remoteFile.getRevisionNumber()
                || remoteModified != remoteFile.getModifiedTime()
                || remoteSizeRecorded != remoteFile.getSize()
                || remoteIsDirectory != remoteFile.isFolder()) {
            // compare revision number, modified time, size and type
        } else {
            changed = false;
        }
        if (changed) {
            AppLog.debug("remote file changed: {}", remoteFile.getPath());
            AppLog.debug("  remote:\tsize: {}\trevision: {}\trev: {}, lastMod: {}", remoteFile.getSize(), remoteFile.getRevisionNumber(), remoteFile.getRevision(), new Date(remoteFile.getModifiedTime()));
            AppLog.debug("      db:\tsize: {}\trevision: {}\trev: {}, lastMod: {}", remoteSizeRecorded, remoteRevision, remoteRevisionId, new Date(remoteModified));
        }
        return changed;
    }
}
