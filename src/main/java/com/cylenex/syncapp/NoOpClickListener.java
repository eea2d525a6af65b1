/*
 * No-button handler that does nothing, so the dialog closes without starting a sync.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
