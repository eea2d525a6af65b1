/*
 * Holds one pairing of a local folder with a remote folder, with its enabled flag and integer sync
 * method, and normalizes both paths when constructed. It maps file paths between the two sides by
 * case-insensitive prefix matching on each folder with a trailing slash. Policy questions such as
 * auto-sync permission, upload, exclusion, size limits and hidden files are forwarded to the
 * AppSettings passed at construction. Pairs built with the public constructor carry null settings.
 */
package com.cylenex.sync;

import java.io.File;
import java.util.Locale;

public class SyncPair {
    
    /**
     * Used only by the delegating methods at the end of the class. It is null for pairs made with
     * the public constructor.
     */
    private final AppSettings settings;
    
    private String localFolder;
    private String remoteFolder;
    private boolean enabled;
    private int syncMethod;

    public SyncPair(String localFolder, String remoteFolder, boolean enabled,
                    int syncMethod) {
        this(null, localFolder, remoteFolder, enabled, syncMethod);
    }
    
    /**
     * Trailing slashes are stripped and an empty result becomes "/". For example,
     * "/sdcard/Music//" becomes "/sdcard/Music", and "/" becomes "/".
     */
    SyncPair(AppSettings settings, String localFolder, String remoteFolder, boolean enabled,
             int syncMethod) {
        this.settings = settings;
        
        // remove trailing slashes
        while (localFolder.endsWith("/")) {
            localFolder = localFolder.substring(0, localFolder.length() - 1);
        }
        if (localFolder.length() == 0) {
            localFolder = "/";
        }
        while (remoteFolder.endsWith("/")) {
            remoteFolder = remoteFolder.substring(0, remoteFolder.length() - 1);
        }
        if (remoteFolder.length() == 0) {
            remoteFolder = "/";
        }

        this.localFolder = localFolder;
        this.remoteFolder = remoteFolder;
        this.enabled = enabled;
        this.syncMethod = syncMethod;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    /**
     * Setters store values unchanged, without the slash normalization the constructor applies.
     */
    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    public int getSyncMethod() {
        return syncMethod;
    }

    public void setSyncMethod(int syncMethod) {
        this.syncMethod = syncMethod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * hashCode and equals use all four fields and compare paths case-sensitively. This differs
     * from the case-insensitive matching that AppSettings.setSyncedFolders uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((remoteFolder == null) ? 0 : remoteFolder.hashCode());
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((localFolder == null) ? 0 : localFolder.hashCode());
        result = prime * result + syncMethod; 
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SyncPair other = (SyncPair) obj;
        if (remoteFolder == null) {
            if (other.remoteFolder != null)
                return false;
        } else if (!remoteFolder.equals(other.remoteFolder))
            return false;
        if (enabled != other.enabled)
            return false;
        if (localFolder == null) {
            if (other.localFolder != null)
                return false;
        } else if (!localFolder.equals(other.localFolder))
            return false;
        if (syncMethod != other.syncMethod)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return String.format("SyncPair [mLocalFolder=%s, mRemoteFolder=%s, "
                + "mSyncMethod=%s, mEnabled=%s]", localFolder, remoteFolder, syncMethod, enabled);
    }
    
    /**
     * The root folder "/" already ends with a slash and is returned unchanged.
     */
    String getLocalFolderWithSlash() {
        if (localFolder.endsWith("/")) {
            return localFolder;
        }
        return localFolder + "/";
    }

    String getRemoteFolderWithSlash() {
        if (remoteFolder.endsWith("/")) {
            return remoteFolder;
        }
        return remoteFolder + "/";
    }
    
    /**
     * Matches case-insensitively but returns the caller's own casing. With remote folder "/Music",
     * "/music/A.mp3" gives "A.mp3", "/Music" gives "", and "/Other/x" gives null.
     */
    String getRemoteRelativePath(String remoteFile) {
        String lowerFile = remoteFile.toLowerCase(Locale.getDefault());
        String remoteFolder = getRemoteFolderWithSlash().toLowerCase(Locale.getDefault());
        if (remoteFolder.equals(lowerFile + '/')) { return ""; }
        if (lowerFile.startsWith(remoteFolder)) {
            return remoteFile.substring(remoteFolder.length());
        }
        return null;
    }
    
    /**
     * Works like getRemoteRelativePath against the local folder. With "/sdcard/Music",
     * "/sdcard/Music/a/b.mp3" gives "a/b.mp3".
     */
    String getLocalRelativePath(String localFile) {
        String lowerFile = localFile.toLowerCase(Locale.getDefault());
        String localFolder = getLocalFolderWithSlash().toLowerCase(Locale.getDefault());
        if (localFolder.equals(lowerFile + '/')) { return ""; }
        if (lowerFile.startsWith(localFolder)) {
            return localFile.substring(localFolder.length());
        }
        return null;
    }
    
    /**
     * With remote "/Music" and local "/sdcard/Music", "/Music/a.mp3" maps to
     * "/sdcard/Music/a.mp3".
     */
    String remoteToLocalPath(String remotePath) {
        String relPath = getRemoteRelativePath(remotePath);
        return getLocalFolderWithSlash() + relPath;
    }
    
    /**
     * Needs settings to be non-null, which only the package-private constructor supplies. The same
     * holds for the methods below.
     */
    boolean isSyncAllowed() {
        return settings.canAutoSync();
    }
    
    boolean shouldUpload(File file) {
        return settings.shouldUpload(file);
    }
    
    boolean isExcluded(String name) {
        return settings.isExcluded(name);
    }

    boolean isInternalFile(File file) {
        return settings.isInternalFile(file);
    }
    
    long getMaxUploadSize() {
        return settings.getMaxUploadFileSize();
    }
    
    long getMaxDownloadSize() {
        return settings.getMaxDownloadFileSize();
    }
    
    boolean skipsHiddenFiles() {
        return settings.isSkipHiddenFiles();
    }
}
