/*
 * Static helpers shared across the app's screens: analytics event logging, UI language selection,
 * simple alert dialogs, a passcode gate, diagnostic log dumps, host address classification and
 * store links. Each dialog's button behaviour lives in a small listener class in this package, so
 * changing a button's effect means changing that class. Settings are read from and written back
 * through the AppSettings singleton. The passcode gate compares the current time with the
 * application's last active time, and PasscodeCheckCallback decides whether the activity may stay
 * open.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import c.t.t.AppLog;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.cylenex.onedrive.AccountManager;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncMethods;
import com.cylenex.sync.SyncMode;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncState;
import com.cylenex.sync.StorageUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Extends StorageUtils, so its inherited static helpers can also be called through AppUtils.
 */
public class AppUtils extends StorageUtils {

    public static void logEvent(Context context, String eventName) {
        logEvent(context, eventName, null);
    }

    /**
     * Sends the event to Flurry, with params when they are given, and then always to the analytics
     * tracker. The params reach only Flurry; the tracker gets the edition as custom dimension 1
     * and the event name as category, action and label.
     */
    public static void logEvent(Context context, String eventName, Map<String, String> params) {
        if (params != null) {
            FlurryAgent.logEvent(eventName, params);
        } else {
            FlurryAgent.logEvent(eventName);
        }

        App.getAnalyticsTracker().send(
                new HitBuilders.EventBuilder()
                        .setCustomDimension(1, AppInfo.getEdition(context))
                        .setCategory(eventName)
                        .setAction(eventName)
                        .setLabel(eventName)
                        .build()
        );
    }

    /**
     * Builds a sorted list with no duplicates from the languages array. The dev-only array is
     * added when the package name ends with "dev", and "iw" is dropped on API levels below 17.
     */
    static public List<String> getSupportedLanguages(Context context) {
        Resources res = context.getResources();
        AppInfo ai = AppInfo.getInstance(context);

        boolean devApp = context.getPackageName().endsWith("dev");

        String[] lngs = res.getStringArray(R.array.languages);

        SortedSet<String> sLngs = new TreeSet<>();
        sLngs.addAll(Arrays.asList(lngs));
        if (devApp) sLngs.addAll(Arrays.asList(res.getStringArray(R.array.languages_dev)));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) sLngs.remove("iw");

        return new ArrayList<String>(sLngs);
    }

    /**
     * Checks a locale in three forms, most specific first: for pt/BR it tries "pt-BR", then
     * "pt_BR", then "pt". A locale with no country gives "pt-" and "pt_", so only the bare code
     * can match.
     */
    static public boolean isLanguageSupported(Context context, Locale lng) {
        String lngLan = lng.getLanguage();
        String lngC = lng.getCountry();
        List<String> supportedLngs = getSupportedLanguages(context);

        return supportedLngs.contains(lngLan + "-" + lngC) || supportedLngs.contains(lngLan + "_" + lngC) || supportedLngs.contains(lngLan);
    }

    /**
     * Parses a stored language name and applies it to the context's Resources. For "zh_TW" the
     * split gives zh and TW; for "de" the country is empty. An empty name means the device
     * default, which is still subject to the support check.
     */
    @SuppressWarnings("deprecation")
    static public void setLanguage(Context context, String lngName) {
        Resources res = context.getResources();
        // Change locale settings in the app
        Configuration conf = new Configuration(res.getConfiguration());

        if (lngName.equals("")) {
            // System default
            conf.locale = Locale.getDefault();
        } else {
            // language code and optional country code, separated by '-' or '_'
            String[] lngNameSplit = lngName.split("[-_]");
            String languageCode = lngNameSplit[0];
            String countryCode = lngNameSplit.length > 1 ? lngNameSplit[1] : "";
            conf.locale = new Locale(languageCode, countryCode);
        }

        // fall back to English for unsupported languages
        if (!isLanguageSupported(context, conf.locale)) {
            conf.locale = Locale.ENGLISH;
        }

        res.updateConfiguration(conf, null);
    }

    /**
     * Returns the saved language preference. When nothing is saved it gives "" (system default) if
     * the device locale is supported, else "en"; both are values setLanguage accepts.
     */
    static String getLanguage(Context context) {
        boolean supported = isLanguageSupported(context, Locale.getDefault());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("PREF_LANGUAGE", supported ? "" : "en");
    }

    static void showRestartPrompt(Context context) {
        showRestartDialog(context, null);
    }

    /**
     * Shows a titled alert with the given text, or with the standard relaunch message when message
     * is null. OK restarts the app through RestartClickListener.
     */
    static void showRestartDialog(Context context, String message) {
        DialogInterface.OnClickListener onOkClickListener = new RestartClickListener(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        if (message == null) {
            message = context.getString(R.string.message_change_requires_app_relaunch);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, onOkClickListener);
        builder.show();
    }

    /**
     * Schedules clz to start about 2000 ms from now, then kills the current process. The alarm
     * must be set first, because nothing after the kill signal runs.
     */
    static void restartApp(Context context, Class<?> clz) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+2000,
                PendingIntent.getActivity(context, 0, new Intent(context, clz), 0));

        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
    }

    /**
     * Starts a manual sync at once unless the settings ask for a mobile network warning. In that
     * case a dialog with a don't-warn checkbox is shown: Yes starts the sync through
     * ManualSyncClickListener, and No does nothing.
     */
    static void startManualSync(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);

        if (!appSettings.shouldWarnOnMobileNetwork()) {
            SyncService.startSync(context, SyncMode.MANUAL_SYNC);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            View warnView = inflater.inflate(R.layout.warn_manual_sync_over_3g, null);
            final CheckBox dontWarnAgain = (CheckBox) warnView.findViewById(R.id.manual_sync_over_3g_dont_warn_again);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(android.R.string.dialog_alert_title)
                    .setView(warnView);
            DialogInterface.OnClickListener onYesClick = new ManualSyncClickListener(dontWarnAgain, appSettings, context);
            builder.setPositiveButton(R.string.label_yes, onYesClick);
            DialogInterface.OnClickListener onNoClick = new NoOpClickListener();
            builder.setNegativeButton(R.string.label_no, onNoClick);
            builder.create().show();
        }
    }

    /**
     * Gates an activity behind the passcode, but only while settings protection is on. The prompt
     * appears only once the timeout has passed since the app was last active: with a last active
     * time of 10000 and a 30000 ms timeout, it shows from 40000 onward.
     */
    static void requirePasscode(Activity activity) {
        if (!AppSettings.getInstance(activity).isProtectSettings()) {
            return;
        }

        AppSettings as = AppSettings.getInstance(activity);
        App app = (App)activity.getApplication();
        long lastAppPauseTime = app.getLastActiveTime();

        if (System.currentTimeMillis() >= lastAppPauseTime + as.getPasscodeTimeout()) {
            PasscodeCallback pcb = new PasscodeCheckCallback(as, app, activity);
            AlertDialog dlg = createPasscodeDialog(activity, activity.getString(R.string.title_enter_passcode), pcb);
            dlg.show();
        }
    }

    static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new EmptyClickListener());
        builder.show();
    }

    static void showMessage(Context context, int msgRes) {
        String message = context.getString(msgRes);
        showMessageDialog(context, message);
    }

    /**
     * Builds the passcode prompt but does not show it; it has a masked numeric field. Back cannot
     * dismiss it, so only OK or Cancel end it. OK passes the trimmed text, or null when blank, and
     * Cancel passes null to psc.
     */
    static AlertDialog createPasscodeDialog(Context context, String hint, PasscodeCallback psc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View passcodeView = inflater.inflate(R.layout.password_prompt, null);
        EditText passcode = (EditText)passcodeView.findViewById(R.id.inputText);
        passcode.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passcode.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passcode.setHint(hint);

        DialogInterface.OnClickListener onSubmitListener = new PasscodeSubmitListener(passcode, psc);
        DialogInterface.OnClickListener onCancelListener = new PasscodeCancelListener(psc);
        builder.setView(passcodeView)
                .setCancelable(false)
                .setPositiveButton(R.string.label_ok, onSubmitListener)
                .setNegativeButton(R.string.label_cancel, onCancelListener);

        AlertDialog dialog = builder.create();

        // show keyboard
        passcode.setOnFocusChangeListener(new ShowKeyboardOnFocusListener(dialog));

        return dialog;
    }

    /**
     * Writes the version tag, installer package, device model and OS version to the app log
     * between marker lines.
     */
    static void logSystemInfo(Context context) {
        AppLog.log("--- System info ---");
        AppInfo ai = AppInfo.getInstance(context);
        AppLog.log("OneSync {}", ai.getVersionTag());
        AppLog.log("Installer: {}", ai.installerPackage);
        AppLog.log("Device model: {}", ai.deviceModel);
        AppLog.log("OS version: {}", ai.osVersion);
        AppLog.log("--- System info end ---");
    }

    /**
     * Logs the account quota and, when the quota is positive, the free space and its share in
     * percent. The quota check avoids dividing by zero. Long math truncates, so 250 free of 1000
     * logs 25, and 999 of 1000 logs 99.
     */
    static void logOneDriveAccountInfo(Context context) {
        AppLog.log("--- OneDrive account info ---");
        AccountManager am = AccountManager.getInstance(context);

        AppLog.log("OneDrive quota: {}", SyncState.formatBytes(am.quota));
        if (am.quota > 0)
            AppLog.log("OneDrive free  : {} ({}%)", SyncState.formatBytes(am.available), am.available * 100L / am.quota);

        AppLog.log("--- OneDrive account info end ---");
    }

    /**
     * Logs each sync pair's local and remote folder, sync method display name and enabled flag,
     * then each exclude pattern.
     */
    static void logAppSettings(Context context) {
        AppLog.log("--- App settings ---");
        AppSettings as = AppSettings.getInstance(context);
        List<SyncPair> syncPairs = as.getSyncedFolders();

        for (SyncPair p : syncPairs) {
            AppLog.log("Local: {}", p.getLocalFolder());
            AppLog.log("Remote: {}", p.getRemoteFolder());
            AppLog.log("Method: {}", SyncMethods.getDisplayName(context, p.getSyncMethod()));
            AppLog.log("Enabled: {}", p.isEnabled());
            AppLog.log("---");
        }

        for (String pattern : as.getExcludePatterns()) {
            AppLog.log("Ignore pattern '{}'", pattern);
        }
        AppLog.log("--- App settings end ---");
    }

    /**
     * Returns true only when a marker file exists at this fixed path.
     */
    static boolean shouldShowAds() {
        return new File("/sdcard/cylenex.showads").exists();
    }

    /**
     * Return 1 if host resolves to a globally routable address, 0 when address points to
     * link-local, loopback or local address, and -1 if host is unknown.
     */
    static int isRoutableHost(String host) {
        int isRoutable = -1;

        try {
            InetAddress ia = InetAddress.getByName(host);
            isRoutable = (ia.isLinkLocalAddress() || ia.isLoopbackAddress() || ia.isSiteLocalAddress()) ? 0 : 1;
        } catch (UnknownHostException uhe) {
            // leave -1
        }

        return isRoutable;
    }

    /**
     * Reduces the settings in place: it turns off smart change detection and settings protection,
     * and caps the maximum upload size at 8388608 bytes. It then keeps only the first sync pair;
     * lists with zero or one pair are left unchanged.
     */
    static void trimSyncSettings(Context context) {
        AppSettings settings = AppSettings.getInstance(context);

        settings.setSmartChangeDetection(false);
        settings.setProtectSettings(false);

        if (settings.getMaxUploadFileSize() > 8388608L) {
            settings.setMaxUploadFileSize(8388608L);
        }

        List<SyncPair> syncFolders = settings.getSyncedFolders();
        if (syncFolders.size() > 1) {
            List<SyncPair> newSyncFolders = new ArrayList<>(1);
            newSyncFolders.add(syncFolders.get(0));
            settings.setSyncedFolders(newSyncFolders);
        }
    }

    /**
     * Tries the market: scheme first and, if no activity handles it, the web URL. When neither
     * resolves, the call returns without doing anything.
     */
    static void openStoreListing(Context context, String packageName) {
        String marketUrl = "market://details?id=" + packageName;
        String altMarketUrl = "https://play.google.com/store/apps/details?id=" + packageName;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        try {
            context.startActivity(i);
        }
        catch (android.content.ActivityNotFoundException anfe) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(altMarketUrl));
            try {
                context.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe2) {
                // discard exceptions, no activity can handle the store link
            }
        }
    }

    static void openOwnStoreListing(Context context) {
        String pkgName = context.getPackageName();
        openStoreListing(context, pkgName);
    }

    /**
     * Logs the rate event before opening this app's own store listing.
     */
    static void rateApp(Context context) {
        logEvent(context, "rate-dropsync");
        openOwnStoreListing(context);
    }

}
