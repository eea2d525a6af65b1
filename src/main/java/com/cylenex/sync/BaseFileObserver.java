/*
 * Watches a whole directory tree by giving every directory found under the root its own child
 * observer and funnelling their events into this object's onEvent. startWatching walks the tree
 * once, builds the full list of child observers and then starts them. stopWatching stops and
 * discards them, after which startWatching can build a fresh list. Each child joins its directory
 * path to the event's name before calling back, and onEvent here only logs, so a subclass that
 * overrides it receives the events of the whole tree.
 */
package com.cylenex.sync;

import android.os.FileObserver;

import c.t.t.AppLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BaseFileObserver extends FileObserver {
    /**
     * Combines completed writes, creations, deletions and moves of entries with deletion or moving
     * of a watched directory itself; reads, opens, attribute changes and plain modifications are
     * left out.
     */
    public static int defaultMask =
            (FileObserver.CLOSE_WRITE |
            FileObserver.CREATE |
            FileObserver.DELETE |
            FileObserver.DELETE_SELF |
            FileObserver.MOVED_FROM |
            FileObserver.MOVED_TO |
            FileObserver.MOVE_SELF);
    private String rootPath;
    private int mask;
    private FileFilter filter;
    /**
     * Null whenever no tree is being watched; a non-null list makes a second startWatching return
     * at once.
     */
    private List<DirectoryObserver> observers;

    public BaseFileObserver(String dir, int mask, FileFilter filter) {
        super(dir, mask);
        this.rootPath = dir;
        this.mask = mask;
        this.filter = filter;
    }

    @Override
    public synchronized void startWatching() {
        if (observers != null)
            return;

        AppLog.debug("RecursiveFileObserver.startWatching: {}", rootPath);
        observers = new ArrayList<DirectoryObserver>();
        // Depth-first walk with an explicit stack: each popped path gets an observer, then its
        // subdirectories are pushed. Because the filter is passed to listFiles, it decides which
        // subdirectories are descended into, while the root is observed whatever the filter says.
        Stack<String> stack = new Stack<String>();
        stack.push(rootPath);

        while(!stack.isEmpty()) {
            String parent = stack.pop();
            observers.add(new DirectoryObserver(this, parent, mask));
            File path = new File(parent);
            File[] files;
            if (filter != null) {
                files = path.listFiles(filter);
            } else {
                files = path.listFiles();
            }
            // listFiles gives null when the path cannot be listed, so such a directory keeps its
            // own observer but adds no children.
            if (files == null) continue;
            for (File file : files) {
                if (!file.isDirectory() || file.getName().equals(".") || file.getName().equals("..")) continue;
                stack.push(file.getPath());
            }
        }

        for (DirectoryObserver observer : observers)
            observer.startWatching();
    }

    @Override
    public synchronized void stopWatching() {
        if (observers != null) {
            AppLog.debug("RecursiveFileObserver.stopWatching: {}", rootPath);
            for (DirectoryObserver observer : observers)
                observer.stopWatching();
            observers.clear();
            // Setting the list to null lets a later startWatching rebuild the tree from scratch.
            observers = null;
        }
    }

    public static String eventName(int event) {
        // Each case compares the whole value, so a value with more than one bit set matches none
        // and is reported as UNKNOWN; CLOSE_WRITE alone, 8, gives CLOSE_WRITE(0x8).
        switch (event) {
            case FileObserver.ACCESS: {
                return "ACCESS(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.ATTRIB: {
                return "ATTRIB(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.CLOSE_NOWRITE: {
                return "CLOSE_NOWRITE(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.CLOSE_WRITE: {
                return "CLOSE_WRITE(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.CREATE: {
                return "CREATE(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.DELETE: {
                return "DELETE(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.DELETE_SELF: {
                return "DELETE_SELF(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.MODIFY: {
                return "MODIFY(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.MOVED_FROM: {
                return "MOVED_FROM(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.MOVED_TO: {
                return "MOVED_TO(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.MOVE_SELF: {
                return "MOVE_SELF(0x" + Integer.toHexString(event) + ")";
            }
            case FileObserver.OPEN: {
                return "OPEN(0x" + Integer.toHexString(event) + ")";
            }
        }
        return "UNKNOWN(0x" + Integer.toHexString(event) + ")";
    }

    @Override
    public void onEvent(int event, String path) {
        AppLog.debug("RecursiveFileObserver {} {}", eventName(event), path);
    }
}
