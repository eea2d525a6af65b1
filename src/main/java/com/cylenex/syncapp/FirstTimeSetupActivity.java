/*
 * Runs first-time setup as a chain of child activities with request codes 2 to 5: local folder
 * chooser, remote folder chooser, sync method screen and done screen. Each result handler stores
 * the choice and starts the next step, and only RESULT_OK moves the chain forward. The flag for a
 * started chain and both chosen folders go into the saved instance state, so a recreated activity
 * does not start the chain again. The last step saves a single sync pair, marks setup finished,
 * turns on autosync and opens MainActivity.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncPair;

import java.util.Collections;
import java.util.List;

public class FirstTimeSetupActivity extends Activity {

    private AppSettings settings;
    /**
     * Guards onResume so the local chooser is launched only once, not on each return from a child
     * activity.
     */
    private boolean firstStepStarted;
    private String selectedLocalDir;
    private String selectedDropboxDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // State is restored before anything reads it; onResume and onActivityResult both depend on
        // these fields.
        if (savedInstanceState != null) {
            firstStepStarted = savedInstanceState.getBoolean("firstStepStarted");
            selectedLocalDir = savedInstanceState.getString("selectedLocalDir");
            selectedDropboxDir = savedInstanceState.getString("selectedDropboxDir");
        }

        settings = AppSettings.getInstance(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session opened here is closed in onStop, so each visible period is one
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        App.getAnalyticsTracker().setScreenName(this.getClass().getSimpleName());
        // Custom dimension 1 carries the app edition with each screen view.
        App.getAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, AppInfo.getEdition(this)).build());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        App.getAnalyticsTracker().setScreenName(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("firstStepStarted", firstStepStarted);
        // Null folders are left out of the bundle; a missing key reads back as null on restore.
        if (selectedLocalDir != null) {
            outState.putString("selectedLocalDir", selectedLocalDir);
        }
        if (selectedDropboxDir != null) {
            outState.putString("selectedDropboxDir", selectedDropboxDir);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FlurryAgent.onPageView();

        // Set to true before launching, so returning from the chooser resumes this activity
        // without starting the chooser a second time.
        if (!firstStepStarted) {
            firstStepStarted = true;
            // Empty strings mark folders that are not chosen yet.
            selectedLocalDir = "";
            selectedDropboxDir = "";

            // Choose local Dir
            Intent intent = new Intent(this, DirChooser.class);
            intent.putExtra("introText", getString(R.string.dirchooser_intro_local));
            intent.putExtra("rootDir", "/");
            intent.putExtra("currentDir", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("cancelable", false);
            AppUtils.logEvent(this, "firsttime-local-dir");
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2: // Choose local Dir
                if (resultCode == RESULT_OK) {
                    selectedLocalDir = data.getStringExtra("selectedDir");

                    // Choose remote Dir
                    Intent intent = new Intent(this, RemoteDirChooser.class);
                    // The intro text for the remote chooser is formatted with the local folder
                    // just chosen.
                    intent.putExtra("introText", String.format(getString(R.string.dirchooser_intro_dropbox), selectedLocalDir));
                    intent.putExtra("rootDir", "/");
                    intent.putExtra("currentDir", "/");
                    intent.putExtra("cancelable", false);
                    intent.putExtra("selectedLocalDir", selectedLocalDir);
                    AppUtils.logEvent(this, "firsttime-remote-dir");
                    startActivityForResult(intent, 3);
                }
                break;
            // This case handles the remote chooser's result and then opens the sync method screen
            // with syncMethod 0.
            case 3: // Select sync method
                if (resultCode == RESULT_OK) {
                    selectedDropboxDir = data.getStringExtra("selectedDir");

                    Intent intent = new Intent(this, SyncPairMethodActivity.class);
                    intent.putExtra("localDir", selectedLocalDir);
                    intent.putExtra("dropboxDir", selectedDropboxDir);
                    intent.putExtra("syncMethod", 0);
                    AppUtils.logEvent(this, "firsttime-sync-method");
                    startActivityForResult(intent, 4);
                }
                break;
            case 4: // Finish setup
                if (resultCode == RESULT_OK) {
                    int syncMethod = data.getIntExtra("syncMethod", -1);
                    // Setting a one-element list replaces whatever synced folders settings held
                    // before.
                    SyncPair pair = new SyncPair(selectedLocalDir, selectedDropboxDir, true, syncMethod);
                    // Collections.singletonList returns an immutable list.
                    List<SyncPair> syncedFolders = Collections.singletonList(pair);
                    settings.setSyncedFolders(syncedFolders);

                    Intent intent = new Intent(this, FirstTimeDoneActivity.class);
                    intent.putExtra("localDir", selectedLocalDir);
                    intent.putExtra("dropboxDir", selectedDropboxDir);
                    intent.putExtra("syncMethod", syncMethod);
                    AppUtils.logEvent(this, "firsttime-done");
                    // FirstTimeDoneActivity only leaves with RESULT_OK from its button, which
                    // brings control to case 5.
                    startActivityForResult(intent, 5);
                }
                break;
            case 5: // All done, go to main activity
                if (resultCode == RESULT_OK) {
                    // Records that first-time setup is finished and turns on autosync before
                    // leaving for the main screen.
                    settings.setFirstTime(false);
                    settings.setAutosyncEnabled(true);
                    AppUtils.logEvent(this, "firsttime-goto-main");
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity
                    // and hands it the intent instead of making a new one; finish removes this
                    // setup activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }
}
