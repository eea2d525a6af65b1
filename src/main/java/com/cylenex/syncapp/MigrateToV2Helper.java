/*
 * Shows a dialog that points users to OneSync v2, but only while AppNews has the announcement flag
 * set. A "don't show again" checkbox is stored in the private "migrate_to_v2" preferences under
 * "show_warning". The automatic warning honours that stored choice. The explicit prompt ignores it
 * and hides the checkbox. Either button saves the checkbox state and logs an event, and the
 * positive button also opens the store listing.
 */
package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylenex.onesync.R;

public class MigrateToV2Helper {

    public static boolean shouldAnnounce() {
        AppNews appNews = AppNews.getAppNews();
        // A null AppNews means no announcement.
        return appNews != null && appNews.announceOneSyncV2;
    }

    public static void showMigrationWarning(Context context) {
        // The preference defaults to true, so the warning appears until the user ticks the
        // checkbox and presses a button.
        if (shouldAnnounce() && getPreference(context, "show_warning")) {
            showDialog(context, false);
        }
    }

    /**
     * Skips the stored preference check but still requires shouldAnnounce(), which showDialog
     * re-checks.
     */
    static void showMigrationPrompt(Context context) {
        showDialog(context, true);
    }

    private static void showDialog(final Context context, boolean hideDontShowAgain) {
        // Guards every entry path, so even the explicit prompt shows nothing when the announcement
        // is off.
        if (!shouldAnnounce()) return;

        View view = LayoutInflater.from(context).inflate(R.layout.migrate_to_v2, null);

        final String url = "https://app-vendor.example/onesync-v2-migration/";
        TextView webLink = (TextView) view.findViewById(R.id.web_link);
        webLink
            .setText(Html.fromHtml(
                String.format("<a href=\"%s\"><b>%s</b></a>", url, "Introducing OneSync v2")));
        // Without LinkMovementMethod, the HTML anchor would render but not respond to taps.
        webLink.setMovementMethod(LinkMovementMethod.getInstance());

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.dont_show_again);
        if (hideDontShowAgain) {
            checkBox.setVisibility(View.GONE);
        }

        // Not cancelable, so the dialog closes only through a button; both buttons record the
        // checkbox state.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(android.R.string.dialog_alert_title)
            .setView(view)
            .setCancelable(false);

        builder.setPositiveButton(R.string.label_get_onesync_v2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    MigrateToV2Helper.savePreference(context, "show_warning", false);
                }
                AppUtils.logEvent(context, "onesyncv2-install");
                // The argument is the package name with URL-encoded referrer parameters appended.
                AppUtils.openStoreListing(context, "com.cylenex.onesyncv2&referrer=utm_source%3DOneSyncV1%26utm_medium%3Dreferral%26utm_campaign%3DMigrateToV2");
            }
        });
        builder.setNegativeButton(context.getString(R.string.label_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    MigrateToV2Helper.savePreference(context, "show_warning", false);
                }
                AppUtils.logEvent(context, "onesyncv2-close");
            }
        });

        builder.create().show();
    }

    static void savePreference(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("migrate_to_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        // apply() writes asynchronously; the in-memory value is visible to getPreference at once.
        editor.apply();
    }

    private static boolean getPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("migrate_to_v2", Context.MODE_PRIVATE);
        // A missing key reads as true, meaning the dialog should be shown.
        return sp.getBoolean(key, true);
    }
}
