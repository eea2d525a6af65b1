package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.Theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applies the theme chosen in the settings before the content is created.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean light = AppSettings.getInstance(this).getUiTheme() == Theme.LIGHT_THEME;
        setTheme(light ? R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the resource as UTF-8 text, or "" when it can't be read.
     */
    static String readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
