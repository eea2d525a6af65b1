/*
 * OK handler for the wrong-passcode alert. It finishes the activity held by its owning
 * PasscodeCheckCallback, reading that field directly.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;

class PasscodeFailedClickListener implements DialogInterface.OnClickListener {
    final PasscodeCheckCallback owner;

    PasscodeFailedClickListener(PasscodeCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.finish();
    }
}
