/*
 * Watches a single directory on behalf of a tree observer: each event that carries a name is
 * passed to the parent's onEvent with this directory and a slash prefixed, e.g. a.txt in /data/x
 * becomes /data/x/a.txt; events without a name are dropped.
 */
package com.cylenex.sync;

import android.os.FileObserver;

import c.t.t.AppLog;

class DirectoryObserver extends FileObserver {
    private String path;
    final BaseFileObserver parent;

    DirectoryObserver(BaseFileObserver parent, String path, int mask) {
        super(path, mask);
        this.parent = parent;
        this.path = path;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path != null) {
            path = this.path + "/" + path;
            parent.onEvent(event, path);
        }
    }

    @Override
    public void startWatching() {
        AppLog.debug("Start watching {}", path);
        super.startWatching();
    }

    @Override
    public void stopWatching() {
        AppLog.debug("Stop watching {}", path);
        super.stopWatching();
    }
}
