/*
 * Shows the exclude patterns stored in AppSettings as a list and lets the user add, edit or delete
 * them. Tapping a row opens the same context menu as a long press. Edit opens a dialog filled with
 * the current pattern, and Delete removes the pattern at once. Each change reads the list from
 * settings, changes it, writes it back with setExcludePatterns and then puts a new adapter on the
 * list view so the screen shows the saved list. New patterns come in through doAddPattern, whose
 * single View argument fits a layout click handler.
 */
package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;

import java.util.List;

public class ExcludePatternsActivity extends UsageTrackingActivity {

    AppSettings settings;
    ListView listView;
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pattern_list);

        listView = (ListView) findViewById(R.id.patternsListView);

        TextView footer = new TextView(this);
        footer.setPadding(10, 40, 10, 30);
        footer.setTextColor(0xFF777777);
        footer.setText(R.string.pattern_usage);
        // Passing false for isSelectable keeps the usage footer from taking item clicks, so only
        // pattern rows react to taps and long presses.
        listView.addFooterView(footer, null, false);
        listView.setFooterDividersEnabled(true);

        settings = AppSettings.getInstance(this);
        List<String> list = settings.getExcludePatterns();
        String[] array = new String[list.size()];
        array = list.toArray(array);
        // The first adapter is built on an array copy, while later adapters wrap the settings list
        // itself.
        adapter = new ArrayAdapter<String>(this, R.layout.pattern_item, array);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A plain tap opens the row's context menu, so Edit and Delete are reachable
                // without a long press.
                v.showContextMenu();
            }
        });

        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only adapter rows give AdapterContextMenuInfo, so other views get no items; ids 1 and 2
        // are the ones matched in onContextItemSelected.
        if(AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) {
            menu.add(0, 1, 0, getString(R.string.label_edit));
            menu.add(0, 2, 0, getString(R.string.label_delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if(!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo())) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // No header is added and the footer comes after the rows, so the positions of pattern rows
        // equal the indices in the settings list.
        final int position = contextInfo.position;
        switch(item.getItemId()) {
            case 1: // Edit
                editPattern(position);
                return true;
            case 2: // Delete
                List<String> list = settings.getExcludePatterns();
                // remove(int) deletes by index, not by value, so duplicate patterns elsewhere in
                // the list are kept.
                list.remove(position);
                settings.setExcludePatterns(list);
                adapter = new ArrayAdapter<String>(this, R.layout.pattern_item, list);
                listView.setAdapter(adapter);
                return true;
        }
        return false;
    }

    /**
     * Inflates the pattern_edit layout into a dialog; currentText is null for a new pattern, which
     * leaves the field empty. OK hands the EditText to the callback, which reads and trims the
     * text itself, and Cancel does nothing.
     */
    private void showPatternDialog(String currentText, final PatternInput callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.pattern_edit, null);
        final EditText editText = (EditText) layout.findViewById(R.id.patternEdit);
        builder.setView(layout);

        if (currentText != null) {
            editText.setText(currentText);
        }

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onPatternEntered(editText);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void editPattern(final int index) {
        final List<String> list = settings.getExcludePatterns();
        // The list is read before the dialog opens and index is captured, and the callback changes
        // that same list when OK is pressed.
        showPatternDialog(list.get(index), new PatternInput() {
            @Override
            void onPatternEntered(EditText editText) {
                String pattern = editText.getText().toString().trim();
                // Trimmed input that is empty deletes the entry instead of storing a blank
                // pattern; for example, "  " trims to "" and removes row index.
                if (pattern.length() == 0) {
                    list.remove(index);
                } else {
                    list.set(index, pattern);
                }
                settings.setExcludePatterns(list);
                adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, list);
                listView.setAdapter(adapter);
            }
        });
    }

    public void doAddPattern(View view) {
        showPatternDialog(null, new PatternInput() {
            @Override
            void onPatternEntered(EditText editText) {
                String pattern = editText.getText().toString().trim();
                // Blank input is dropped, so no empty pattern is ever appended.
                if (pattern.length() == 0) return;

                List<String> list = settings.getExcludePatterns();
                // New patterns go to the end of the list and show up last, just above the usage
                // footer.
                list.add(pattern);
                settings.setExcludePatterns(list);
                adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, list);
                listView.setAdapter(adapter);
            }
        });
    }
}
