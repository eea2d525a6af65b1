/*
 * Base activity that checks the passcode on resume and then stamps the application's last-active
 * time. On pause it refreshes the stamp only if it is positive, so a zero value stays zero.
 */
package com.cylenex.syncapp;

public class UsageTrackingActivity extends BaseActivity {

    @Override
    protected void onResume() {
        AppUtils.requirePasscode(this);

        App app = (App) getApplication();
        app.setLastActiveTime(System.currentTimeMillis());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        App app = (App) getApplication();
        if (app.getLastActiveTime() > 0) {
            app.setLastActiveTime(System.currentTimeMillis());
        }
    }
}
