/*
 * Lets the user pick one action from a spinner built from the tasker_actions array and returns
 * that choice to the calling host app. onCreate fills the spinner and, on a fresh start, selects
 * the position stored in the incoming extra bundle. finish packs the current position into a new
 * bundle with a short display blurb. The don't-save menu item sets discardRequested before calling
 * finish, so finish returns a cancelled result instead. The save item goes through finish with the
 * selection kept.
 */
package com.cylenex.syncapp.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import common.tools.util.LocaleResources;

import com.cylenex.onesync.R;

public final class EditActivity extends Activity {

	/**
	 * Set only by the don't-save menu item. finish reads it to choose between a cancelled result
	 * and an OK result.
	 */
	private boolean discardRequested = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.locale_autosync_settings);
        
        
        // Show the host's breadcrumb in the title
        final String breadcrumbTitle = getIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        // With a breadcrumb such as "Settings", the title becomes "Settings > " followed by the
        // app name. Without one, the default title stays.
        if (breadcrumbTitle != null)
            setTitle(String.format("%s%s%s", breadcrumbTitle, " > ", getString(R.string.app_name)));
        
        // Use alternate background for dialog
		View frameBackground = findViewById(R.id.frame);
		// The border drawable is looked up by name through LocaleResources and the package
		// manager, not through this app's R resources.
		frameBackground.setBackgroundDrawable(LocaleResources.getDrawable(getPackageManager(), "locale_border"));
        
		// setup the action list and set the saved active action
		Spinner actionSpinner = (Spinner)findViewById(R.id.locale_action);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(EditActivity.this,
				R.array.tasker_actions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner positions follow the indices of tasker_actions. These positions are the action
		// numbers that are saved and restored.
		actionSpinner.setAdapter(adapter);
		
		// when starting from the Locale application
        if (savedInstanceState == null)
        {
        	final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (null != localeBundle)
            {
    			int selectedAction = localeBundle.getInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", -1);
    			// A missing key gives -1, and a too-large index (for example 5 when the array has
    			// three entries) is ignored. In both cases the spinner stays on its first item.
    			if (selectedAction >= 0 && selectedAction < adapter.getCount())
    				actionSpinner.setSelection(selectedAction);
    		}
        }
	}
	
    @Override
    public void finish()
    {
    	if (discardRequested)
        {
            setResult(RESULT_CANCELED);
        }
        else
        {
        	Spinner actionSpinner = (Spinner)findViewById(R.id.locale_action);
			// Saved as a position index under the same key that onCreate reads back.
			int selectedAction = actionSpinner.getSelectedItemPosition();
			final Intent resultIntent = new Intent();
			
			
			final Bundle resultBundle = new Bundle();
            resultBundle.putInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", selectedAction);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
        	
        	
            /*
             * The blurb is concise status text to be displayed in the host's UI.
             */
            String[] actions = getResources().getStringArray(R.array.tasker_actions);
            String blurb = "";
            // If nothing is selected, getSelectedItemPosition gives -1, and an empty blurb is
            // sent.
            if (selectedAction >= 0 && selectedAction < actions.length)
            	blurb = actions[selectedAction];
            
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
            setResult(RESULT_OK, resultIntent);
        }
        // The result must be set before super.finish() so that the caller receives it.
        super.finish();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		PackageManager pm = getPackageManager();
		// Item ids 2 (don't save) and 1 (save) must match the cases in onMenuItemSelected. Labels
		// and icons are looked up by name through LocaleResources.
		MenuItem menuItemDiscard = menu.add(Menu.NONE, 2, Menu.NONE, LocaleResources.getString(pm, "dontsave"));
		menuItemDiscard.setIcon(LocaleResources.getDrawable(pm, "icon_dontsave"));
		MenuItem menuItemSave = menu.add(Menu.NONE, 1, Menu.NONE, LocaleResources.getString(pm, "save"));
		menuItemSave.setIcon(LocaleResources.getDrawable(pm, "icon_save"));
		
		return true;
	}
	
	@Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
		// Save only calls finish, which records the selection. Don't-save must set the flag before
		// calling finish, or the selection would be returned as OK.
		switch (item.getItemId())
		{
		case 1: // save
		{
			finish();
	        return true;
		}
		case 2: // don't save
		{
			discardRequested = true;
			finish();
	        return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
    }
}
