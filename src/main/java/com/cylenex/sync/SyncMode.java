/*
 * The kinds of sync run; the constants carry no data.
 */
package com.cylenex.sync;

public enum SyncMode {
	NORMAL_SYNC,
	MANUAL_SYNC,
	INSTANT_UPLOAD_SYNC,
}
