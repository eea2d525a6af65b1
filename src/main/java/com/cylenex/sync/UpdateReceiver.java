/*
 * Reacts to its broadcast by logging an app-update message and handing the relaunch of services
 * and scheduler to StorageUtils.updateServices.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c.t.t.AppLog;

public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.info("App was updated, we need to relaunch monitoring services and scheduler");
		StorageUtils.updateServices(context);
	}
}
