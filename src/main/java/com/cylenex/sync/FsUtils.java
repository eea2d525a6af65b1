/*
 * Works out which storage a local path is on: the API 19–20 external card, the SD card root from
 * API 21 on, or ordinary storage. It then creates, deletes and write-probes files and folders on
 * that storage. Each changing helper first tries plain java.io.File. If that fails, paths under
 * the SD card root go through SdCardFile, which uses DocumentFile with a stored tree URI, and
 * paths on the API 19–20 external card go through MediaStoreFile. The SD card root comes from the
 * app's external media dirs or from a root that has a saved URI, and is kept in a static field
 * once found.
 */
package com.cylenex.sync;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import c.t.t.AppLog;
import c.t.t.LocalFolderException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FsUtils {
    /**
     * Fixed mount points probed by hasExtSdCard; the parallel sdCardNames are matched by
     * isOnExtSdCard as case-insensitive substrings anywhere in an absolute path.
     */
    private final static String[] sdCardPaths = {"/storage/extSdCard", "/storage/ext_sd", "/storage/sdcard1", "/storage/external_SD"};
    private final static String[] sdCardNames = {"extSdCard", "ext_sd", "sdcard1", "external_SD"};

    /**
     * Gated by isOnExtSdCard, so it can only pass on API 19 or 20; the finally block removes the
     * probe file on every exit path, including the early returns.
     */
    public static boolean isWritableDir(File dir) {
        if (!isOnExtSdCard(dir)) return false;
        if (!dir.isDirectory() || !dir.canWrite()) return false;

        // Create a test file for testing file creation.
        File testFile = new File(dir, ".#ttxwritetest.tst");
        try {
            if (testFile.exists()) {
                if (testFile.delete()) return false;
            } else {
                if (testFile.createNewFile()) return false;
            }
        } catch (IOException e) {
            return true;
        } finally {
            if (testFile.exists()) testFile.delete();
        }
        return true;
    }

    public static boolean hasExtSdCard() {
        // Only API 19 and 20 are considered; every other level reports no external card.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) return false;

        for (String path : sdCardPaths) {
            File dir = new File(path);
            // A candidate counts only if it exists and also passes isWritableDir, which also
            // requires a directory the process can write.
            if (dir.exists() && isWritableDir(dir)) return true;
        }
        return false;
    }

    public static boolean isOnExtSdCard(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) return false;

        for (String sdCardName : sdCardNames) {
            // A substring test, so both "/storage/sdcard1/DCIM" and "/mnt/media/sdcard1" match;
            // both sides are lower-cased with the default locale.
            String path = sdCardName.toLowerCase(Locale.getDefault());
            String absolutePath = file.getAbsolutePath().toLowerCase(Locale.getDefault());
            if (absolutePath.contains(path)) return true;
        }
        return false;
    }

    /**
     * Case-insensitive prefix test against getSdCardRoot; e.g. root "/storage/card" accepts
     * "/Storage/Card/DCIM/x.jpg". Always false below API 21 or when no root is known.
     */
    public static boolean isUnderSdCardRoot(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        String sdCardRoot = getSdCardRoot(context);
        if (sdCardRoot == null) return false;

        String path = sdCardRoot.toLowerCase(Locale.getDefault());
        String absolutePath = file.getAbsolutePath().toLowerCase(Locale.getDefault());
        return absolutePath.startsWith(path);
    }

    /**
     * Same probe as isWritableDir, but gated by the SD card root check, so it applies from API 21
     * on.
     */
    public static boolean isWritableSdCardDir(Context context, File dir) {
        if (!isUnderSdCardRoot(context, dir)) return false;
        if (!dir.isDirectory() || !dir.canWrite()) return false;

        // Create a test file for testing file creation.
        File testFile = new File(dir, ".#ttxwritetest.tst");
        try {
            if (testFile.exists()) {
                if (testFile.delete()) return false;
            } else {
                if (testFile.createNewFile()) return false;
            }
        } catch (IOException e) {
            return true;
        } finally {
            if (testFile.exists()) testFile.delete();
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String findSdCardRoot(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        // Entries can be null for volumes that are not available, hence the null-safe logging and
        // the null check on element 1.
        File[] mediaDirs = context.getExternalMediaDirs();
        for (File dir : mediaDirs) {
            AppLog.info("mediaDir: '{}'", dir == null ? "null" : dir.getPath());
        }
        if (mediaDirs.length < 2 || mediaDirs[1] == null) return null;
        // the 2nd media dir is expected on the SD card, e.g. <sd card root>/Android/data/...
        String absolutePath = mediaDirs[1].getAbsolutePath();
        // The root is everything before the first "/Android"; e.g.
        // "/storage/card/Android/media/pkg" yields "/storage/card". A path without that segment
        // gives no root.
        int sep = absolutePath.indexOf("/Android");
        if (sep < 0) return null;
        return absolutePath.substring(0, sep);    // SD card root
    }

    // cached SD card root
    private static String cachedSdCardRoot;

    /**
     * @return null or the SD card root folder (e.g., /storage/XXXX-XXXX); always null below SDK 21
     */
    public static String getSdCardRoot(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        // Only non-null results are cached, so while no root is found, every call repeats the
        // whole lookup.
        if (cachedSdCardRoot != null) return cachedSdCardRoot;

        cachedSdCardRoot = findSdCardRoot(context);
        if (cachedSdCardRoot != null) return cachedSdCardRoot;

        // otherwise use the first candidate root for which an SD card URI is stored
        AppSettings settings = AppSettings.getInstance(context);
        // Fallback: the first candidate in listing order that has a tree URI saved in AppSettings
        // becomes the root; if none has one, null is returned.
        List<String> roots = listSdCardRoots(context);
        for (String root : roots) {
            Uri uri = settings.getSdCardUri(root);
            if (uri == null) continue;
            cachedSdCardRoot = root;
            break;
        }
        return cachedSdCardRoot;
    }

    public static List<String> listSdCardRoots(Context context) {
        // If the media-dir derivation succeeds, the list holds just that one root and /storage is
        // not scanned.
        String root = findSdCardRoot(context);
        if(root != null) return Collections.singletonList(root);
        // Fallback to listing root folders under /storage
        File dir = new File("/storage");
        File[] list = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Skips the "emulated" folder and any entry that is not a directory.
                return !file.getName().equals("emulated") && file.isDirectory();
            }
        });
        if (list == null) list = new File[0];   // no /storage folder
        List<String> roots = new ArrayList<>(list.length);
        for (File f : list) roots.add(f.getPath());
        return roots;
    }

    /**
     * @param location must be a folder
     * @return true if can create test file and delete the file
     */
    public static boolean testWriteAccess(Context context, File location) {
        // A non-directory or non-writable location fails at once without touching the disk.
        if (!location.isDirectory() || !location.canWrite()) return false;
        File testFile = new File(location, ".#ttxwritetest.tst");
        return createTestFileThenDelete(context, testFile);
    }

    /**
     * If the file already exists, the result is whether that leftover could be deleted; otherwise
     * it is whether createFile succeeded. In both cases the finally block deletes the file and
     * logs the elapsed time, and an IOException from createFile yields false.
     */
    static boolean createTestFileThenDelete(Context context, File file) {
        long t0 = System.currentTimeMillis();
        try {
            if (file.exists()) return deleteFile(context, file);
            return createFile(context, file);
        } catch (IOException e) {
            return false;
        } finally {
            deleteFile(context, file);
            AppLog.info("FsUtils: createTestFileThenDelete {} took {} ms", file.getPath(), System.currentTimeMillis() - t0);
        }
    }

    /**
     * The result comes from checking whether the file still exists, so a missing file returns true
     * at once. When plain delete fails, SD card root paths go through SdCardFile (a
     * SecurityException is only logged), and external card paths are handed to
     * MediaStoreFile.removeFromMediaStore.
     */
    public static boolean deleteFile(Context context, File file) {
        if (!file.exists()) return true;
        boolean deleted = file.delete();
        if (!deleted && FsUtils.isUnderSdCardRoot(context, file)) {
            try {
                SdCardFile sdFile = new SdCardFile(context, file);
                sdFile.delete();
            } catch (SecurityException e) {
                AppLog.error("Can't delete DocumentFile {}", file.getPath(), e);
            }
        } else if (!deleted && FsUtils.isOnExtSdCard(file)) {
            MediaStoreFile mediaFile = new MediaStoreFile(context, file);
            mediaFile.removeFromMediaStore();
        }
        return !file.exists();
    }

    /**
     * An existing path succeeds only if it is a directory. After a failed mkdirs, the same SD card
     * then MediaStore fallback order as deleteFile applies, and success is checked again on the
     * file system.
     */
    public static boolean makeDirectory(Context context, File dir) {
        if (dir.exists()) return dir.isDirectory();
        boolean created = dir.mkdirs();
        if (!created && FsUtils.isUnderSdCardRoot(context, dir)) {
            try {
                SdCardFile sdFile = new SdCardFile(context, dir);
                sdFile.mkdirs();
            } catch (SecurityException e) {
                AppLog.error("Can't mkdirs {}", dir.getPath(), e);
            }
        } else if (!created && FsUtils.isOnExtSdCard(dir)) {
            MediaStoreFile mediaFile = new MediaStoreFile(context, dir);
            mediaFile.isDirectoryOrCreate();
        }
        return dir.exists() && dir.isDirectory();
    }

    public static OutputStream openOutputStream(Context context, File file) throws IOException {
        // No volume check is made here; the file is always handed to MediaStoreFile.
        MediaStoreFile mediaFile = new MediaStoreFile(context, file);
        return mediaFile.openOutputStream();
    }

    public static OutputStream openDocumentOutputStream(Context context, File file) throws LocalFolderException, IOException {
        try {
            // A SecurityException from the tree URI access is wrapped in an IOException naming the
            // path; LocalFolderException from SdCardFile passes through.
            SdCardFile sdFile = new SdCardFile(context, file);
            return sdFile.openOutputStream();
        } catch (SecurityException e) {
            throw new IOException("Can't open DocumentFile for write " + file.getPath(), e);
        }
    }

    /**
     * On SD card, this may throw IOException !!
     *
     * @return can return false if file exists and no exception
     */
    public static boolean createFile(Context context, File file) throws IOException {
        // An existing file is reported as false, not as an error.
        if (file.exists()) return false;
        try {
            file.createNewFile();
            return file.exists();
        } catch (IOException e) {
            // Fallback runs only after java.io fails. SD card root paths create the file by
            // opening and closing a DocumentFile stream; external card paths use a MediaStore
            // stream. Fallback failures rethrow the original IOException, except a
            // SecurityException, which becomes a new IOException.
            if (FsUtils.isUnderSdCardRoot(context, file)) {
                SdCardFile sdFile = new SdCardFile(context, file);
                try {
                    OutputStream os = sdFile.openOutputStream();
                    os.close();
                } catch (SecurityException e1) {
                    throw new IOException("Can't open DocumentFile for write " + file.getPath(), e1);
                } catch (Exception e1) {
                    throw e;
                }
            } else if (FsUtils.isOnExtSdCard(file)) {
                MediaStoreFile mediaFile = new MediaStoreFile(context, file);
                try {
                    OutputStream os = mediaFile.openOutputStream();
                    os.close();
                } catch (IOException e1) {
                    throw e;
                }
            } else {
                throw e;
            }
        }
        // Reached after a fallback stream was opened and closed; whether the file is present is
        // not checked again here.
        return true;
    }
}
