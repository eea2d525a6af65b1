package com.cylenex.syncapp.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import c.t.t.AppLog;

import com.flurry.android.FlurryAgent;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.SyncMode;
import com.cylenex.sync.SyncState;
import com.cylenex.syncapp.AppUtils;
import com.cylenex.syncapp.SyncService;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class FireReceiver extends BroadcastReceiver
{
    /**
     * @param context {@inheritDoc}.
     * @param intent the incoming Locale FIRE_SETTING Intent. This should always contain the Locale
     *            extra Bundle that was saved by {@link EditActivity} and later broadcast by Locale.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
   		/*
         * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
         */

        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            // Other actions are dropped before the analytics session is opened, so no session is
            // left open.
            return;
        }

        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
        
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		// Without a bundle only the action is skipped. The session is still ended below.
		if (null != bundle) 
		{
    		final int selectedAction = bundle.getInt("com.cylenex.dropsync.locale.INTENT_EXTRA_DROPSYNC_ACTION", -1);
    		AppSettings settings = AppSettings.getInstance(context);
    		
    		// Indices follow the tasker_actions order saved by EditActivity: 0 sync now, 1 enable
    		// autosync, 2 disable autosync. Any other value, including the -1 default, does
    		// nothing.
    		switch (selectedAction)
    		{
    		case 0:
    			AppLog.info("Locale Sync Now");
    			AppUtils.logEvent(context, "tasker-sync");
    			// In preview mode the event is still logged but no sync is started.
    			if (!SyncState.isPreviewMode())
    				SyncService.startSync(context, SyncMode.MANUAL_SYNC);
    	    	break;
    		case 1:
    			AppLog.info("Locale Enable Autosync");
    			AppUtils.logEvent(context, "tasker-toggle-autosync");
    			AppUtils.logEvent(context, "tasker-enable-autosync");
    			settings.setAutosyncEnabled(true);
   				// Runs after the new autosync flag is stored.
   				StorageUtils.updateServices(context);
    			break;
    		case 2:
    			AppLog.info("Locale Disable Autosync");
    			AppUtils.logEvent(context, "tasker-toggle-autosync");
    			AppUtils.logEvent(context, "tasker-disable-autosync");
    			settings.setAutosyncEnabled(false);
   				StorageUtils.updateServices(context);
    			break;
    		}
		}
		
		FlurryAgent.onEndSession(context);
    }
}
