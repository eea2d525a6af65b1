/*
 * Final setup screen: it shows the local folder, remote folder and sync method passed in the
 * intent extras, and its button applies the logfile setting to the app's logging and returns
 * RESULT_OK to the caller.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncMethods;

public class FirstTimeDoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firsttime_done);

        TextView localFolderView = (TextView) findViewById(R.id.syncPairLocalFolder);
        TextView dropboxFolderView = (TextView) findViewById(R.id.syncPairDropboxFolder);
        TextView methodView = (TextView) findViewById(R.id.syncPairMethod);

        Intent intent = getIntent();
        localFolderView.setText(intent.getStringExtra("localDir"));
        String remoteFolder = intent.getStringExtra("dropboxDir");
        // "/" is the remote root and is shown as the whole-Dropbox label instead of a bare slash.
        if (remoteFolder.equals("/")) {
            remoteFolder = getString(R.string.label_the_whole_dropbox);
        }
        dropboxFolderView.setText(remoteFolder);
        // With no "syncMethod" extra, -1 is passed to getDisplayName.
        methodView.setText(SyncMethods.getDisplayName(this, intent.getIntExtra("syncMethod", -1)));
    }

    public void doButton(View view) {
        AppSettings settings = AppSettings.getInstance(this);
        App app = (App) this.getApplication();
        app.configureLogging(settings.isLogfileEnabled());

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Back is ignored, so this screen can only be left through doButton, which always reports
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {}
}
