/*
 * Lets the user pick a sync method for a folder pair and returns it as a method code. A write test
 * on the local folder, done once in onCreate, decides which method list and explanation list are
 * used. The same flag is passed to the SyncMethods index and code conversions, so spinner
 * positions and codes refer to the same list. Each selection change updates the explanation text.
 * OK returns the code under "syncMethod", and Cancel returns RESULT_CANCELED.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylenex.onesync.R;
import com.cylenex.sync.FsUtils;
import com.cylenex.sync.SyncMethods;

import java.io.File;

public class SyncPairMethodActivity extends UsageTrackingActivity {

    private boolean writable;
    private TextView explanationView;
    private Spinner methodSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.syncpair_method);

        TextView localFolderView = (TextView)findViewById(R.id.syncPairLocalFolder);
        TextView dropboxFolderView = (TextView)findViewById(R.id.syncPairDropboxFolder);
        methodSpinner = (Spinner)findViewById(R.id.syncPairMethodSpinner);
        explanationView = (TextView)findViewById(R.id.explainSyncMethod);

        Intent intent = getIntent();
        String localDir = intent.getStringExtra("localDir");
        // writable stays fixed for the life of the activity, and doOK and showExplanation rely on
        // it matching the list given to the adapter.
        writable = FsUtils.testWriteAccess(this, new File(localDir));
        localFolderView.setText(localDir);
        String dropboxDir = intent.getStringExtra("dropboxDir");
        dropboxFolderView.setText(dropboxDir.equals("/") ? getString(R.string.label_the_whole_dropbox) : dropboxDir);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                writable ? R.array.displaySyncMethods : R.array.displaySyncMethodsForUnwriteableFolder,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        methodSpinner.setAdapter(adapter);
        // The incoming code is converted to a position in the list shown; without the extra the
        // default code is 0 for a writable folder and 10 otherwise.
        int selectedPosition = SyncMethods.codeToIndex(intent.getIntExtra("syncMethod", writable ? 0 : 10), writable);
        methodSpinner.setSelection(selectedPosition);
        // The explanation is set here for the initial position, because the listener is attached
        // only afterwards.
        showExplanation(selectedPosition);
        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showExplanation(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // For an unwritable folder an error text is made visible alongside the reduced method
        // list.
        if (!writable) {
            TextView unwriteableFolderErrorText = (TextView)findViewById(R.id.unwriteableFolderErrorText);
            unwriteableFolderErrorText.setVisibility(View.VISIBLE);
        }
    }

    public void doOK(View v) {
        // The selected position is turned back into a code with the same writable flag used to
        // build the list, so the code matches the item the user saw.
        int syncMethod = SyncMethods.indexToCode(methodSpinner.getSelectedItemPosition(), writable);
        Intent intent = new Intent();
        intent.putExtra("syncMethod", syncMethod);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    final void showExplanation(int selected) {
        Resources resources = getResources();
        String[] explanations = resources.getStringArray(writable ? R.array.explainSyncMethods : R.array.explainSyncMethodsForUnwriteableFolder);
        String explanation = "";
        // Positions outside the array, such as -1 when nothing is selected, leave the text empty
        // instead of throwing.
        if (selected >= 0 && selected < explanations.length)
            explanation = explanations[selected];
        explanationView.setText(explanation);
    }
}
