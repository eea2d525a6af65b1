/*
 * Static helpers for the sync services and local storage. They start or stop the file monitor, the
 * power monitor and the sync schedule based on settings and account link state, and classify
 * exceptions as network failures. They also measure free space, build the app's folders under the
 * external storage root, copy and compare files byte by byte, and add files to or remove them from
 * the system media index.
 */
package com.cylenex.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.acra.ACRA;
import org.apache.http.conn.ConnectTimeoutException;

import com.cylenex.onedrive.AccountManager;

public class StorageUtils {
    private static void startServices(Context context) {
        context.startService(new Intent(context, LocalFsMonitor.class));
        PowerSourceMonitor.onBatteryChanged(context, null);
        SyncScheduler.maybeScheduleSync(context);
    }

    private static void stopServices(Context context) {
        SyncScheduler.cancelSync(context);
        context.stopService(new Intent(context, LocalFsMonitor.class));
        context.stopService(new Intent(context, PowerSourceMonitor.class));
    }

    /**
     * Checks the exception, then each cause in turn through recursion, so an IOException wrapping
     * a SocketTimeoutException counts; the Retrofit error is matched by class name. A chain with
     * no match ends at a null cause and returns false.
     */
    public static boolean isNetworkError(Throwable e) {
        if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SocketException || e instanceof ProtocolException
                || e instanceof SSLException || e instanceof ConnectTimeoutException
                || e.getClass().getName().equals("retrofit.RetrofitError")) {
            return true;
        }
        Throwable cause = e.getCause();
        return cause != null && isNetworkError(cause);
    }

    /**
     * Multiplies as longs, so 100000 free blocks of 4096 bytes give 409600000.
     */
    public static long getAvailableBytes(String path) {
        StatFs stats = new StatFs(path);
        long availableBlocks = stats.getAvailableBlocks();
        return availableBlocks * stats.getBlockSize();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasEnoughFreeSpace() {
        // The threshold is 32 MiB, 33554432 bytes; exactly that amount counts as not enough.
        return getAvailableBytes(Environment.getExternalStorageDirectory().getPath()) > 32 * 1024 * 1024;
    }

    public static String getDropboxCachePath(Context context) {
        return "/Android/data/com.dropbox.android/files";
    }

    /**
     * Relative to the external storage root; the directory getters join it onto that root.
     */
    public static String getPackagePath(Context context) {
        return "/Android/data/" + context.getPackageName();
    }

    public static File getExternalFilesDir(Context context) {
        File externalStorage = Environment.getExternalStorageDirectory();
        File filesDir = new File(externalStorage, getPackagePath(context) + "/files");
        // mkdirs creates any missing parents and changes nothing when the directory exists; the
        // File is returned whether or not creation succeeded.
        filesDir.mkdirs();
        return filesDir;
    }

    public static String getTmpPath(Context context) {
        return getPackagePath(context) + "/tmp";
    }

    public static File getTmpDir(Context context) {
        File externalStorage = Environment.getExternalStorageDirectory();
        File tmpDir = new File(externalStorage, getTmpPath(context));
        tmpDir.mkdirs();
        return tmpDir;
    }

    public static boolean isTmpDirWritable(Context context) {
        return getTmpDir(context).canWrite();
    }

    /**
     * Attaches the temp folder path and its writability to crash reports as custom data; the
     * free-byte figure is added only when the folder is writable.
     */
    public static void reportCacheFolder(Context context) {
        File cacheDir = getTmpDir(context);
        ACRA.getErrorReporter().putCustomData("cylenex.cachefolder.path", cacheDir.getAbsolutePath());
        boolean isWritable = isTmpDirWritable(context);
        ACRA.getErrorReporter().putCustomData("cylenex.cachefolder.writeable", isWritable ? "true" : "false");
        if (isWritable) {
            long availableBytes = getAvailableBytes(cacheDir.getAbsolutePath());
            ACRA.getErrorReporter().putCustomData("cylenex.cachefolder.bytes.available", Long.toString(availableBytes));
        }
    }

    /**
     * Closes both streams when the copy ends or fails, so callers must not reuse them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];

        try {
            // A read of zero bytes writes nothing and loops again; only -1 ends the copy.
            for (int r = input.read(buffer); r >= 0; r = input.read(buffer))
                output.write(buffer, 0, r);
        } finally {
            input.close();
            output.close();
        }
    }

    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        copyStream(new FileInputStream(sourceFile), new FileOutputStream(destinationFile));
    }

    /**
     * Compares one byte at a time, so plain streams are wrapped in buffers to avoid a system call
     * per byte. The same reference is reported equal without reading anything.
     */
    public static boolean streamsEqual(InputStream input1, InputStream input2) throws IOException {
        if (input1 == input2)
            return true;
        if (!(input1 instanceof BufferedInputStream))
            input1 = new BufferedInputStream(input1);
        if (!(input2 instanceof BufferedInputStream))
            input2 = new BufferedInputStream(input2);

        for (int b = input1.read(); -1 != b; b = input1.read()) {
            if (b != input2.read())
                return false;
        }
        // The loop only proves input2 is at least as long as input1; this read rejects a longer
        // input2, so "ab" against "abc" returns false when 'c' is read.
        return input2.read() == -1;
    }

    /**
     * Decides in order: existence mismatch gives false, both missing gives true, a directory on
     * either side throws, a length mismatch gives false without opening the files, and only equal
     * lengths reach the byte comparison.
     */
    public static boolean filesEqual(File file1, File file2) throws IOException {
        boolean file1Exists = file1.exists();
        if (file1Exists != file2.exists()) {
            return false;
        } else if (!file1Exists) {
            return true;
        } else {
            if (!file1.isDirectory() && !file2.isDirectory()) {
                if (file1.length() != file2.length()) {
                    return false;
                } else {
                    InputStream input1 = null;
                    InputStream input2 = null;

                    boolean result = false;
                    try {
                        input1 = new FileInputStream(file1);
                        input2 = new FileInputStream(file2);
                        result = streamsEqual(input1, input2);
                    } finally {
                        if (input1 != null)
                            input1.close();
                        if (input2 != null)
                            input2.close();
                    }
                    return result;
                }
            } else {
                throw new IOException("Can't compare directories, only files");
            }
        }
    }

    /**
     * Any scheduled sync is cancelled first. Services then start only when autosync is enabled and
     * the account is linked; otherwise they stop.
     */
    public static void updateServices(final Context context) {
        // runs on a background thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SyncScheduler.cancelSync(context);
                AppSettings appSettings = AppSettings.getInstance(context);
                boolean useServices =
                        appSettings.isAutosyncEnabled() && AccountManager.getInstance(context).isLinked();
                if (useServices) {
                    startServices(context);
                } else {
                    stopServices(context);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Skips indexing when the file's directory or any ancestor up to the root holds a .nomedia
     * file.
     */
    public static void scanMediaFile(Context context, File f) {
        File dir = f.getParentFile();
        while (dir != null) {
            File nomedia = new File(dir, ".nomedia");
            if (nomedia.exists()) {
                return;
            }
            dir = dir.getParentFile();
        }
        // No reference is kept here, since the scanner's own callbacks scan and then disconnect. A
        // null MIME type lets the scanner infer it from the file extension.
        new MediaScanner(context.getApplicationContext(), f, null);
    }

    public static void removeFromMediaStore(Context context, File f) {
        // Deletes rows whose _data column equals the absolute path from the external audio, image
        // and video tables; a table with no such row is unchanged.
        String[] where = { f.getAbsolutePath() };
        ContentResolver cr = context.getContentResolver();
        cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", where);
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", where);
        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", where);
    }

}
