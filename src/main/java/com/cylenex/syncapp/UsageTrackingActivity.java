package com.cylenex.syncapp;

public class UsageTrackingActivity extends BaseActivity {

    @Override
    protected void onResume() {
        AppUtils.requirePasscode(this);

        App app = (App) getApplication();
        app.setLastSyncTime(System.currentTimeMillis());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        App app = (App) getApplication();
        if (app.getLastSyncTime() > 0) {
            app.setLastSyncTime(System.currentTimeMillis());
        }
    }
}
