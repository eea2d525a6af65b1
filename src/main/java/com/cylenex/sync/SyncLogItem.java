/*
 * Holds one sync history entry: a type code, a time in epoch milliseconds, local and remote paths,
 * a file size and a message. The constructor stamps the current time; when SyncLog reads a row
 * back, it then overwrites the time and sets the row id. getTypeLabel turns the code into a
 * localized label through the context, and toString joins time, label and, for some types, one
 * path.
 */
package com.cylenex.sync;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncLogItem {
	private Context context;
	
	/**
	 * 0 means the item has not been stored; SyncLog inserts such items and updates the others.
	 */
	int recordId;
	public int type;
	long timestamp;
	public String localPath;
	public String remotePath;
	public long fileSize;
	public String message;

	SyncLogItem(Context context, int type, String localPath, String remotePath, long fileSize, String message) {
		this.context = context;
		this.type = type;
		this.timestamp = System.currentTimeMillis();
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.fileSize = fileSize;
		this.message = message;
	}

	public String getTypeLabel() {
		String label;
		// Any code without a case, including a wrong or future one, falls to the "unknown" label.
		switch (type) {
		case 10:
			label = context.getString(SyncStringResources.sync_history_item_type_info);
			break;
			
		case 20:
			label = context.getString(SyncStringResources.sync_history_item_type_warning);
			break;
			
		case 30:
			label = context.getString(SyncStringResources.sync_history_item_type_error);
			break;
			
		case 40:
			label = context.getString(SyncStringResources.sync_history_item_type_autosync_starts);
			break;
			
		case 50:
			label = context.getString(SyncStringResources.sync_history_item_type_manual_sync_start);
			break;
			
		case 60:
			label = context.getString(SyncStringResources.sync_history_item_type_tasker_sync_start);
			break;
			
		case 70:
			label = context.getString(SyncStringResources.sync_history_item_type_instant_upload_start);
			break;
			
		case 80:
			label = context.getString(SyncStringResources.sync_history_item_type_sync_finish);
			break;
			
		case 90:
			label = context.getString(SyncStringResources.sync_history_item_type_sync_cancel);
			break;
			
		case 100:
			label = context.getString(SyncStringResources.sync_history_item_type_sync_interrupted);
			break;

		// 105 shares its label with 100, so both show as interrupted.
		case 105:
			label = context.getString(SyncStringResources.sync_history_item_type_sync_interrupted);
			break;
			
		case 110:
			label = context.getString(SyncStringResources.sync_history_item_type_upload);
			break;
	
		case 120:
			label = context.getString(SyncStringResources.sync_history_item_type_instant_upload);
			break;
			
		case 130:
			label = context.getString(SyncStringResources.sync_history_item_type_upload_failed);
			break;
			
		case 140:
			label = context.getString(SyncStringResources.sync_history_item_type_upload_skipped_file_too_large);
			break;
			
		case 150:
			label = context.getString(SyncStringResources.sync_history_item_type_upload_skipped_exclude_pattern_matched);
			break;
	
		case 160:
			label = context.getString(SyncStringResources.sync_history_item_type_download);
			break;
			
		case 170:
			label = context.getString(SyncStringResources.sync_history_item_type_download_failed);
			break;
			
		case 180:
			label = context.getString(SyncStringResources.sync_history_item_type_download_skipped_file_too_large);
			break;
			
		case 190:
			label = context.getString(SyncStringResources.sync_history_item_type_download_skipped_exclude_pattern_matched);
			break;
			
		case 200:
			// This label is a template whose cloud_name placeholder is filled with the app's cloud
			// name string.
			label = com.cylenex.util.TextTemplate.from(context, SyncStringResources.sync_history_item_type_remote_delete)
					.put("cloud_name", context.getString(SyncStringResources.cloud_name)).format().toString();
			break;
			
		case 210:
			label = context.getString(SyncStringResources.sync_history_item_type_local_delete);
			break;

		default:
	        label = context.getString(SyncStringResources.sync_history_item_type_unknown);
			break;
		}
		
		return label;
	}

	public String getFileSizeText() {
		return SyncState.formatBytes(fileSize);
	}
	
	public String getTimestampText() {
		// A new formatter is made on each call, printing in the device's default time zone with
		// Locale.US digits.
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return timestampFormat.format(new Date(this.timestamp));
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( getTimestampText() );
		sb.append( " ");
		sb.append( getTypeLabel() );
		
		// Codes 110, 120 and 210 (upload, instant upload, local delete) append the local path.
		// Codes 160 and 200 (download, remote delete) append the remote path. All others show only
		// time and label, and a null path prints as "null".
		switch (type) {
		case 110:
		case 120:
		case 210:
			sb.append( " ");
			sb.append( localPath );
			break;
			
		case 160:
		case 200:
			sb.append( " ");
			sb.append( remotePath );
			break;
		}
		
		return sb.toString();
	}
}
