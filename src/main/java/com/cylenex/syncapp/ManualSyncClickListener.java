/*
 * Yes-button handler for the mobile network warning shown by AppUtils.startManualSync. If the
 * don't-warn box is ticked it turns the warning off, then it starts a manual sync either way.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncMode;

final class ManualSyncClickListener implements DialogInterface.OnClickListener {
    final CheckBox checkBox;
    final AppSettings syncSettings;
    final Context context;

    ManualSyncClickListener(CheckBox dontWarn, AppSettings appSettings, Context context) {
        checkBox = dontWarn;
        syncSettings = appSettings;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The checkbox is read when the button is clicked, so the user's final choice in the
        // dialog is what counts.
        if (checkBox.isChecked()) {
            syncSettings.setWarnOn3g(false);
        }
        SyncService.startSync(context, SyncMode.MANUAL_SYNC);
    }
}
