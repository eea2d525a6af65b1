package com.cylenex.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import c.t.t.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes and deletes files on the external SD card through MediaStore, which on API 19 and 20
 * may write where the app itself may not.
 */
class MediaStoreFile {
    private final ContentResolver resolver;
    private final File file;

    MediaStoreFile(Context context, File file) {
        this.resolver = context.getContentResolver();
        this.file = file;
    }

    private Uri filesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    OutputStream openOutputStream() throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(filesUri(), values);
        if (uri == null) {
            throw new IOException("MediaStore can't create " + file.getPath());
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("MediaStore can't open " + file.getPath());
        }
        return out;
    }

    boolean removeFromMediaStore() {
        resolver.delete(filesUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        return !file.exists();
    }

    /**
     * MediaStore creates the parent folders of a file it writes, so a probe file is written in
     * the folder and then removed.
     */
    boolean isDirectoryOrCreate() {
        if (file.isDirectory()) return true;
        MediaStoreFile probe = new MediaStoreFile(resolver, new File(file, ".probe"));
        try {
            probe.openOutputStream().close();
        } catch (IOException e) {
            AppLog.error("MediaStore can't create folder {}", file.getPath(), e);
        }
        probe.removeFromMediaStore();
        return file.isDirectory();
    }

    private MediaStoreFile(ContentResolver resolver, File file) {
        this.resolver = resolver;
        this.file = file;
    }
}
