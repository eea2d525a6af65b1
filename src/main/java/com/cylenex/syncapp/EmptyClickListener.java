/*
 * Dialog button listener that ignores the click; the dialog still closes after the click.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
