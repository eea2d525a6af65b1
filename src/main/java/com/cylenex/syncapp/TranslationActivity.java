package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.onesync.R;

/**
 * Displays the list of translators
 */
public class TranslationActivity extends UsageTrackingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the changelog layout; the translator list is appended after the intro text.
        setContentView(R.layout.changelog);

        final TextView textView = (TextView) findViewById(R.id.textbox);
        String html = getString(R.string.html_translation);
        String translators = readRawResource(this, R.raw.translators);

        html += translators;

        textView.setText(Html.fromHtml(html));
        // Needed so links inside the HTML respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppInfo appInfo = AppInfo.getInstance(this);
        if (appInfo.isPro()) {
            Button b = (Button) findViewById(R.id.proButton);
            // The view is looked up by id and may be absent from this layout, so it is checked for
            // null.
            if (b != null)
                b.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the user taps the Cancel button
     *
     * @param view ignored
     */
    public void doCancel(@SuppressWarnings("UnusedParameters") View view) {
        // exit
        finish();
    }

    /**
     * Called when the user taps the Rate button
     *
     * @param view ignored
     */
    public void doRateApp(@SuppressWarnings("UnusedParameters") View view) {
        AppUtils.rateApp(this);
        // exit
        finish();
    }

    /**
     * Called when the user taps the Pro button. Launches ProVersionActivity.
     *
     * @param view ignored
     */
    public void doProVersion(@SuppressWarnings("UnusedParameters") View view) {
        // While the migration announcement applies, the prompt replaces the Pro screen and this
        // activity stays open.
        if (MigrateToV2Helper.shouldAnnounce())
            MigrateToV2Helper.showMigrationPrompt(this);
        else {
            Intent intent = new Intent(this, ProVersionActivity.class);
            startActivity(intent);
            // exit
            finish();
        }
    }
}
