/*
 * Reacts to its broadcast by logging a device-boot message and handing all service and scheduler
 * setup to StorageUtils.updateServices.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c.t.t.AppLog;

public class BootServiceStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.info("Device booted, launch monitoring services and scheduler");
		StorageUtils.updateServices(context);
	}

}
