/*
 * Judges the passcode from the prompt shown by AppUtils.requirePasscode. A correct passcode does
 * nothing more and leaves the activity open. A null passcode closes the activity at once. A wrong
 * one first shows an alert that cannot be dismissed with Back, and its OK button closes the
 * activity through PasscodeFailedClickListener.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.app.AlertDialog;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;

final class PasscodeCheckCallback implements PasscodeCallback {
    final AppSettings syncSettings;
    final App app;
    final Activity activity;

    PasscodeCheckCallback(AppSettings syncSettings, App app, Activity activity) {
        this.syncSettings = syncSettings;
        this.app = app;
        this.activity = activity;
    }

    @Override
    public void onPasscodeEntered(String passcode) {
        if (passcode == null || !syncSettings.checkPasscode(passcode)) {
            // Setting the last active time to -1 makes the timeout check in requirePasscode count
            // as expired, so the prompt appears again on the next check.
            app.setLastActiveTime(-1);

            if (passcode == null) {
                activity.finish();
            } else {
                // wrong passcode, show an alert and close the activity
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(activity.getString(R.string.message_wrong_passcode));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.label_ok, new PasscodeFailedClickListener(this));
                builder.show();
            }
        }
    }
}
