package com.cylenex.syncapp;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cylenex.onesync.R;

/**
 * Displays the change log
 */
public class ChangeLogActivity extends UsageTrackingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelog);

        TextView textView = (TextView) findViewById(R.id.textbox);
        textView.setText(Html.fromHtml(readRawResource(this, R.raw.changelog)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
