/*
 * OK handler for the restart dialog. It calls AppUtils.restartApp with MainActivity, which
 * schedules a relaunch and then kills the current process.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.DialogInterface;

final class RestartClickListener implements DialogInterface.OnClickListener {
    final Context context;

    RestartClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.restartApp(context, MainActivity.class);
    }
}
