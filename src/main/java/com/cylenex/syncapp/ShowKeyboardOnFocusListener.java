/*
 * Forces the soft keyboard to show once the passcode dialog's input field gains focus, by setting
 * the dialog window's soft input mode. Losing focus changes nothing.
 */
package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

final class ShowKeyboardOnFocusListener implements View.OnFocusChangeListener {
    final AlertDialog dialog;

    ShowKeyboardOnFocusListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
