/*
 * Binds each row of a sync-log cursor. The row becomes a SyncLogItem, and its numeric type selects
 * the type colour, pane colour, path label, optional message override and whether the row can be
 * tapped. All colours are read from fields of the owning SyncLogActivity. Tapping a clickable row
 * opens its local file in an external viewer, with the MIME type taken from the file extension;
 * rows with no local path, no readable file or an unknown extension do nothing.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.TextView;

import c.t.t.AppLog;

import com.cylenex.onesync.R;
import com.cylenex.sync.SyncLog;
import com.cylenex.sync.SyncLogItem;

import java.io.File;
import java.util.Locale;

class SyncLogAdapter extends CursorAdapter {
    final SyncLogActivity activity;

    public SyncLogAdapter(SyncLogActivity activity, Context context, Cursor c) {
        super(context, c);
        this.activity = activity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final SyncLogItem syncEntry = SyncLog.fromCursor(context, cursor);
        String folderLabel = null;
        String message = syncEntry.message;
        // Accent text colours and a bold type label are the defaults for every listed type; only
        // the default branch switches to plain colours and a normal typeface.
        int timeColor = activity.accentTextColor;
        int paneColor = activity.accentBackgroundColor;
        // Assigned in every switch branch, so it is always set before use.
        int typeColor;
        boolean isClickable = false;
        int typeface = Typeface.BOLD;

        switch (syncEntry.type) {
            case 20:
                // Prefers the local path and falls back to the remote one when the local path is
                // null.
                folderLabel = syncEntry.localPath != null ? syncEntry.localPath : syncEntry.remotePath;
                typeColor = activity.warningColor;
                paneColor = activity.warningBackgroundColor;
                break;

            case 30:
                folderLabel = syncEntry.localPath != null ? syncEntry.localPath : syncEntry.remotePath;
                typeColor = activity.errorColor;
                paneColor = activity.errorBackgroundColor;
                break;

            // Types 110 and 120 share one branch and keep the accent pane colour.
            case 110:
            case 120:
                typeColor = activity.leftArrowColor;
                folderLabel = syncEntry.localPath;
                isClickable = true;
                break;

            case 130:
                folderLabel = syncEntry.localPath;
                typeColor = activity.errorColor;
                paneColor = activity.errorBackgroundColor;
                break;

            case 140:
                typeColor = activity.warningColor;
                paneColor = activity.warningBackgroundColor;
                folderLabel = syncEntry.localPath;
                // Replaces the stored message with a fixed string resource; type 180 does the
                // same.
                message = context.getString(R.string.sync_history_file_too_large);
                isClickable = true;
                break;

            case 150:
                typeColor = activity.warningColor;
                paneColor = activity.warningBackgroundColor;
                folderLabel = syncEntry.localPath;
                message = context.getString(R.string.sync_history_exclude_pattern_matched);
                isClickable = true;
                break;

            // Clickable like the local-side types, but the click handler still needs a non-null
            // localPath to do anything.
            case 160:
                typeColor = activity.rightArrowColor;
                folderLabel = syncEntry.remotePath;
                isClickable = true;
                break;

            case 170:
                folderLabel = syncEntry.remotePath;
                typeColor = activity.errorColor;
                paneColor = activity.errorBackgroundColor;
                break;

            case 180:
                folderLabel = syncEntry.remotePath;
                typeColor = activity.warningColor;
                paneColor = activity.warningBackgroundColor;
                message = context.getString(R.string.sync_history_file_too_large);
                break;

            case 190:
                folderLabel = syncEntry.remotePath;
                typeColor = activity.warningColor;
                paneColor = activity.warningBackgroundColor;
                message = context.getString(R.string.sync_history_exclude_pattern_matched);
                break;

            case 200:
                typeColor = activity.highlightColor;
                folderLabel = syncEntry.remotePath;
                break;

            case 210:
                typeColor = activity.highlightColor;
                folderLabel = syncEntry.localPath;
                break;

            default:
                folderLabel = syncEntry.localPath != null ? syncEntry.localPath : syncEntry.remotePath;
                timeColor = activity.textColor;
                typeColor = activity.defaultTypeColor;
                paneColor = activity.backgroundColor;
                typeface = Typeface.NORMAL;
                break;
        }

        // Set on every bind, because a reused view may have been clickable for another row.
        view.setClickable(isClickable);
        if (isClickable) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping does nothing unless the item has a local path.
                    if (syncEntry.localPath == null) return;

                    File localFile = new File(syncEntry.localPath);
                    // Stops if the file is missing, unreadable or a directory.
                    if (!localFile.canRead() || !localFile.isFile()) return;

                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

                    final String filename = localFile.getName();
                    int pos = filename.lastIndexOf(".");
                    String mimeType = null;
                    // pos > 0 skips names that start with a dot, and the upper bound skips a
                    // trailing dot; for example, "Report.PDF" yields "pdf", while ".nomedia" and
                    // "file." yield no extension.
                    if (pos > 0 && pos < filename.length() - 1) {
                        String extension = filename.substring(pos + 1);
                        extension = extension.toLowerCase(Locale.getDefault());
                        mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                    }
                    // Extensions unknown to MimeTypeMap leave the tap with no effect.
                    if (mimeType == null) return;

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(localFile), mimeType);

                    // Any failure to start a viewer, such as no app handling the type, is logged
                    // instead of crashing the list.
                    try {
                        SyncLogAdapter.this.activity.startActivity(intent);
                    } catch (Exception ex) {
                        AppLog.log("Can't open this file {}", localFile.getAbsolutePath(), ex);
                    }
                }
            });
        }

        SyncLogItemView layout = (SyncLogItemView) view.findViewById(R.id.syncLogItemPane);
        layout.setBackgroundColor(paneColor);

        TextView tv = (TextView) view.findViewById(R.id.synclogType);
        tv.setTextColor(typeColor);
        tv.setTypeface(Typeface.defaultFromStyle(typeface));
        tv.setText(syncEntry.getTypeLabel());

        tv = (TextView) view.findViewById(R.id.synclogTime);
        tv.setTextColor(timeColor);
        tv.setText(syncEntry.getTimestampText());

        tv = (TextView) view.findViewById(R.id.synclogMessage);
        // The message view is hidden when there is no text, so empty rows take no space.
        if (message != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);
            tv.setTextColor(timeColor);
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) view.findViewById(R.id.synclogPath);
        if (folderLabel != null) {
            // Adds the formatted size in parentheses only when the size is positive.
            if (syncEntry.fileSize > 0) {
                folderLabel += String.format(" (%s)", syncEntry.getFileSizeText());
            }
            tv.setText(folderLabel);
            tv.setTextColor(timeColor);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the returned row itself.
        return LayoutInflater.from(context).inflate(R.layout.synclog_item, parent, false);
    }
}
