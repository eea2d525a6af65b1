/*
 * Lists sync pairs, showing each pair's local folder, remote folder, sync-method name and an
 * enabled checkbox. The same list is given to the ArrayAdapter and kept in the pairs field, so
 * checkbox toggles change the SyncPair objects in that shared list directly. Nothing here saves
 * those changes.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cylenex.onesync.R;
import com.cylenex.sync.SyncMethods;
import com.cylenex.sync.SyncPair;

import java.util.List;

class SyncPairsAdapter extends ArrayAdapter<SyncPair> {
    final SyncPairsActivity activity;

    List<SyncPair> pairs;

    public SyncPairsAdapter(SyncPairsActivity activity, Context context, int resource, List objects) {
        super(context, resource, objects);
        this.activity = activity;
        this.pairs = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every position, so each checkbox gets exactly one listener and
        // never carries state over from another row.
        View view = inflater.inflate(R.layout.syncpair_details, null);

        SyncPair pair = pairs.get(position);
        if (pair != null) {
            TextView tv = (TextView) view.findViewById(R.id.syncPairLocalFolder);
            tv.setText(pair.getLocalFolder());

            tv = (TextView) view.findViewById(R.id.syncPairDropboxFolder);
            String remotePath = pair.getRemoteFolder();
            // The root path "/" is shown as a label for the whole remote store instead of a bare
            // slash.
            if (remotePath.equals("/")) {
                remotePath = activity.getString(R.string.label_the_whole_dropbox);
            }
            tv.setText(remotePath);

            tv = (TextView) view.findViewById(R.id.syncPairMethod);
            tv.setText(SyncMethods.getDisplayName(getContext(), pair.getSyncMethod()));

            CheckBox cb = (CheckBox) view.findViewById(R.id.syncPairEnabled);
            // The checked state is set before the listener is attached, so filling the row does
            // not call setEnabled.
            cb.setChecked(pair.isEnabled());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Looks the pair up again by the captured position and changes only that
                    // in-memory object.
                    SyncPair pair = pairs.get(position);
                    pair.setEnabled(isChecked);
                }
            });
        }

        return view;
    }
}
