/*
 * Adapts DirChooser to remote folders through the RemoteConnection taken from OneDriveConnection.
 * listDirectories returns a cached listing at once; on a miss it returns null, loads the listing
 * in a background task, stores it in folderCache and then calls showDirectory for that path, so
 * the next lookup hits the cache. Folder creation also runs in the background, drops the parent's
 * cached listing and shows the parent again. One progress dialog covers both tasks and is closed
 * when a task ends or the activity stops.
 */
package com.cylenex.syncapp;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import c.t.t.AppLog;
import cloud.sync.common.RemoteConnection;
import com.cylenex.onedrive.OneDriveConnection;
import cloud.sync.common.ConnectionException;
import cloud.sync.common.RemoteEntry;

import com.cylenex.onesync.R;
import com.cylenex.sync.SyncState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RemoteDirChooser extends DirChooser {

    /**
     * Synchronized because background tasks write the map while the UI thread reads it.
     */
    Map<String, List<String>> folderCache = Collections.synchronizedMap(new HashMap<String, List<String>>());
    private ProgressDialog progressDialog;

    RemoteConnection dropboxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dropboxApi = OneDriveConnection.getInstance(this);
        super.onCreate(savedInstanceState);

        TextView textView = (TextView) findViewById(R.id.dirChooserCurrentDir);

        Configuration configuration = getResources().getConfiguration();
        Locale locale = configuration.locale;
        // A null locale gives "", which takes the left-icon branch.
        String lang = (locale != null) ? locale.getLanguage() : "";
        // Hebrew is right-to-left, so the icon goes on the right
        if (lang.equals("iw")) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud, 0, 0, 0);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Closes any open progress dialog when the activity stops, even while a task is still
        // running.
        dismissProgress();
    }

    @Override
    protected List<String> listDirectories(final String path) {
        List<String> list = folderCache.get(path);
        if (list == null) {
            showProgress();
            new AsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(Void... voids) {
                    SyncState syncState = SyncState.getInstance(RemoteDirChooser.this);
                    boolean wasChargingOnly = syncState.isChargingOnly();
                    // The charging-only flag is cleared during the listing and restored in
                    // finally, so its old value comes back even when listFolder throws.
                    syncState.setChargingOnly(false);

                    List<String> list = new ArrayList<String>();
                    try {
                        List<RemoteEntry> files = dropboxApi.listFolder(path, true);
                        if (files != null) {
                            for (RemoteEntry file : files) {
                                list.add(file.getName());
                            }
                            // Names sort case-insensitively, so "apple", "Banana", "cherry" keep
                            // that order even though plain string order puts "Banana" first.
                            Collections.sort(list, new Comparator<String> (){
                                public int compare(String lhs, String rhs) {
                                    return lhs == null ? -1 : lhs.compareToIgnoreCase(rhs);
                                }
                                });
                        }
                        // ".." is inserted after sorting so it stays first; for "/Photos" holding
                        // "b" and "A", the list becomes "..", "A", "b". It is added even when
                        // listFolder returned null.
                        if (!path.equals("/")) {
                            list.add(0, "..");
                        }
                        // Only successful listings are cached; a ConnectionException returns null
                        // and caches nothing, so the next call tries again.
                        folderCache.put(path, list);
                    } catch (ConnectionException e) {
                        AppLog.error("Exception", e);
                        list = null;
                    } finally {
                        syncState.setChargingOnly(wasChargingOnly);
                    }

                    return list;
                }

                @Override
                protected void onPostExecute(List<String> list) {
                    super.onPostExecute(list);
                    dismissProgress();
                    // A null list means the listing failed, so a toast is shown instead of the
                    // folder.
                    if (list != null) {
                        showDirectory(path);
                    } else {
                        Toast.makeText(RemoteDirChooser.this, R.string.message_error_loading_folder_listings_from_dropbox, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }

        return list;
    }

    @Override
    protected boolean isFolderWritable(String path) {
        // Any path longer than one character is writable; "/" (and an empty path) is writable only
        // in the pro edition.
        return (path.length() > 1) ? true : AppInfo.getInstance(this).isPro();
    }

    @Override
    protected CharSequence getUnwriteableMessage() {
        return getResources().getString(R.string.message_only_pro_version_can_sync_remote_root_folder);
    }

    @Override
    protected void createFolder(final String path, final String childName) {
        showProgress();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String newDir;
                // Joins without a double slash: "/" with "New" gives "/New", and "/Photos" with
                // "New" gives "/Photos/New".
                if (path.endsWith("/")) {
                    newDir = path + childName;
                } else {
                    newDir = path + "/" + childName;
                }

                boolean ok = true;
                try {
                    dropboxApi.createFolder(newDir);
                    // Dropping the parent's cached listing makes the new child show up when
                    // showDirectory lists it again below.
                    folderCache.remove(path);
                } catch (ConnectionException e) {
                    AppLog.error("Cannot create remote folder {}", newDir, e);
                    ok = false;
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                dismissProgress();
                if (ok) {
                    showDirectory(path);
                } else {
                    Toast.makeText(RemoteDirChooser.this, R.string.message_cannot_create_new_dropbox_folder, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * A dialog is created only when none is open, so overlapping tasks share one; if creating or
     * showing it throws, the field is left null so a later call can try again.
     */
    private void showProgress() {
        if (progressDialog == null) {
            try {
                progressDialog = new NonDismissableProgressDialog(this);
                progressDialog.setMessage(getString(R.string.message_please_wait));
                progressDialog.show();
            } catch (Exception e) {
                progressDialog = null;
            }
        }
    }

    /**
     * Exceptions from dismiss are ignored, and the field is always cleared so the next
     * showProgress makes a new dialog.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }

}
