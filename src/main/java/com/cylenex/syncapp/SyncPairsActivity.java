package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncPair;

import java.util.List;

/**
 * Lists the sync pairs. A tap opens a menu to change the method, enable or disable, or delete a
 * pair; "Add" runs the local folder, cloud folder and method choosers. Changes are saved at once.
 */
public class SyncPairsActivity extends UsageTrackingActivity {
    private static final int ADD_LOCAL = 1;
    private static final int ADD_REMOTE = 2;
    private static final int ADD_METHOD = 3;
    private static final int EDIT_METHOD = 4;
    private static final int EDIT_ENABLED = 5;

    private AppSettings settings;
    private List<SyncPair> pairs;
    private ListView listView;
    private int selected;
    private String newLocalDir;
    private String newRemoteDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncpairs);
        settings = AppSettings.getInstance(this);
        listView = (ListView) findViewById(R.id.syncPairsListView);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.showContextMenuForChild(view);
            }
        });
        showPairs();
    }

    private void showPairs() {
        pairs = settings.getSyncedFolders();
        listView.setAdapter(new SyncPairsAdapter(this, this, R.layout.syncpair_details, pairs));
    }

    /**
     * Keeps the enabled boxes that were ticked in the list.
     */
    @Override
    protected void onPause() {
        settings.setSyncedFolders(pairs);
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            selected = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
        menu.add(0, EDIT_METHOD, 0, R.string.label_edit);
        menu.add(0, EDIT_ENABLED, 0, R.string.label_enabled);
        menu.add(0, 0, 0, R.string.label_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            selected = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        }
        SyncPair pair = pairs.get(selected);
        switch (item.getItemId()) {
            case EDIT_METHOD:
                startActivityForResult(pairIntent(SyncPairMethodActivity.class, pair), EDIT_METHOD);
                break;
            case EDIT_ENABLED:
                Intent intent = pairIntent(SyncPairEnabledActivity.class, pair);
                intent.putExtra(getString(R.string.label_enabled), pair.isEnabled());
                startActivityForResult(intent, EDIT_ENABLED);
                break;
            default:
                pairs.remove(selected);
                save();
                break;
        }
        return true;
    }

    private Intent pairIntent(Class<?> cls, SyncPair pair) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("localDir", pair.getLocalFolder());
        intent.putExtra("dropboxDir", pair.getRemoteFolder());
        intent.putExtra("syncMethod", pair.getSyncMethod());
        return intent;
    }

    public void doAddPair(View view) {
        Intent intent = new Intent(this, DirChooser.class);
        intent.putExtra("introText", getString(R.string.dirchooser_intro_local));
        intent.putExtra("rootDir", "/");
        intent.putExtra("currentDir", Environment.getExternalStorageDirectory().getPath());
        startActivityForResult(intent, ADD_LOCAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case ADD_LOCAL:
                newLocalDir = data.getStringExtra("selectedDir");
                Intent remote = new Intent(this, RemoteDirChooser.class);
                remote.putExtra("introText", String.format(getString(R.string.dirchooser_intro_dropbox), newLocalDir));
                remote.putExtra("rootDir", "/");
                remote.putExtra("currentDir", "/");
                startActivityForResult(remote, ADD_REMOTE);
                break;
            case ADD_REMOTE:
                newRemoteDir = data.getStringExtra("selectedDir");
                Intent method = new Intent(this, SyncPairMethodActivity.class);
                method.putExtra("localDir", newLocalDir);
                method.putExtra("dropboxDir", newRemoteDir);
                startActivityForResult(method, ADD_METHOD);
                break;
            case ADD_METHOD:
                pairs.add(new SyncPair(newLocalDir, newRemoteDir, true, data.getIntExtra("syncMethod", 0)));
                save();
                break;
            case EDIT_METHOD:
                pairs.get(selected).setSyncMethod(data.getIntExtra("syncMethod", 0));
                save();
                break;
            case EDIT_ENABLED:
                pairs.get(selected).setEnabled(data.getBooleanExtra("enabled", true));
                save();
                break;
        }
    }

    private void save() {
        settings.setSyncedFolders(pairs);
        showPairs();
    }
}
