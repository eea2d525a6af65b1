/*
 * Asks the platform media scanner to index one file: the constructor connects at once, the
 * connected callback requests a scan of the stored path and MIME type, and the completion callback
 * disconnects.
 */
package com.cylenex.sync;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private String path;
    private String mimeType;

    public MediaScanner(Context context, File file, String mimeType) {
        path = file.getAbsolutePath();
        this.mimeType = mimeType;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
