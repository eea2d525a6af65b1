package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.onesync.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder chooser over the local file system. Extras: introText, rootDir, currentDir and
 * cancelable; the chosen folder comes back as the "selectedDir" extra with RESULT_OK.
 * RemoteDirChooser reuses it for cloud folders.
 */
public class DirChooser extends UsageTrackingActivity {
    private String rootDir;
    private String currentDir;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dirchooser);

        Intent intent = getIntent();
        rootDir = intent.getStringExtra("rootDir") != null ? intent.getStringExtra("rootDir") : "/";
        String startDir = intent.getStringExtra("currentDir") != null ? intent.getStringExtra("currentDir") : rootDir;
        ((TextView) findViewById(R.id.dirChooserIntro)).setText(intent.getStringExtra("introText"));
        Button cancelButton = (Button) findViewById(R.id.dirChooserCancel);
        cancelButton.setVisibility(intent.getBooleanExtra("cancelable", true) ? View.VISIBLE : View.GONE);

        listView = (ListView) findViewById(R.id.dirChooserList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) parent.getItemAtPosition(position);
                showDirectory(name.equals("..") ? parentOf(currentDir) : childOf(currentDir, name));
            }
        });
        showDirectory(startDir);
    }

    /**
     * Shows path and its subfolders. When the listing is not there yet, the subclass calls this
     * again once it is.
     */
    final void showDirectory(String path) {
        currentDir = path;
        ((TextView) findViewById(R.id.dirChooserCurrentDir)).setText(path);
        List<String> names = listDirectories(path);
        if (names != null) {
            listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item, names));
        }
    }

    /**
     * Returns the subfolder names sorted, with ".." first below the root, or null while the
     * listing is loading.
     */
    protected List<String> listDirectories(String path) {
        List<String> names = new ArrayList<String>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (!path.equals(rootDir)) {
            names.add(0, "..");
        }
        return names;
    }

    /**
     * Any existing local folder will do: SyncPairMethodActivity offers the upload-only methods
     * for one that can't be written.
     */
    protected boolean isFolderWritable(String path) {
        return new File(path).isDirectory();
    }

    protected CharSequence getUnwriteableMessage() {
        return getString(R.string.message_folder_not_writable);
    }

    protected void createFolder(String path, String childName) {
        new File(childOf(path, childName)).mkdirs();
        showDirectory(path);
    }

    public void doSelect(View view) {
        if (!isFolderWritable(currentDir)) {
            AppUtils.showMessageDialog(this, getUnwriteableMessage().toString());
            return;
        }
        Intent result = new Intent();
        result.putExtra("selectedDir", currentDir);
        setResult(RESULT_OK, result);
        finish();
    }

    public void doNewFolder(View view) {
        final EditText nameEdit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_new_folder)
                .setView(nameEdit)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString().trim();
                        if (name.length() > 0) {
                            createFolder(currentDir, name);
                        }
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private static String childOf(String path, String name) {
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    private static String parentOf(String path) {
        int pos = path.lastIndexOf('/');
        return pos <= 0 ? "/" : path.substring(0, pos);
    }
}
