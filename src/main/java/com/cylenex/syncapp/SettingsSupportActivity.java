/*
 * Shows the support settings screen: it applies the user's theme before the base activity is
 * created, loads the support preferences, and labels the version entry with the edition and
 * version tag. Two preference click handlers build support emails. One sends only a device
 * summary; the other also attaches a log file from external storage. While the screen is resumed
 * it listens for preference changes, so toggling the log-file setting reconfigures app logging at
 * once. Start and stop report the screen to two analytics services.
 */
package com.cylenex.syncapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import c.t.t.BasePreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.Theme;

import java.io.File;

public class SettingsSupportActivity extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize and apply the current theme
        Theme theme = AppSettings.getInstance(this).getUiTheme();
            // setTheme must run before super.onCreate and setContentView so the style applies to
            // the inflated views; any theme other than LIGHT_THEME gets the dark style.
            setTheme(theme == Theme.LIGHT_THEME ? R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);

        // The translucent bar flags only exist from KitKat on, hence the version check and the
        // InlinedApi suppression; clearing them gives this screen opaque status and navigation
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);
        // The keys looked up below must exist in this resource, because findPreference returns
        // null for a missing key and the next call would then throw.
        addPreferencesFromResource(R.xml.settings_support);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        Preference v = preferenceScreen.findPreference("PREF_VERSION");
        if (AppInfo.getInstance(this).isPro())
            v.setTitle(R.string.app_name_pro);
        else
            v.setTitle(R.string.app_name);
        AppInfo appInfo = AppInfo.getInstance(this);
        // If the format string holds one %s, the version tag fills it; for a tag of "2.1" and
        // "Version %s" the summary reads "Version 2.1".
        v.setSummary(String.format(getString(R.string.label_version), appInfo.getVersionTag()));

        Preference emailDev = preferenceScreen.findPreference("PREF_EMAIL_DEV");
        emailDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppInfo appInfo = AppInfo.getInstance(SettingsSupportActivity.this);
                String appName = appInfo.isPro() ? getString(R.string.app_name_pro) : getString(R.string.app_name);
                String subject = appName + " v1";
                // ACTION_SENDTO with a mailto URI limits handlers to mail apps, so the subject and
                // body travel as extras.
                Uri emailUri = Uri.parse("mailto:support@syncapp.example");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                StringBuilder sb = new StringBuilder();
                sb.append("(Please write in English)");
                // The five newlines leave empty lines between the prompt and the summary block,
                // which holds the subject, the version tag, then the device model and Android
                // release.
                sb.append("\n\n\n\n\n");
                sb.append("\n").append(subject);
                sb.append("\n").append(appInfo.getVersionTag());
                sb.append("\n").append(android.os.Build.MODEL).append(" Android ").append(android.os.Build.VERSION.RELEASE);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                // When no app can handle the intent, startActivity throws
                // ActivityNotFoundException; it is caught and a long toast is shown instead of
                // crashing.
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SettingsSupportActivity.this, R.string.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        Preference sendLogFile = preferenceScreen.findPreference("PREF_SEND_LOGFILE");
        sendLogFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppInfo appInfo = AppInfo.getInstance(SettingsSupportActivity.this);
                String appName = appInfo.isPro() ? getString(R.string.app_name_pro) : getString(R.string.app_name);
                String subject = appName + " v1";
                // ACTION_SEND takes the recipient in EXTRA_EMAIL as an array and needs a MIME
                // type; unlike the first handler it opens a titled chooser.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@syncapp.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, subject + " log file");
                StringBuilder sb = new StringBuilder();
                sb.append("(Please write in English)");
                sb.append("\n\n\n\n\n");
                sb.append("\n").append(subject);
                sb.append("\n").append(appInfo.getVersionTag());
                sb.append("\n").append(android.os.Build.MODEL).append(" Android ").append(android.os.Build.VERSION.RELEASE);
                i.putExtra(Intent.EXTRA_TEXT, sb.toString());
                // The log is read from a fixed name at the root of external storage, and the URI
                // is attached whether or not that file exists.
                Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "onesync.log"));
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.setType("text/plain");

                try {
                    startActivity(Intent.createChooser(i, getString(R.string.label_choose_email_app)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SettingsSupportActivity.this, R.string.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each session started here is ended by onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // Google Analytics
        App.getAnalyticsTracker().setScreenName(getClass().getSimpleName());
        // The screen name is set on the shared tracker first so this hit is recorded under the
        // class's simple name; custom dimension 1 carries the app edition.
        App.getAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, AppInfo.getEdition(this))
                .build());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Clearing the screen name keeps later hits from being tagged with this screen.
        App.getAnalyticsTracker().setScreenName(null);
    }

    @Override
    protected void onResume() {
        // The passcode check runs before anything else on resume. The current time is then stored
        // through setLastActiveTime.
        AppUtils.requirePasscode(this);
        ((App)getApplication()).setLastActiveTime(System.currentTimeMillis());
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(SettingsSupportActivity.this).
                registerOnSharedPreferenceChangeListener(this);

        FlurryAgent.onPageView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        App app = (App)getApplication();
        // The timestamp is refreshed only when it is already positive, so a zero or negative value
        // is left untouched by pausing.
        if (app.getLastActiveTime() > 0)
            app.setLastActiveTime(System.currentTimeMillis());

        PreferenceManager.getDefaultSharedPreferences(this).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP finishes the activities above an existing MainActivity in the back
                // stack, this one included, instead of stacking a new copy.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the log-file key is acted on; its value, with false as the default, is handed to
        // the application to switch logging.
        if ("PREF_LOGFILE_ENABLED".equals(key)) {
            App app = (App) getApplication();
            app.configureLogging(sharedPreferences.getBoolean(key, false));
        }
    }
}
