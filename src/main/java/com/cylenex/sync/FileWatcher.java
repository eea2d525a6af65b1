package com.cylenex.sync;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;

/**
 * Watches one synced folder tree. Any new or written file is noted for LocalFsMonitor's
 * detection test; a file or folder the filter accepts is queued for instant upload.
 */
class FileWatcher extends BaseFileObserver {
    private final Context context;
    private final FileFilter filter;

    FileWatcher(Context context, String rootPath, FileFilter filter) {
        super(rootPath, defaultMask, filter);
        this.context = context.getApplicationContext();
        this.filter = filter;
    }

    @Override
    public void onEvent(int event, String path) {
        super.onEvent(event, path);
        if ((event & (FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) == 0) {
            return;
        }

        synchronized (LocalFsMonitor.class) {
            LocalFsMonitor.newFileDetected = true;
        }

        File file = new File(path);
        if ((file.isFile() || file.isDirectory()) && filter.accept(file)) {
            SyncState.getInstance(context).queueForInstantUpload(path);
            SyncScheduler.maybeScheduleInstantUpload(context);
        }
    }
}
