package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c.t.t.AppLog;
import com.cylenex.syncapp.SyncService;

/**
 * Starts the sync that SyncScheduler's alarm asks for.
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.info("Alarm {}", intent.getAction());
		if ("com.cylenex.dropsync.INSTANT_UPLOAD".equals(intent.getAction())) {
			SyncService.startSync(context, SyncMode.INSTANT_UPLOAD_SYNC);
		} else {
			SyncService.startSync(context, SyncMode.NORMAL_SYNC);
		}
	}
}
