/*
 * Builds the app's main settings screen from an XML preference hierarchy, sends taps on single
 * entries to other screens or dialogs, and keeps summaries and enabled states in step with the
 * stored values. onCreate looks up the preferences once and caches them in fields. onResume
 * registers the activity as a change listener on the default preferences and on the
 * "dropsync_account" file, and onPause unregisters it, so onSharedPreferenceChanged runs only
 * while the screen is in front. Changes to theme, language, auto-sync conditions and settings
 * protection lead to restart prompts, service updates, a battery-check pass or the passcode
 * dialogs. Settings can also be copied raw to a file on external storage and parsed back into the
 * default preferences.
 */
package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import c.t.t.AppLog;
import c.t.t.BasePreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.cylenex.onedrive.AccountManager;
import com.cylenex.onedrive.OneDriveConnection;
import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncState;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The cached preference fields are filled once in onCreate and then read by updateSummaries and
 * the listeners. findPreference returns null for an unknown key, so the settings XML must define
 * every key looked up here.
 */
public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;
    private Preference dropboxEmailPref;
    private ListPreference uploadMaxFileSizePref;
    private ListPreference downloadMaxFileSizePref;
    private CheckBoxPreference autoSyncEnabledPref;
    private ListPreference autoSyncIntervalPref;
    private Preference autoSyncRetryIntervalPref;
    private CheckBoxPreference instantUploadEnabledPref;
    private CheckBoxPreference localFsMonitorForegroundPref;
    private Preference autoSyncNetworksPref;
    private EditTextPreference ssidWhitelistPref;
    private EditTextPreference ssidBlacklistPref;
    private Preference roaming3gPref;
    private Preference powerSourcesPref;
    private Preference batteryMinPref;
    private ListPreference syncLogMaxAgePref;
    private ListPreference uiThemePref;
    private ListPreference languagePref;
    /**
     * Read and changed from the passcode dialog callbacks and from onSharedPreferenceChanged.
     * Where those paths uncheck it, they also call setProtectSettings(false) so the setting object
     * stays in step.
     */
    CheckBoxPreference protectSettingsPref;
    private Preference settingsPasscodePref;
    private ListPreference settingsPasscodeTimeoutPref;
    private AdView adView;

    protected void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance(this);

        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the manifest theme instead of the user's choice.
        int themeId = settings.getUiTheme() == Theme.LIGHT_THEME ? R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync;
        setTheme(themeId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // clear translucent status and navigation bar flags
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Window flags are cleared before the content view exists, so the first layout pass
        // already uses the opaque bars.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // The ad view is looked up in every edition because onResume shows or hides it on each
        // return to the screen.
        adView = (AdView) findViewById(R.id.adView);

        // show banner ads in the free app, or whenever ads are forced on
        if (!AppInfo.getInstance(this).isPro() || AppUtils.shouldShowAds()) {
            adView.setAdListener(new AdLoggingListener(this, "adsettings"));
            adView.loadAd(new AdRequest.Builder().build());
        }

        // Inflates the preference hierarchy that every findPreference call below relies on; the
        // default SharedPreferences fetched next are the store those preferences persist to.
        addPreferencesFromResource(R.xml.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        PreferenceScreen root = getPreferenceScreen();

        // Tapping the account row opens no screen; it asks whether to unlink this device.
        dropboxEmailPref = root.findPreference("PREF_DROPBOX_EMAIL");
        dropboxEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showUnlinkDialog();
                return true;
            }
        });

        Preference syncFoldersPref = root.findPreference("PREF_SYNCED_FOLDERS");
        syncFoldersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingsActivity.this, SyncPairsActivity.class));
                return true;
            }
        });

        Preference sdCardAccessPref = root.findPreference("PREF_SD_CARD_ACCESS");
        // Below API 21 the SD card row is removed from its group entirely rather than disabled, so
        // it never shows.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PreferenceGroup filesAndFoldersGroup = (PreferenceGroup) root.findPreference("PREF_FILES_AND_FOLDERS_GROUP");
            filesAndFoldersGroup.removePreference(sdCardAccessPref);
        } else {
            sdCardAccessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(SettingsActivity.this, SdCardAccessActivity.class));
                    return true;
                }
            });
        }

        Preference excPatternsPref = root.findPreference("PREF_EXCLUDE_PATTERNS");
        excPatternsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(SettingsActivity.this, ExcludePatternsActivity.class));
                return true;
            }
        });

        Preference translatePref = root.findPreference("PREF_TRANSLATE");
        translatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openTranslation();
                return true;
            }
        });

        Preference changeLogPref = root.findPreference("PREF_CHANGE_LOG");
        changeLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openChangeLog();
                return true;
            }
        });

        Preference ratePref = root.findPreference("PREF_RATE_APP");
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.rateApp(SettingsActivity.this);
                return true;
            }
        });

        Preference backupPref = root.findPreference("PREF_BACKUP_SETTINGS");
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                backupSettings();
                return true;
            }
        });

        Preference restorePref = root.findPreference("PREF_RESTORE_SETTINGS");
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                restoreSettings();
                return true;
            }
        });

        protectSettingsPref = (CheckBoxPreference) root.findPreference("PREF_PROTECT_SETTINGS");

        settingsPasscodePref = root.findPreference("PREF_SETTINGS_PASSCODE");
        settingsPasscodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showSetPasscodeDialog(false);
                return true;
            }
        });
        settingsPasscodeTimeoutPref = (ListPreference) root.findPreference("PREF_SETTINGS_PASSCODE_TIMEOUT");

        // The list of language codes gets room for one extra entry, the empty key, which stands
        // for the system default. That key goes first, and only when AppUtils.isLanguageSupported
        // accepts the device locale. Example: supported ["de", "pt-BR"] with a supported device
        // locale gives ["", "de", "pt-BR"].
        List<String> langKeys = AppUtils.getSupportedLanguages(this);
        List<String> newLangKeys = new ArrayList<String>(langKeys.size() + 1);
        Locale deviceLocale = Locale.getDefault();
        if (AppUtils.isLanguageSupported(this, deviceLocale)) {
            newLangKeys.add(""); // add system default language
        }
        newLangKeys.addAll(langKeys);
        List<String> langEntries = new ArrayList<String>(newLangKeys.size());
        // Splits on '-' or '_', so "pt-BR" and "pt_BR" both give language "pt" and country "BR".
        // Splitting the empty key yields [""], so parts[0] is "" for the default entry.
        Pattern splitPattern = Pattern.compile("[-_]");
        for (String langKey : newLangKeys) {
            String[] parts = splitPattern.split(langKey);
            String lang = parts[0];
            if (lang.equals(""))
                langEntries.add(getString(R.string.language_system_default));
            else {
                String country = (parts.length > 1) ? parts[1] : "";
                Locale l = new Locale(lang, country);
                // Each language is named in its own language and gets an initial capital using
                // that locale's case rules, e.g. "fr" gives "français", shown as "Français".
                String name = l.getDisplayName(l);
                if (name.length() > 0) {
                    name = name.substring(0, 1).toUpperCase(l) + name.substring(1);
                }
                langEntries.add(name);
            }
        }

        languagePref = (ListPreference) root.findPreference("PREF_LANGUAGE");
        // Entry values and display entries are parallel arrays in the same order, so index i of
        // one labels index i of the other.
        languagePref.setEntryValues(newLangKeys.toArray(new String[newLangKeys.size()]));
        languagePref.setEntries(langEntries.toArray(new String[langEntries.size()]));
        // The value is set after the entry values are in place, so getEntry in updateSummaries can
        // map it to a label.
        languagePref.setValue(AppUtils.getLanguage(this));

        uploadMaxFileSizePref = (ListPreference) root.findPreference("PREF_UPLOAD_MAX_FILE_SIZE");
        downloadMaxFileSizePref = (ListPreference) root.findPreference("PREF_DOWNLOAD_MAX_FILE_SIZE");
        autoSyncEnabledPref = (CheckBoxPreference) root.findPreference("PREF_AUTOSYNC_ENABLED");
        autoSyncIntervalPref = (ListPreference) root.findPreference("PREF_AUTOSYNC_INTERVAL");
        // Several of these are held as plain Preference but cast to ListPreference in
        // updateSummaries, so the XML must declare them as list preferences.
        autoSyncRetryIntervalPref = root.findPreference("PREF_AUTOSYNC_RETRY_INTERVAL");
        instantUploadEnabledPref = (CheckBoxPreference) root.findPreference("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED");
        localFsMonitorForegroundPref = (CheckBoxPreference) root.findPreference("PREF_LOCAL_FS_MONITOR_FOREGROUND");
        autoSyncNetworksPref = root.findPreference("PREF_AUTOSYNC_NETWORKS");
        ssidWhitelistPref = (EditTextPreference) root.findPreference("PREF_AUTOSYNC_SSID_WHITELIST");
        ssidBlacklistPref = (EditTextPreference) root.findPreference("PREF_AUTOSYNC_SSID_BLACKLIST");
        roaming3gPref = root.findPreference("PREF_AUTOSYNC_ROAMING_3G");
        powerSourcesPref = root.findPreference("PREF_AUTOSYNC_POWER_SOURCES");
        batteryMinPref = root.findPreference("PREF_AUTOSYNC_BATTERY_MIN");
        syncLogMaxAgePref = (ListPreference) root.findPreference("PREF_SYNC_LOG_MAX_AGE");
        uiThemePref = (ListPreference) root.findPreference("PREF_UI_THEME");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts an analytics session that onStop closes with onEndSession, so each visible period
        // is one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // The screen name is set before the hit so the view is credited to this class. Custom
        // dimension 1 carries the edition string. onStop clears the name so later hits are not
        // credited here.
        App.getAnalyticsTracker().setScreenName(this.getClass().getSimpleName());
        App.getAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, AppInfo.getEdition(SettingsActivity.this)).build());
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);

        App.getAnalyticsTracker().setScreenName(null);
    }

    @Override
    protected void onResume() {
        // The passcode check runs first, before the screen refreshes its contents.
        AppUtils.requirePasscode(this);

        App app = (App) getApplication();
        // Records when the screen was last active. onPause updates this stamp again only when it
        // is already positive.
        app.setLastActiveTime(System.currentTimeMillis());

        super.onResume();

        // The edition is re-read on every resume, so a change while the user was away shows up
        // when they come back.
        updateProVersionPreference();

        // Set up a listener whenever a key changes
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The account file is watched too, so signing out or resetting the account reaches
        // onSharedPreferenceChanged.
        getSharedPreferences("dropsync_account", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // Values may have changed while the listener was unregistered, so summaries are rebuilt on
        // every resume.
        updateSummaries();

        // Same condition as in onCreate, inverted. When shown, a fresh ad request goes out on
        // every resume.
        if (AppInfo.getInstance(this).isPro() && !AppUtils.shouldShowAds()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        }

        FlurryAgent.onPageView();
    }

    /**
     * Adjusts the version row and the upload size list for the current edition; it runs on each
     * resume, so both branches must cope with being applied repeatedly.
     */
    private void updateProVersionPreference() {
        PreferenceScreen root = getPreferenceScreen();
        Preference proVersionPref = root.findPreference("PREF_PRO_VERSION");
        AppInfo appInfo = AppInfo.getInstance(this);

        if (appInfo.isPro()) {
            // no unlock code stored: hide the unlock code preference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The unlock-code row goes only in Pro with no stored code. The null check covers
            // later resumes, when the row has already been removed.
            if (prefs.getString("PREF_UNLOCK_CODE", null) == null) {
                PreferenceGroup aboutGroupPref = (PreferenceGroup) root.findPreference("PREF_ABOUT_GROUP");
                Preference unlockCodePref = root.findPreference("PREF_UNLOCK_CODE");
                if (unlockCodePref != null) {
                    aboutGroupPref.removePreference(unlockCodePref);
                }
            }

            // offer the Pro upload file size choices
            uploadMaxFileSizePref.setEntries(R.array.displayUploadFileSizes);
            uploadMaxFileSizePref.setEntryValues(R.array.uploadFileSizes);

            // display app version
            proVersionPref.setOnPreferenceClickListener(null);
            proVersionPref.setTitle(R.string.app_name_pro);
            proVersionPref.setSummary(String.format(getString(R.string.label_version), appInfo.getVersionTag()));
        } else {
            // In the free edition, tapping the version row leads either to the migration prompt or
            // to the Pro purchase screen, whichever MigrateToV2Helper.shouldAnnounce selects.
            proVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if (MigrateToV2Helper.shouldAnnounce())
                        MigrateToV2Helper.showMigrationPrompt(SettingsActivity.this);
                    else
                        startActivity(new Intent(SettingsActivity.this, ProVersionActivity.class));
                    return true;
                }
            });

            // uploadMaxFileSizePref is ListPreference
            uploadMaxFileSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean proPromptShown = false;
                    // Picking the entry whose value is "-1" opens the upgrade path, and the
                    // listener returns false, so the list keeps its previous value. Any other
                    // value is stored as usual.
                    if (newValue.equals("-1")) {
                        if (MigrateToV2Helper.shouldAnnounce())
                            MigrateToV2Helper.showMigrationPrompt(SettingsActivity.this);
                        else
                            startActivity(new Intent(SettingsActivity.this, ProVersionActivity.class));
                        proPromptShown = true;
                    }
                    return !proPromptShown; // update new value if Pro
                    // prompt was NOT shown
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App app = (App) getApplication();
        // A zero stamp is left as zero; only a stamp already set is moved forward.
        if (app.getLastActiveTime() > 0) {
            app.setLastActiveTime(System.currentTimeMillis());
        }

        // Pairs with the two registrations in onResume; both stores must be unregistered or the
        // activity keeps receiving callbacks after it leaves the foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        getSharedPreferences("dropsync_account", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up navigation returns to MainActivity with CLEAR_TOP, so activities above an
            // existing MainActivity are removed instead of a new copy being stacked.
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs on any key change in either watched store. finish() does not return from this
        // method, so the summary refresh and key checks below still run.
        if (AccountManager.getInstance(this).email==null) {
            // account was reset: go back to the login screen
            startActivity(new Intent(this, OneDriveLoginActivity.class));
            finish();
        }
        updateSummaries();

        if ("PREF_UI_THEME".equals(key)) {
            AppUtils.showRestartPrompt(this);
        }

        if ("PREF_LANGUAGE".equals(key)) {
            // Re-applies the language from the value just stored, then asks for a restart so all
            // screens pick it up.
            AppUtils.setLanguage(this, AppUtils.getLanguage(this));
            AppUtils.showRestartPrompt(this);
        }

        if ("PREF_AUTOSYNC_ENABLED".equals(key)) {
            // Runs when auto-sync is switched either on or off.
            StorageUtils.updateServices(this);
        }

        // && binds tighter than ||, so the battery-check pass runs when auto-sync is switched on
        // or any condition key changes. Example: PREF_AUTOSYNC_ENABLED changed to false makes the
        // first term false and no other term matches, so control falls through to the else-if,
        // which also does not match.
        if ("PREF_AUTOSYNC_ENABLED".equals(key) && sharedPreferences.getBoolean(key, false) || "PREF_AUTOSYNC_POWER_SOURCES".equals(key) || "PREF_AUTOSYNC_BATTERY_MIN".equals(key) || "PREF_AUTOSYNC_NETWORKS".equals(key) || "PREF_AUTOSYNC_ROAMING_3G".equals(key) || "PREF_AUTOSYNC_SSID_WHITELIST".equals(key)
                || "PREF_AUTOSYNC_SSID_BLACKLIST".equals(key)) {
            // trigger PowerSourceMonitor
            PowerSourceMonitor.onBatteryChanged(this, null);
        } else if ("PREF_PROTECT_SETTINGS".equals(key)) {
            AppInfo appInfo = AppInfo.getInstance(this);
            AppSettings settings = AppSettings.getInstance(this);
            // Acts only when protection was just checked. The free edition reverts it, and
            // setChecked(false) persists the change, which calls this method again with the box
            // unchecked. That second call does nothing in this branch.
            if ("PREF_PROTECT_SETTINGS".equals(key) && protectSettingsPref.isChecked()) {
                if (appInfo.isPro())
                    showSetPasscodeDialog(true);
                else {
                    protectSettingsPref.setChecked(false);
                    settingsPasscodePref.setEnabled(false);
                    settings.setProtectSettings(false);
                    showProFeatureDialog();
                }
            }
        }
    }

    /**
     * Upsell dialog for a Pro-only option; the "later" button has an empty listener, so it only
     * closes the dialog.
     */
    private void showProFeatureDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.app_name);
        adb.setMessage(R.string.message_this_is_pro_feature_please_upgrade);
        adb.setPositiveButton(R.string.label_get_pro_key, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(MigrateToV2Helper.shouldAnnounce())
                    MigrateToV2Helper.showMigrationPrompt(SettingsActivity.this);
                else
                    startActivity(new Intent(SettingsActivity.this, ProVersionActivity.class));
            }
        });
        adb.setNegativeButton(R.string.label_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.show();
    }

    // Set the summary text for preferences that can change
    final void updateSummaries() {
        AccountManager accountManager = AccountManager.getInstance(this);
        // The summary is the account email joined directly to the hint text.
        String dropboxAccountName = accountManager.email + getString(R.string.hint_dropbox_account);
        dropboxEmailPref.setSummary(dropboxAccountName);

        // getEntry returns the display label matching the stored value, or null when the value is
        // not among the entry values.
        CharSequence s = uploadMaxFileSizePref.getEntry();
        uploadMaxFileSizePref.setSummary(s);

        s = downloadMaxFileSizePref.getEntry();
        downloadMaxFileSizePref.setSummary(s);

        s = autoSyncIntervalPref.getEntry();
        autoSyncIntervalPref.setSummary(s);

        s = ((ListPreference) autoSyncRetryIntervalPref).getEntry();
        autoSyncRetryIntervalPref.setSummary(s);

        s = ((ListPreference) powerSourcesPref).getEntry();
        powerSourcesPref.setSummary(s);

        s = ((ListPreference) batteryMinPref).getEntry();
        batteryMinPref.setSummary(s);

        s = ((ListPreference) autoSyncNetworksPref).getEntry();
        autoSyncNetworksPref.setSummary(s);

        // The log age label is placed into a sentence template instead of being shown bare, and
        // the same pattern is used for theme, language and timeout.
        String hint = String.format(getString(R.string.hint_delete_records_older_than), syncLogMaxAgePref.getEntry());
        syncLogMaxAgePref.setSummary(hint);

        s = uiThemePref.getEntry();
        uiThemePref.setSummary(String.format(getString(R.string.hint_ui_theme), s));

        s = languagePref.getEntry();
        languagePref.setSummary(String.format(getString(R.string.hint_language), s));

        boolean protectSettings = protectSettingsPref.isChecked();
        // The passcode and timeout rows are usable only while protection is checked.
        settingsPasscodePref.setEnabled(protectSettings);
        settingsPasscodeTimeoutPref.setEnabled(protectSettings);

        s = settingsPasscodeTimeoutPref.getEntry();
        hint = String.format(getString(R.string.hint_settings_passcode_timeout), s);
        settingsPasscodeTimeoutPref.setSummary(hint);

        boolean autoSyncEnabled = autoSyncEnabledPref.isChecked();
        // With auto-sync off, every auto-sync option is disabled, whatever it is set to.
        autoSyncIntervalPref.setEnabled(autoSyncEnabled);
        autoSyncRetryIntervalPref.setEnabled(autoSyncEnabled);
        instantUploadEnabledPref.setEnabled(autoSyncEnabled);
        powerSourcesPref.setEnabled(autoSyncEnabled);
        batteryMinPref.setEnabled(autoSyncEnabled);
        autoSyncNetworksPref.setEnabled(autoSyncEnabled);
        ssidWhitelistPref.setEnabled(autoSyncEnabled);
        ssidBlacklistPref.setEnabled(autoSyncEnabled);
        roaming3gPref.setEnabled(autoSyncEnabled);
        // The foreground monitor needs auto-sync and instant upload both on.
        localFsMonitorForegroundPref.setEnabled(autoSyncEnabled && instantUploadEnabledPref.isChecked());

        // With auto-sync on, narrower rules override the lines above. Roaming is usable only when
        // networks is "any", and battery minimum only when power sources is "any". Example:
        // networks set to any other value disables roaming.
        if (autoSyncEnabled) {
            boolean data3GEnabled = "any".equals(((ListPreference) autoSyncNetworksPref).getValue());
            roaming3gPref.setEnabled(data3GEnabled);
            boolean anyPowerSource = "any".equals(((ListPreference) powerSourcesPref).getValue());
            batteryMinPref.setEnabled(anyPowerSource);
        }
    }

    /**
     * Confirms, then unlinks: the cloud session is signed out, stored account data is cleared and
     * saved, every sync pair is disabled, and the user is sent to the login screen.
     */
    final void showUnlinkDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.label_unlink_dialog_title);
        adb.setMessage(R.string.message_unlink_this_device_warning);
        adb.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A preview run that is not yet cancelled is moved to cancelled mode before the
                // account goes away.
                if (SyncState.isPreviewMode() && !SyncState.isCancelledMode())
                    SyncState.setCancelledMode();

                OneDriveConnection.getInstance(SettingsActivity.this).signOut();

                AccountManager accountManager = AccountManager.getInstance(SettingsActivity.this);
                accountManager.clear();
                accountManager.save();

                // disable sync pairs
                AppSettings settings = AppSettings.getInstance(SettingsActivity.this);
                // Sync pairs are kept but disabled, and the whole list is written back in one
                // call.
                List<SyncPair> syncPairs = settings.getSyncedFolders();
                for (SyncPair syncPair : syncPairs)
                    syncPair.setEnabled(false);
                settings.setSyncedFolders(syncPairs);

                // The settings screen is finished before the login screen starts, so Back from
                // login does not return here.
                finish();
                startActivity(new Intent(SettingsActivity.this, OneDriveLoginActivity.class));
            }
        });

        adb.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            };
        });

        adb.show();
    }

    final void openTranslation() {
        // Each of these logs a usage event before opening its screen.
        AppUtils.logEvent(this, "translation-from-settings");
        startActivity(new Intent(this, TranslationActivity.class));
    }

    final void openChangeLog() {
        AppUtils.logEvent(this, "changelog-from-settings");
        startActivity(new Intent(this, ChangeLogActivity.class));
    }

    private File getBackupFile() {
        // Backup and restore share this fixed path on primary external storage, so restore finds
        // only files written here.
        File storage = Environment.getExternalStorageDirectory();
        File backupDir = new File(storage, "OneSync/backup");
        return new File(backupDir, "OneSyncSettings.bkp");
    }

    final void backupSettings() {
        AppUtils.logEvent(this, "backup-settings");
        // The default preferences file sits in the shared_prefs folder next to the app's files
        // folder, named after the package with a "_preferences.xml" suffix.
        File prefs = new File(getFilesDir(), "../shared_prefs/" + getPackageName() + "_preferences.xml");
        File backup = getBackupFile();
        File backupDir = backup.getParentFile();
        // The mkdirs result is not checked; if the folder is still missing, opening the output
        // stream throws an IOException that the catch below handles.
        if (!backupDir.exists()) backupDir.mkdirs();

        // try-with-resources closes both channels on success and on failure.
        try (FileChannel src = new FileInputStream(prefs).getChannel();
             FileChannel dst = new FileOutputStream(backup).getChannel()) {
            // Copies the preferences file byte for byte from position 0, so the backup is the same
            // XML that restoreSettings parses.
            dst.transferFrom(src, 0, src.size());
            AppUtils.showMessageDialog(this, String.format(getString(R.string.message_settings_backup_success), backup.getPath()));
        } catch (IOException ex) {
            // AppLog fills the two {} placeholders with the source and target paths, and the
            // exception comes last.
            AppLog.e("Failed to backup settings: {} => {}", prefs.getPath(), backup.getPath(), ex);
            AppUtils.showMessage(this, R.string.message_settings_backup_fail);
        }
    }

    final void restoreSettings() {
        AppUtils.logEvent(this, "restore-settings");
        File backup = getBackupFile();
        // A missing or unreadable backup only shows a message; the preferences are not touched.
        if (!backup.isFile() || !backup.canRead())
            AppUtils.showMessage(this, R.string.message_cannot_find_settings_backup);
        else {
            try {
                // Values are merged into the default preferences; the editor is never cleared, so
                // keys absent from the backup keep their current values.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                FileInputStream is = new FileInputStream(backup);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // the backup lives on shared storage: refuse DOCTYPE declarations and entity expansion
                try {
                    // A parser that lacks this feature throws ParserConfigurationException, which
                    // is ignored so restore still goes ahead.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc;
                // The stream is closed whether parsing succeeds or throws.
                try {
                    doc = db.parse(is);
                } finally {
                    is.close();
                }
                Element docElem = doc.getDocumentElement();
                // Walks the direct children of the root element; whitespace text nodes between
                // elements are skipped by the type check.
                Node node = docElem.getFirstChild();

                while (node != null) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        String prefType = elem.getNodeName();
                        String prefName = elem.getAttribute("name");
                        if (prefType.equals("string")) {
                            Node textNode = elem.getFirstChild();
                            // An empty string element has no child node and is stored as "".
                            String value = (textNode == null) ? "" : textNode.getNodeValue();
                            editor.putString(prefName, value);
                        } else if (prefType.equals("boolean")) {
                            String value = elem.getAttribute("value");
                            // Any value other than exactly "true" is stored as false.
                            editor.putBoolean(prefName, value.equals("true"));
                        } else if (prefType.equals("long")) {
                            // A value that does not parse throws NumberFormatException, caught
                            // below. Because commit comes after the loop, a failure at any element
                            // writes nothing.
                            long value = Long.valueOf(elem.getAttribute("value"));
                            editor.putLong(prefName, value);
                        } else if (prefType.equals("int")) {
                            int value = Integer.valueOf(elem.getAttribute("value"));
                            editor.putInt(prefName, value);
                        }
                    }
                    node = node.getNextSibling();
                }

                // commit writes synchronously, so the values are on disk before the restart prompt
                // appears.
                editor.commit();

                // tell the user, then restart the app
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.app_name);
                adb.setMessage(R.string.message_settings_restore_success);
                adb.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The app is restarted so every part rereads the restored values.
                        AppUtils.restartApp(SettingsActivity.this, MainActivity.class);
                    }
                });
                adb.show();
            } catch (Exception ex) {
                AppLog.e("Failed to restore settings from backup", ex);
                AppUtils.showMessage(this, R.string.message_settings_restore_fail);
            }
        }
    }

    /**
     * protectEnabled is true when the dialog comes from checking the protection box, and false
     * when it comes from the passcode row.
     */
    final void showSetPasscodeDialog(final boolean protectEnabled) {
        AppUtils.createPasscodeDialog(this, getString(R.string.title_set_passcode), new PasscodeCallback() {
            public void onPasscodeEntered(final String passcode) {
                // A null passcode counts as empty: protection is turned off both in the checkbox
                // and in the stored setting.
                if (passcode == null) {
                    AppUtils.showMessageDialog(SettingsActivity.this, getString(R.string.message_empty_passcode));
                    protectSettingsPref.setChecked(false);
                    AppSettings.getInstance(SettingsActivity.this).setProtectSettings(false);
                } else
                    showRetypePasscodeDialog(passcode, protectEnabled);

                // Runs after every entry, so the passcode rows follow the checkbox state.
                updateSummaries();
            }
        }).show();
    }

    final void showRetypePasscodeDialog(final String passcode, final boolean protectEnabled) {
        AppUtils.createPasscodeDialog(this, getString(R.string.title_retype_passcode), new PasscodeCallback() {
            public void onPasscodeEntered(String retypedPasscode) {
                AppSettings settings = AppSettings.getInstance(SettingsActivity.this);
                // The passcode is stored only when both entries match exactly.
                if (passcode.equals(retypedPasscode))
                    settings.setPasscode(passcode);
                else {
                    AppUtils.showMessageDialog(SettingsActivity.this, getString(R.string.message_passcode_mismatch));
                    // On a mismatch, protection is undone only if this flow began by checking the
                    // box; from the passcode row the old passcode stays in force.
                    if (protectEnabled) {
                        protectSettingsPref.setChecked(false);
                        settings.setProtectSettings(false);
                    }
                }
                updateSummaries();
            }
        }).show();
    }
}
