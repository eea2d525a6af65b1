/*
 * Lists sync history records from the shared log store, with item colours read once from theme
 * attributes at creation. Resuming clears sync notifications, marks the sync state as seen, swaps
 * in a fresh cursor, shows or hides the banner ad by edition, and shows a first-use hint at most
 * three times. The options menu switches between all entries and entries without file exclusions,
 * purges the log, or opens settings. After each switch or purge a fresh cursor from getRecords
 * replaces the old one. The adapter holds the cursor, and onDestroy releases it.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import c.t.t.AppLog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncLog;
import com.cylenex.sync.SyncState;

import java.io.IOException;

public class SyncLogActivity extends BaseActivity {
    /**
     * These colour fields are set once in onCreate from the SyncLogItem style attributes, so they
     * hold only defaults of zero before that.
     */
    int dateColor;
    int accentTextColor;
    int defaultTypeColor;
    int textColor;
    int leftArrowColor;
    int warningColor;
    int errorColor;
    int accentBackgroundColor;
    int exclusionColor;
    int highlightColor;
    int backgroundColor;
    int dividerColor;
    int hintColor;
    int rightArrowColor;
    int warningBackgroundColor;
    int errorBackgroundColor;
    private SyncLog logStore;
    private SyncLogAdapter adapter;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.synclog);

        adView = (AdView)findViewById(R.id.adView);
        // The listener is attached for non-pro editions, or when shouldShowAds is true; onResume
        // uses the same condition to decide the ad's visibility.
        if (!AppInfo.getInstance(this).isPro() || AppUtils.shouldShowAds())
            adView.setAdListener(new AdLoggingListener(this, "adsynclog"));

        // If the log store cannot be opened the activity finishes and the return skips the rest of
        // setup, leaving adapter null, which onDestroy checks for.
        try {
            logStore = SyncLog.getInstance(this);
        }
        catch (IOException ioe) {
            AppLog.e("Exception: ", ioe);
            finish();
            return;
        }

        ListView listView = (ListView) findViewById(R.id.syncLogListView);

        // create SyncLogAdapter and update adapter with database Cursor
        adapter = new SyncLogAdapter(this, this, logStore.getRecords());
        listView.setAdapter(adapter);

        // getColor indices 0 to 15 follow the order of R.styleable.SyncLogItem, so reordering
        // that array shifts every color. Text colors default to black and the rest to white.
        TypedArray styledAttributes = obtainStyledAttributes(R.styleable.SyncLogItem);
        dateColor = styledAttributes.getColor(0, Color.BLACK);
        accentTextColor = styledAttributes.getColor(1, Color.BLACK);
        defaultTypeColor = styledAttributes.getColor(2, Color.BLACK);
        textColor = styledAttributes.getColor(3, Color.BLACK);
        leftArrowColor = styledAttributes.getColor(4, Color.WHITE);
        warningColor = styledAttributes.getColor(5, Color.WHITE);
        errorColor = styledAttributes.getColor(6, Color.WHITE);
        accentBackgroundColor = styledAttributes.getColor(7, Color.WHITE);
        exclusionColor = styledAttributes.getColor(8, Color.WHITE);
        highlightColor = styledAttributes.getColor(9, Color.WHITE);
        backgroundColor = styledAttributes.getColor(10, Color.WHITE);
        dividerColor = styledAttributes.getColor(11, Color.WHITE);
        hintColor = styledAttributes.getColor(12, Color.WHITE);
        rightArrowColor = styledAttributes.getColor(13, Color.BLACK);
        warningBackgroundColor = styledAttributes.getColor(14, Color.WHITE);
        errorBackgroundColor = styledAttributes.getColor(15, Color.WHITE);
        // The TypedArray is recycled after all sixteen reads and must not be used after this.
        styledAttributes.recycle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncNotifier.cancelNotifications(this);
        SyncState state = SyncState.getInstance(this);
        // The seen flag is saved at once so the viewed state is persisted.
        state.seen = true;
        state.save();

        // A new cursor is fetched on every resume so records written while paused appear;
        // changeCursor closes the previous one.
        adapter.changeCursor(logStore.getRecords());

        if (!AppInfo.getInstance(this).isPro() || AppUtils.shouldShowAds()) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else {
            adView.setVisibility(View.GONE);
        }

        AppSettings appSettings = AppSettings.getInstance(this);
        int displayedCount = appSettings.getSyncLogHintDisplayedCount();
        // Stored counts 0, 1 and 2 each show the toast and increment, so the hint appears on the
        // first three resumes; from 3 on it stays hidden.
        if (displayedCount < 3) {
            displayedCount++;
            appSettings.setSyncLogHintDisplayedCount(displayedCount);
            Toast.makeText(this, R.string.sync_history_first_time_hint, Toast.LENGTH_LONG).show();
        }

        // Each resume of this screen counts as a launch for the rating prompt logic.
        RateThisApp.recordLaunch(this);
        RateThisApp.shouldShowRatePrompt(this);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the cursor the adapter holds.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.synclog_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hideFileExclusions = AppSettings.getInstance(this).isSyncLogHideFileExclusions();
        // Exactly one of the two toggle items is visible: with exclusions hidden the show-all item
        // appears, otherwise the hide item.
        menu.findItem(R.id.sync_log_show_all_logs).setVisible(hideFileExclusions);
        menu.findItem(R.id.sync_log_hide_file_exclusions).setVisible(!hideFileExclusions);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        // The base handler runs first for every item, but the returned status comes only from the
        // switch: true for the four handled ids, false otherwise.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.sync_log_show_all_logs:
                AppSettings.getInstance(this).setSyncLogHideFileExclusions(false);
                // After each setting change or purge a fresh cursor is requested so the list
                // reflects the change.
                adapter.changeCursor(logStore.getRecords());
                break;
            case R.id.sync_log_hide_file_exclusions:
                AppSettings.getInstance(this).setSyncLogHideFileExclusions(true);
                adapter.changeCursor(logStore.getRecords());
                break;
            case R.id.purgeSyncLog:
                logStore.purgeOld(-1L);
                adapter.changeCursor(logStore.getRecords());
                break;
            default:
                status = false;
        }
        return status;
    }
}
