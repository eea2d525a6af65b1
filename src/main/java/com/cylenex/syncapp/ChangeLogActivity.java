package com.cylenex.syncapp;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.cylenex.onesync.R;

/**
 * Displays the change log on the translation screen's layout, with its Cancel, Rate and Pro buttons
 */
public class ChangeLogActivity extends TranslationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView = (TextView) findViewById(R.id.textbox);
        textView.setText(Html.fromHtml(readRawResource(this, R.raw.changelog)));
    }
}
