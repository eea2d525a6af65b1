/*
 * OK handler for the passcode prompt. When clicked, it reads the field's text, trims surrounding
 * whitespace and passes the result to the callback.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;
import android.widget.EditText;

final class PasscodeSubmitListener implements DialogInterface.OnClickListener {
    final EditText passcodeField;
    final PasscodeCallback callback;

    PasscodeSubmitListener(EditText passcode, PasscodeCallback callback) {
        passcodeField = passcode;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String passcode = passcodeField.getText().toString().trim();
        // Blank input becomes null, so it is handled like Cancel rather than like a wrong
        // passcode: "  " trims to "" and then becomes null.
        if (passcode.length() == 0) passcode = null;
        callback.onPasscodeEntered(passcode);
    }
}
