/*
 * Shows a sync pair's local folder, remote folder and sync method from the launching intent's
 * extras, with a checkbox for whether the pair is enabled. OK returns the checkbox state to the
 * caller under "enabled"; Cancel returns RESULT_CANCELED with no data.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylenex.onesync.R;
import com.cylenex.sync.SyncMethods;

public class SyncPairEnabledActivity extends UsageTrackingActivity {

    private CheckBox enabledCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.syncpair_active);

        TextView localFolderText = (TextView)findViewById(R.id.syncPairLocalFolder);
        TextView dropboxFolderText = (TextView)findViewById(R.id.syncPairDropboxFolder);
        TextView methodText = (TextView)findViewById(R.id.syncPairMethod);
        enabledCheckBox = (CheckBox)findViewById(R.id.syncPairEnabled);

        Intent intent = getIntent();
        localFolderText.setText(intent.getStringExtra("localDir"));
        String dropboxDir = intent.getStringExtra("dropboxDir");
        // A remote folder of "/" is shown as the label_the_whole_dropbox text rather than a bare
        // slash.
        dropboxFolderText.setText(dropboxDir.equals("/") ? getString(R.string.label_the_whole_dropbox) : dropboxDir);
        // -1 is the code used when the extra is absent, and SyncMethods turns the code into
        // display text.
        methodText.setText(SyncMethods.getDisplayName(this, intent.getIntExtra("syncMethod", -1)));

        // The checkbox starts checked when the extra is absent.
        enabledCheckBox.setChecked(intent.getBooleanExtra(getString(R.string.label_enabled), true));
    }

    public void doOK(View v) {
        Intent intent = new Intent();
        intent.putExtra("enabled", enabledCheckBox.isChecked());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
