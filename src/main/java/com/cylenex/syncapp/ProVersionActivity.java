/*
 * Shows why to upgrade to the pro version as HTML with clickable links. The buy button logs an
 * event and calls AdLoggingListener.buyProKey, and the later button logs an event and closes the
 * screen.
 */
package com.cylenex.syncapp;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.cylenex.onesync.R;

public class ProVersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proversion);
        TextView textView = (TextView) findViewById(R.id.textbox);
        textView.setText(Html.fromHtml(getString(R.string.html_why_upgrade_to_pro_version)));
        // LinkMovementMethod makes the links in the HTML text react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void doBuyProKey(View view) {
        AppUtils.logEvent(this, "proversion-buy");
        AdLoggingListener.buyProKey();
    }

    public void doCancel(View view) {
        AppUtils.logEvent(this, "proversion-later");
        finish();
    }
}
