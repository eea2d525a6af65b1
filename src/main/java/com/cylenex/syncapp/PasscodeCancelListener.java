/*
 * Cancel-button handler for the passcode prompt. It reports null to the callback, and
 * PasscodeCheckCallback treats null as a refusal and finishes the activity.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;

final class PasscodeCancelListener implements DialogInterface.OnClickListener {
    final PasscodeCallback callback;

    PasscodeCancelListener(PasscodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onPasscodeEntered(null);
    }
}
