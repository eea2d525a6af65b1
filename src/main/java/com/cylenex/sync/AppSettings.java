/*
 * Stores the sync app's user settings in the default SharedPreferences through one process-wide
 * instance, and answers the policy questions that sync code asks: whether auto-sync may run now
 * given network, SSID and power state, and whether a local file should be uploaded. Settings with
 * several values are packed into strings: sync pairs as newline-separated fields with a blank line
 * between records, SD card grants as folder/URI records, and exclude patterns one per line. Saving
 * sync pairs compares them with the stored list and deletes the SyncItemDb file of any pair that
 * is new or changed. Charging state and battery level are static fields, filled by setters and
 * read by the power check. Each preference setter calls commit, which writes before returning.
 */
package com.cylenex.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import c.t.t.AppLog;
import com.cylenex.util.GlobMatcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSettings {

    private Context context;
    private SharedPreferences prefs;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AppSettings instance = null;
    
    /**
     * Synchronized, so concurrent first calls build only one instance. The application context is
     * stored, so the singleton does not hold the caller's Activity. Later calls ignore their
     * context argument.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }
    
    private AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isFirstTime() {
        return prefs.getBoolean("PREF_FIRST_TIME", true);
    }

    public void setFirstTime(boolean isFirstTime) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_FIRST_TIME", isFirstTime);
        ed.commit();
    }

    /**
     * Defaults to true, so isExcluded rejects hidden files unless the user turns this off.
     */
    boolean isSkipHiddenFiles() {
        return prefs.getBoolean("PREF_UPLOAD_SKIP_HIDDEN", true);
    }
    
    public boolean isLogfileEnabled() {
        return prefs.getBoolean("PREF_LOGFILE_ENABLED", false);
    }

    /**
     * Rebuilds SyncPair objects from the packed string that setSyncedFolders writes. Each call
     * parses fresh objects, so editing a returned pair does not change the stored settings.
     */
    public List<SyncPair> getSyncedFolders() {
        // Stored format version. setSyncedFolders always writes 77, so only data that has not been
        // saved since a version below 46 takes the path-prefix branch below.
        int prefVersion = prefs.getInt("PREF_PREF_VERSION", 0);
        List<SyncPair> result = new ArrayList<SyncPair>();
        String stored = prefs.getString("PREF_SYNCED_FOLDERS", null);
        if (stored != null) {
            // A stored value such as "/sdcard/A\n/A\nenabled\n1\n\n" gives one record
            // "/sdcard/A\n/A\nenabled\n1". split drops trailing empty strings, so the final blank
            // line adds no extra record.
            String[] records = stored.split("\n\n");
            for (String record : records) {
                String[] fields = record.split("\n");
                // Records with any other field count are dropped silently. A three-field record
                // keeps sync method 0.
                if (fields.length == 3 || fields.length == 4) {
                    String localPath = fields[0];
                    if (prefVersion < 46) {
                        // Older data held paths relative to external storage, so "/Music" becomes
                        // the external storage path followed by "/Music".
                        localPath = Environment.getExternalStorageDirectory().getPath() + localPath;
                    }
                    int syncMethod = 0;
                    // Any trimmed value other than exactly "enabled", including "disabled", gives
                    // a disabled pair.
                    boolean isEnabled = fields[2].trim().equals("enabled");
                    if (fields.length == 4) {
                        String syncMethodString = fields[3].trim();
                        try {
                            syncMethod = Integer.valueOf(syncMethodString);
                        } catch (NumberFormatException ex) {
                            // A non-numeric method field leaves the method at 0 and forces the
                            // pair to be disabled.
                            isEnabled = false;
                        }
                    }
                    // The SyncPair constructor strips trailing slashes from both paths.
                    result.add(new SyncPair(this, localPath, fields[1], isEnabled, syncMethod));
                }
            }
        }
        return result;
    }

    /**
     * Writes the whole list in the layout that getSyncedFolders parses. The old list is read
     * first, so any pair whose identity changed loses its item database.
     */
    public void setSyncedFolders(List<SyncPair> syncedFolders) {
        List<SyncPair> oldFolders = getSyncedFolders();
        Map<String, SyncPair> oldFolderMap = new HashMap<String, SyncPair>();
        // Keys are lowercased local paths. If two old pairs differ only in case, the later one
        // wins.
        for (SyncPair syncPair : oldFolders) {
            oldFolderMap.put(syncPair.getLocalFolder().toLowerCase(Locale.getDefault()), syncPair);
        }
        
        StringBuilder sb = new StringBuilder();
        for (SyncPair syncPair : syncedFolders) {
            final String localPath = syncPair.getLocalFolder();
            String remotePath = syncPair.getRemoteFolder();
            // Pairs changed through setRemoteFolder may hold an empty path, which is saved as "/".
            if (remotePath.length() == 0) remotePath = "/";
            
            sb.append(localPath).append("\n");
            sb.append(remotePath).append("\n");
            sb.append(syncPair.isEnabled() ? "enabled" : "disabled").append("\n");
            sb.append(syncPair.getSyncMethod()).append("\n");
            // The blank line ends the record and matches the "\n\n" split used when reading.
            sb.append("\n");
            
            SyncPair oldFolder = oldFolderMap.get(localPath.toLowerCase(Locale.getDefault()));
            // If the local path, the remote path (both compared case-insensitively) and the method
            // are unchanged, the existing item database is kept. Changing only the enabled flag
            // does not count as a change.
            if (oldFolder != null && oldFolder.getRemoteFolder().equalsIgnoreCase(remotePath)
                    && oldFolder.getSyncMethod() == syncPair.getSyncMethod()) {
                continue;
            }
            // A new or changed pair has its SyncItemDb file deleted, so its tracked state starts
            // empty. A failed delete is only logged, and saving continues.
            File dbFile = SyncItemDb.getDbFile(context, localPath);
            if (dbFile.exists()) {
                AppLog.debug("User re-added or modified sync pair, we delete the SyncItemDb {}", dbFile.getPath());
                boolean deleted = dbFile.delete();
                if (! deleted) {
                    AppLog.error("Failed to delete {}", dbFile.getPath());
                }
            }
        }

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PREF_SYNCED_FOLDERS", sb.toString());
        // Marks the data as current, so getSyncedFolders stops adding the external storage prefix.
        ed.putInt("PREF_PREF_VERSION", 77);
        ed.commit();
    }

    /**
     * Replaces the whole stored map. Records are folder and URI followed by a blank line, in
     * HashMap iteration order.
     */
    private void saveSdCardAccess(Map<String, String> sdCardAccess) {
        StringBuilder sb = new StringBuilder();
        for (String localFolder : sdCardAccess.keySet()) {
            String sdCardUri = sdCardAccess.get(localFolder);
            sb.append(localFolder).append("\n");
            sb.append(sdCardUri).append("\n");
            sb.append("\n");
        }

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PREF_SD_CARD_ACCESS", sb.toString());
        ed.commit();
    }
    
    /**
     * An absent value reads as empty and yields an empty map. Records that do not have exactly two
     * fields are skipped, and both fields are trimmed.
     */
    private Map<String, String> getSdCardAccessMap() {
        Map<String, String> result = new HashMap<String, String>();
        String stored = prefs.getString("PREF_SD_CARD_ACCESS", "");
        String[] records = stored.split("\n\n");
        for (String record : records) {
            String[] fields = record.split("\n");
            if (fields.length == 2) {
                result.put(fields[0].trim(), fields[1].trim());
            }
        }
        return result;
    }
    
    /**
     * get and set both add a trailing slash to the key, so "/storage/X" and "/storage/X/" share
     * one entry. Returns null when no grant is stored.
     */
    public Uri getSdCardUri(String folder) {
        if (!folder.endsWith("/")) {
            folder = folder + "/";
        }
        String uriString = getSdCardAccessMap().get(folder);
        Uri uri = null;
        if (uriString != null) {
            uri = Uri.parse(uriString);
        }
        return uri;
    }

    /**
     * Reads, updates and rewrites the whole map. An existing grant for the same folder is
     * replaced.
     */
    public void setSdCardUri(String folder, Uri uri) {
        if (!folder.endsWith("/")) {
            folder = folder + "/";
        }
        Map<String, String> accessMap = getSdCardAccessMap();
        accessMap.put(folder, uri.toString());
        saveSdCardAccess(accessMap);
    }

    /**
     * Each line is trimmed and blank lines are dropped, so the trailing newline written by
     * setExcludePatterns adds no empty pattern.
     */
    public List<String> getExcludePatterns() {
        String s = prefs.getString("PREF_EXCLUDE_PATTERNS", "");
        String[] sa = s.split("\n");
        ArrayList<String> list = new ArrayList<String>();
        for (String pattern : sa) {
            pattern = pattern.trim();
            if (pattern.length() > 0) {
                list.add(pattern);
            }
        }
        return list;
    }

    /**
     * Patterns are written unchanged. A pattern containing a newline would be read back as several
     * patterns.
     */
    public void setExcludePatterns(List<String> patterns) {
        StringBuilder sb = new StringBuilder();
        for (String pattern : patterns) {
            sb.append(pattern);
            sb.append("\n");
        }
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PREF_EXCLUDE_PATTERNS", sb.toString());
        ed.commit();
    }

    public boolean isSmartChangeDetection() {
        return prefs.getBoolean("PREF_SMART_CHANGE_DETECTION", true);
    }

    public void setSmartChangeDetection(boolean enabled) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_SMART_CHANGE_DETECTION", enabled);
        ed.commit();
    }
    
    /**
     * Returns true only when the warning setting is on and the active network is connected or
     * connecting and is not Wi-Fi. With no active network, or a SecurityException, it returns
     * false.
     */
    public boolean shouldWarnOnMobileNetwork() {
        boolean result = false;
        if (prefs.getBoolean("PREF_MANUAL_SYNC_WARN_3G", true)) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    result = (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI);
                }
            } catch (SecurityException ex) {
                // nothing to do
            }
        }
        return result;
    }
    
    public void setWarnOn3g(boolean warnOn3g) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_MANUAL_SYNC_WARN_3G", warnOn3g);
        ed.commit();
    }
    
    public boolean isProtectSettings() {
        return prefs.getBoolean("PREF_PROTECT_SETTINGS", false);
    }

    public void setProtectSettings(boolean protect) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_PROTECT_SETTINGS", protect);
        ed.commit();
    }
    
    /**
     * Hashes the input the same way setPasscode does and compares the result with the stored
     * string.
     */
    public boolean checkPasscode(String passcode) {
        return prefs.getString("PREF_SETTINGS_PASSCODE", "").equals(hashPasscode(passcode));
    }
    
    public void setPasscode(String passcode) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PREF_SETTINGS_PASSCODE", hashPasscode(passcode));
        ed.commit();
    }
    
    public long getPasscodeTimeout() {
        // The default is 15000 ms, which is 15 seconds.
        return prefs.getLong("PREF_SETTINGS_PASSCODE_TIMEOUT", 15000L);
    }
    
    /**
     * Computes SHA-1 over the ISO-8859-1 bytes and writes it as uppercase hex. The 20 digest bytes
     * give 40 characters, and %02X keeps leading zeros, so byte 0x0A becomes "0A".
     */
    private static String hashPasscode(String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = passcode.getBytes("iso-8859-1");
            digest.update(bytes, 0, bytes.length);
            byte[] hash = digest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02X", b));
            }
            passcode = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // nothing to do
        } catch (UnsupportedEncodingException e) {
            // nothing to do
        }
        return passcode;
    }

    public boolean isLocalFsMonitorForeground() {
        return prefs.getBoolean("PREF_LOCAL_FS_MONITOR_FOREGROUND", false);
    }
    
    public boolean isAutosyncEnabled() {
        return prefs.getBoolean("PREF_AUTOSYNC_ENABLED", false);
    }
    
    public void setAutosyncEnabled(boolean enabled) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_AUTOSYNC_ENABLED", enabled);
        ed.commit();
    }
    
    public boolean isInstantUploadEnabled() {
        return prefs.getBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", false);
    }
    
    public void setInstantUploadEnabled(boolean enabled) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", enabled);
        ed.commit();
    }
    
    /**
     * A non-empty whitelist decides alone: only listed SSIDs pass and the blacklist is ignored.
     * Otherwise every SSID passes except blacklisted ones. A null SSID matches no entry.
     */
    private boolean isAllowedSsid(String ssid) {
        if (ssid != null) {
            ssid = ssid.trim();
        }
        List<String> whiteList = parseSsidList(prefs.getString("PREF_AUTOSYNC_SSID_WHITELIST",""));
        if (whiteList.size() > 0) {
            for (String ws : whiteList) {
                // WifiManager reports UTF-8 SSIDs wrapped in double quotes, so an entry Home
                // matches both Home and "Home".
                if (ws.equals(ssid) || ("\"" + ws + "\"").equals(ssid)) {
                    return true;
                }
            }
            return false;
        }

        List<String> blackList = parseSsidList(prefs.getString("PREF_AUTOSYNC_SSID_BLACKLIST",""));
        for (String bs : blackList) {
            if (bs.equals(ssid) || ("\"" + bs + "\"").equals(ssid)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Splits a user-entered SSID list into names separated by spaces or commas. A name may be
     * wrapped in double or single quotes to keep spaces or commas. For example, Home, "My Net"
     * 'Cafe,1' gives [Home, My Net, Cafe,1].
     */
    static List<String> parseSsidList(String s) {
        if (s == null) {
            s = "";
        } else {
            s = s.trim();
        }
        // The alternatives are tried in order: a double-quoted name, a single-quoted name, then a
        // bare run with no space or comma. All are anchored at the start of the remaining text.
        final String re = "^(\"([^\"]+)\"|'([^']+)'|[^ ,]+)";
        final String sep = "^[ ,\n]+";
        final Pattern pe = Pattern.compile(re);
        final Pattern ps = Pattern.compile(sep);
        LinkedList<String> result = new LinkedList<String>();

        Matcher m = ps.matcher(s);
        // Leading separators are removed before the first token.
        if (m.find()) s = m.replaceFirst("");

        while (s.length() > 0) {
            m = pe.matcher(s);
            if (!m.find()) {
                break;
            }
            // For a quoted token, the name is taken from the capture group inside the quotes, so
            // the quotes are not kept.
            String q = m.group().trim();
            if (q.startsWith("\"") && q.endsWith("\"")) {
                q = m.group(2);
            } else if (q.startsWith("'") && q.endsWith("'")) {
                q = m.group(3);
            }
            result.add(q);
            // Consumes the matched token and then any following separators, so the loop always
            // starts at the next token.
            s = m.replaceFirst("");
            m = ps.matcher(s);
            if (m.find()) {
                s = m.replaceFirst("");
            }
        }
        return result;
    }

    /**
     * All three checks must pass. They short-circuit, so the network state is not read when
     * auto-sync is off.
     */
    public boolean canAutoSync() {
        return isAutosyncEnabled() && isNetworkAllowed()
                && isPowerAllowed();
    }

    /**
     * On Wi-Fi only the SSID rules apply, and PREF_AUTOSYNC_NETWORKS is not read. On other
     * networks the setting must be "any" (the default "wifi" refuses them), and a roaming
     * connection also needs the roaming option.
     */
    boolean isNetworkAllowed() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    result = isAllowedSsid(wm.getConnectionInfo().getSSID());
                } else {
                    String allowedNetworks = prefs.getString("PREF_AUTOSYNC_NETWORKS", "wifi");
                    if ("any".equals(allowedNetworks)) {
                        boolean isRoamingAllowed = prefs.getBoolean(
                                "PREF_AUTOSYNC_ROAMING_3G", false);
                        // With roaming disallowed, a roaming mobile connection is refused and a
                        // home mobile connection is allowed.
                        result = isRoamingAllowed || !activeNetwork.isRoaming();
                    }
                }
            }
        } catch (SecurityException ex) {
            AppLog.warn("checkNetwork() cannot access network state, returns true", ex);
            // Without permission to read the network state, the network is treated as allowed and
            // the warning is logged.
            result = true;
        }
        return result;
    }
    
    boolean isPowerAllowed() {
        boolean isAllowed = true;
        
        // Charging always allows sync. On battery, the power-sources setting must be "any" and the
        // level must be above the minimum. With minimum 50, level 50 is refused and level 51 is
        // allowed. Minimum 0 means any level: no power condition is set, so the level is never read.
        if (! isCharging()) {
            String powerSources = prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", "any");
            if (! powerSources.equals("any")) {
                isAllowed = false;
            } else {
                // batteryLevel stays 0 until setBatteryLevel is called. With the default minimum
                // of 50, an unreported level refuses sync on battery.
                long minBattery = prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 50);
                if (minBattery > 0 && getBatteryLevel() <= minBattery) {
                    isAllowed = false;
                }
            }
        }
        
        return isAllowed;
    }
    
    /**
     * Returns true when either restriction is active: a power source other than "any", or a
     * positive battery minimum.
     */
    boolean isPowerConditionSet() {
        String powerSources = prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", "any");
        long minBattery = prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 85);
        if (! powerSources.equals("any")) {
            return true;
        } else {
            if (minBattery > 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Process-wide and not persisted. It is false until setCharging is called.
     */
    private static boolean charging = false;
    
    static void setCharging(boolean charging) {
        AppSettings.charging = charging;
    }
    
    static boolean isCharging() {
        return charging;
    }

    /**
     * Process-wide and not persisted. It is 0 until setBatteryLevel is called.
     */
    private static int batteryLevel;
    
    static void setBatteryLevel(int level) {
        AppSettings.batteryLevel = level;
    }
    
    static int getBatteryLevel() {
        return batteryLevel;
    }
    
    public long getAutosyncInterval() {
        // The default is 3,600,000 ms, which is one hour.
        return prefs.getLong("PREF_AUTOSYNC_INTERVAL", 60L * 60 * 1000);
    }
    
    public long getAutosyncRetryInterval() {
        // The default is 600,000 ms, which is ten minutes.
        return prefs.getLong("PREF_AUTOSYNC_RETRY_INTERVAL", 10L * 60 * 1000);
    }
    
    public long getMaxUploadFileSize() {
        // The default is 8,388,608 bytes, which is 8 MiB.
        return prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE", 8L * 1024 * 1024);
    }

    public void setMaxUploadFileSize(long size) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("PREF_UPLOAD_MAX_FILE_SIZE", size);
        ed.commit();
    }

    /**
     * A stored value of zero or less, including the -1 default, is returned as 9999999999, so
     * callers always get a positive limit.
     */
    public long getMaxDownloadFileSize() {
        long size = prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE", -1L);
        if (size <= 0) {
            size = 9999999999L;
        }
        return size;
    }

    public void setMaxDownloadFileSize(long size) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("PREF_DOWNLOAD_MAX_FILE_SIZE", size);
        ed.commit();
    }

    /**
     * Any stored value other than "dark" gives the light theme.
     */
    public Theme getUiTheme() {
        String uiTheme = prefs.getString("PREF_UI_THEME", "light");
        if ("dark".equals(uiTheme)) {
            return Theme.DARK_THEME;
        } else {
            return Theme.LIGHT_THEME;
        }
    }
    
    public boolean isNotifyProgress() {
        return prefs.getBoolean("PREF_NOTIFY_PROGRESS", true);
    }

    public boolean isNotifyAboutChanges() {
        return prefs.getBoolean("PREF_NOTIFY_ABOUT_CHANGES", true);
    }
    
    public boolean isNotifyAboutSyncErrors() {
        return prefs.getBoolean("PREF_NOTIFY_ABOUT_SYNC_ERRORS", true);
    }

    public long getSyncLogMaxAge() {
        // The default is 345,600,000 ms, which is four days.
        return prefs.getLong("PREF_SYNC_LOG_MAX_AGE", 4L * 24 * 3600 * 1000);
    }

    public void setSyncLogHideFileExclusions(boolean hideFileExclusions) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PREF_SYNC_LOG_HIDE_FILE_EXCLUSIONS", hideFileExclusions);
        ed.commit();
    }
    
    public boolean isSyncLogHideFileExclusions() {
        return prefs.getBoolean("PREF_SYNC_LOG_HIDE_FILE_EXCLUSIONS", false);
    }

    public int getSyncLogHintDisplayedCount() {
        return prefs.getInt("PREF_SYNC_LOG_HINT_DISPLAYED_COUNT", 0);
    }
    
    public void setSyncLogHintDisplayedCount(int n) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("PREF_SYNC_LOG_HINT_DISPLAYED_COUNT", n);
        ed.commit();
    }
    
    /**
     * The comparison is case-insensitive on the lowercased path and name. A file is internal if
     * its path contains the temp directory, the syncitemdb directory or the Dropbox cache
     * directory, or if its name starts with one of the listed prefixes.
     */
    boolean isInternalFile(File file) {
        String filePath = file.getAbsolutePath().toLowerCase(Locale.getDefault());
        String fileName = file.getName().toLowerCase(Locale.getDefault());
        return filePath.contains(StorageUtils.getTmpPath(context).
                toLowerCase(Locale.getDefault()))
                || filePath.contains(StorageUtils.getPackagePath(context) + "/files/syncitemdb")
                || filePath.contains(StorageUtils.getDropboxCachePath(context).
                        toLowerCase(Locale.getDefault()))
                || fileName.startsWith(".dropsync")
                || fileName.startsWith(".drivesync")
                || fileName.startsWith(".ttxfolder")
                || fileName.startsWith(".#");
    }
    
    /**
     * The hidden-file check runs first. The glob patterns are then reread from preferences on
     * every call, and the first match excludes the path.
     */
    boolean isExcluded(String absolutePath) {
        if (isSkipHiddenFiles() && new File(absolutePath).isHidden()) {
            return true;
        }

        for (String pattern : getExcludePatterns()) {
            if (GlobMatcher.matches(pattern, absolutePath, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internal files are never uploaded. Excluded paths are logged and skipped. Anything that is
     * not a regular file, such as a folder, is accepted.
     */
    boolean shouldUpload(File localFile) {
        boolean shouldUpload = false;
        
        if (!isInternalFile(localFile)) {
            if (isExcluded(localFile.getAbsolutePath())) {
                AppLog.debug("Local file/folder {} matches exclude pattern, skip", localFile.getAbsolutePath());
            } else if (localFile.isFile()) {
                // The size must be strictly below the limit. With the 8 MiB default, a file of
                // exactly 8,388,608 bytes is refused.
                if (localFile.canRead() && localFile.length() < getMaxUploadFileSize()) {
                    shouldUpload = true;
                }
            } else {
                shouldUpload = true;
            }
        }
    
        return shouldUpload;
    }

}
