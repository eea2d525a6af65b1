package com.cylenex.syncapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import c.t.t.AppLog;
import cloud.sync.common.ConnectionException;

import com.cylenex.onedrive.AccountManager;
import com.cylenex.onedrive.OneDriveConnection;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onedrive.OneDriveProfile;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.SyncState;

import java.text.DateFormat;
import java.util.Date;

/**
 * The launcher. Sends a first-time user to the welcome screen and a signed-out user to the login
 * screen; otherwise shows the account and the sync state, with "Sync now" and cancel.
 */
public class MainActivity extends UsageTrackingActivity {
    private static boolean running;
    private static boolean visible;

    private TextView accountView;
    private TextView statusView;
    private Button syncNowButton;
    private Button cancelButton;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState();
        }
    };

    public static boolean isRunning() {
        return running;
    }

    public static boolean isActivityVisible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppSettings.getInstance(this).isFirstTime()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        OneDriveConnection conn = OneDriveConnection.getInstance(this);
        if (!conn.isConnected() && !conn.initSession()) {
            startActivity(new Intent(this, OneDriveLoginActivity.class));
            finish();
            return;
        }

        running = true;
        setContentView(R.layout.main);
        accountView = (TextView) findViewById(R.id.mainAccount);
        statusView = (TextView) findViewById(R.id.mainStatus);
        syncNowButton = (Button) findViewById(R.id.mainSyncNow);
        cancelButton = (Button) findViewById(R.id.mainCancelSync);
        fetchAccount(conn);
    }

    /**
     * Reads the account from OneDrive in the background, keeps it, and then lets the scheduler
     * see the linked account.
     */
    private void fetchAccount(final OneDriveConnection conn) {
        new AsyncTask<Void, Void, OneDriveProfile>() {
            @Override
            protected OneDriveProfile doInBackground(Void... voids) {
                try {
                    return conn.getAccountInfo();
                } catch (ConnectionException e) {
                    AppLog.error("Failed to fetch the account info", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(OneDriveProfile profile) {
                if (profile != null) {
                    AccountManager accounts = AccountManager.getInstance(MainActivity.this);
                    accounts.update(profile);
                    accounts.save();
                    StorageUtils.updateServices(MainActivity.this);
                }
                showState();
            }
        }.execute();
    }

    /**
     * Back from the login screen (CLEAR_TOP | SINGLE_TOP) to this running screen: the account may
     * have changed, so it is fetched again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fetchAccount(OneDriveConnection.getInstance(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        visible = true;
        registerReceiver(stateReceiver, new IntentFilter(SyncState.SYNC_STATE_ACTION));
        showState();
        MigrateToV2Helper.showMigrationWarning(this);
    }

    @Override
    protected void onPause() {
        if (visible) {
            visible = false;
            unregisterReceiver(stateReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        running = false;
        super.onDestroy();
    }

    void showState() {
        AccountManager accounts = AccountManager.getInstance(this);
        accountView.setText(accounts.email != null
                ? getString(R.string.message_account, accounts.email, SyncState.formatBytes(accounts.available))
                : "");

        SyncState state = SyncState.getInstance(this);
        boolean syncing = SyncState.isPreviewMode();
        String status;
        if (syncing) {
            status = getString(R.string.message_syncing, state.currentFolder != null ? state.currentFolder : "",
                    state.currentFile != null ? state.currentFile : "");
        } else if (state.lastFullSync > 0) {
            String[] results = getResources().getStringArray(R.array.syncResults);
            int result = state.getLastFullSyncStatus();
            status = getString(R.string.message_last_sync,
                    DateFormat.getDateTimeInstance().format(new Date(state.lastFullSync)),
                    result >= 0 && result < results.length ? results[result] : "");
        } else {
            status = getString(R.string.message_never_synced);
        }
        statusView.setText(status);
        syncNowButton.setEnabled(!syncing);
        cancelButton.setVisibility(syncing ? View.VISIBLE : View.GONE);
    }

    public void doSyncNow(View view) {
        AppUtils.logEvent(this, "sync-now");
        AppUtils.startManualSync(this);
    }

    public void doCancelSync(View view) {
        SyncState.setCancelledMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sync_history:
                startActivity(new Intent(this, SyncLogActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_support:
                startActivity(new Intent(this, SettingsSupportActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
