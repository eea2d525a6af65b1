/*
 * A progress dialog whose back-key handler does nothing, so only code can dismiss it.
 */
package com.cylenex.syncapp;

import android.app.ProgressDialog;
import android.content.Context;

class NonDismissableProgressDialog extends ProgressDialog {
    public NonDismissableProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        // Back key is ignored so the dialog can't be dismissed with it.
    }
}
