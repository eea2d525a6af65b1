/*
 * Helps the user grant write access to the SD card through the storage access framework. On start
 * it shows whether the SD card root that FsUtils finds is writable. doSdCardAccess opens the
 * system folder-tree picker. The returned tree URI is checked against each SD card root by writing
 * a test file through the URI and looking for it under that root's plain path. The first root that
 * matches gets a persistable permission and is saved in AppSettings with the URI; if none matches,
 * a hint to pick the root folder is shown.
 */
package com.cylenex.syncapp;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import c.t.t.AppLog;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.FsUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SdCardAccessActivity extends BaseActivity {

    /**
     * Null when no SD card root is found; after a grant it holds the root that matched the chosen
     * tree.
     */
    private String sdCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_card_access);

        TextView textView = (TextView) findViewById(R.id.sd_card_access_message_view);
        textView.setText(Html.fromHtml(String.format(getString(R.string.message_sd_card_access), getString(R.string.label_sd_card_access))));

        sdCardPath = FsUtils.getSdCardRoot(this);
        // With no root found, the status views stay as the layout defines them.
        if (sdCardPath != null) {
            boolean writeable = FsUtils.testWriteAccess(this, new File(sdCardPath));
            showSdCardStatus(writeable);
        }

        TextView link = (TextView) findViewById(R.id.sd_card_online_help_link);
        link.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                "https://help.example/docs/sdcard-on-lollipop/",
                getString(R.string.label_sd_card_online_help_link))));
        link.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showSdCardStatus(boolean writeable) {
        TextView textView = (TextView) findViewById(R.id.sd_card_path_view);
        if (sdCardPath != null) {
            textView.setText(String.format(getString(R.string.message_sd_card_path), sdCardPath));
        } else {
            textView.setText("");
        }

        textView = (TextView) findViewById(R.id.sd_card_write_status_view);
        textView.setVisibility(View.VISIBLE);
        textView.setText(writeable ? R.string.message_sd_card_write_status_good : R.string.message_sd_card_write_status_bad);
        // Success turns the status green and hides the hint to select the root folder; on failure
        // the hint is left as it is.
        if (writeable) {
          textView.setTextColor(Color.parseColor("#ff00aa00"));
          textView = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
          textView.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doSdCardAccess(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // onActivityResult does not check this request code and acts on any RESULT_OK result.
            startActivityForResult(intent, 42);
        } catch (ActivityNotFoundException e) {
            // has no system support for ACTION_OPEN_DOCUMENT_TREE
            AppLog.error(" Can't open system SD card chooser dialog", e);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker gives a result other than RESULT_OK and changes nothing.
        if (resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            AppLog.debug("SD card treeUri = {}", treeUri);

            List<String> sdCards = FsUtils.listSdCardRoots(this);
            boolean ok = false;
            // The loop variable hides the field, which is set only for the root that matches.
            for (String sdCardPath : sdCards) {
                if (testWriteAccess(sdCardPath, treeUri)) {
                    ok = true;
                    // A persistable grant keeps read and write access to the tree after the app
                    // restarts.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    this.sdCardPath = sdCardPath;
                    AppSettings.getInstance(this).setSdCardUri(sdCardPath, treeUri);
                    break;
                }
            }

            if (!ok) {
                TextView textView = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
                textView.setVisibility(View.VISIBLE);
                return;
            }

            showSdCardStatus(true);
        }
    }

    /**
     * Writes a test file through the tree URI, then checks whether a file with that name exists
     * directly under sdCardPath. They match only when the tree is that card's root; picking a
     * subfolder puts the file in the subfolder, so the check fails. The test file is always
     * deleted through the DocumentFile afterwards.
     */
    private boolean testWriteAccess(String sdCardPath, Uri treeUri) {
        DocumentFile root = DocumentFile.fromTreeUri(this, treeUri);
        DocumentFile file = root.createFile("application/octet-stream", ".#testsdcard");
        OutputStream os = null;
        try {
            os = getContentResolver().openOutputStream(file.getUri());
            os.write("testing".getBytes());
            os.close();

            File testFile = new File(sdCardPath, ".#testsdcard");
            if (testFile.exists()) {
                AppLog.debug("Test file created {}", testFile.getPath());
                return true;
            }
            AppLog.debug("SD card path and URI do not match: sdCardPath={}, sdCardUri={}", sdCardPath, treeUri);
            return false;
        } catch (IOException e) {
            AppLog.error("Failed to test SD card writeability sdCardPath={}, sdCardUri={}", sdCardPath, treeUri);
            return false;
        } finally {
            // Closes the stream again when write or close threw; after a normal run this second
            // close is a repeat.
            if (os != null) { try { os.close(); } catch (IOException ignored) { } }
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
