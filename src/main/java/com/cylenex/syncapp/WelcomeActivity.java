package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;


import com.cylenex.onedrive.AccountManager;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesync.R;

/**
 * The welcome screen presented on first run
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
    }

    /**
     * Called when the user taps the button of the welcome screen.
     * Shows the login screen, or the first-time setup when an account is already linked.
     *
     * @param view ignored
     */
    public void doButton(@SuppressWarnings("UnusedParameters") View view) {
        AccountManager accounts = AccountManager.getInstance(this);
        // With a linked account the login screen is skipped. This activity is not finished, so
        // Back returns here.
        if (accounts.isLinked()) {
            Intent intent = new Intent(this, FirstTimeSetupActivity.class);
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, OneDriveLoginActivity.class);
            startActivity(intent);
        }
    }

}
