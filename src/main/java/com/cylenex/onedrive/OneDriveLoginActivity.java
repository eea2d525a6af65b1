/*
 * Starts OneDrive sign-in through the Live Connect client, using the connection's scopes, when
 * doLogin runs. On a CONNECTED status the session is handed to the shared OneDriveConnection. The
 * user is then sent to first-time setup or to the main screen, depending on AppSettings. Any other
 * status, or an auth error, relaunches this login screen, and every callback path finishes the
 * current instance.
 */
package com.cylenex.onedrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import c.t.t.AppLog;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.syncapp.AppUtils;
import com.cylenex.syncapp.BaseActivity;
import com.cylenex.syncapp.FirstTimeSetupActivity;
import com.cylenex.syncapp.MainActivity;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;

public class OneDriveLoginActivity extends BaseActivity {
    OneDriveConnection loginHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_login);
        loginHelper = OneDriveConnection.getInstance(this);
    }

    public void doLogin(final View ignored) {
        AppUtils.logEvent(this, "login-try");

        try {
            // login can throw IllegalStateException before any callback runs. In that case the
            // failure is only logged and the user stays on this screen.
            loginHelper.getClient().login(this, Arrays.asList(OneDriveConnection.SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession data, Object ignored) {
                    if (status == LiveStatus.CONNECTED) {
                        AppLog.debug("Login succeeded {}", data);
                        loginHelper.setSession(new LiveConnectClient(data));

                        if (AppSettings.getInstance(OneDriveLoginActivity.this).isFirstTime()) {
                            startActivity(new Intent(getApplicationContext(), FirstTimeSetupActivity.class));
                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and
                            // removes any activities stacked above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } else {
                        AppLog.debug("Login did not connect, status is {}", status);
                        // Starts a fresh login screen so the user can retry. The current one is
                        // finished just after.
                        startActivity(new Intent(getApplicationContext(), OneDriveLoginActivity.class));
                    }
                    // Runs for both branches, so a completed attempt never leaves this instance on
                    // the back stack.
                    finish();
                }

                @Override
                public void onAuthError(LiveAuthException error, Object ignored) {
                    AppLog.debug("Login failed msg={}, error={}, errorUri={}", error.getMessage(), error.getError(), error.getErrorUri(), error);
                    startActivity(new Intent(getApplicationContext(), OneDriveLoginActivity.class));
                    finish();
                }
            });
        } catch (IllegalStateException e) {
            AppLog.error("Can't initiate login", e);
        }
    }

}
