/*
 * Keeps one shared sync history in synclog.db in the app's tmp dir. getInstance builds the single
 * instance and opens it on each call; if opening fails, it deletes the file and starts again, and
 * it throws IOException only when that also fails. log and its shortcuts turn each event into a
 * SyncLogItem that saveRecord writes. getRecords returns a newest-first cursor whose rows
 * fromCursor turns back into items, and purgeOld removes entries by age.
 */
package com.cylenex.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import c.t.t.AppLog;

import java.io.File;
import java.io.IOException;

public class SyncLog {
	private static SyncLog instance;

	/**
	 * This is synchronized so concurrent callers share one instance. open() is called on every
	 * request, which costs nothing once the db is open and reopens it after a close.
	 */
	public static synchronized SyncLog getInstance(Context context) throws IOException {
		if (instance == null)
			instance = new SyncLog(context);
		
		try {
		    instance.open();
		} catch (Exception e) {
		    AppLog.error("Failed to open SyncLog DB", e);
		    try {
	            instance.recreate();
	        } catch (Exception ex) {
	            AppLog.error("Failed to recreate SyncLog DB", ex);
	            try {
	                instance.close();
	            } catch (Exception ce) {
	                AppLog.error("Closing stray db failed", ce);
	            }
	            // The instance is kept, so the next call retries. Until then saveRecord drops
	            // records because database is null.
	            instance.database = null;
	            // Non-IO failures, such as the runtime SQLiteException thrown by open(), are
	            // wrapped so callers handle only IOException.
	            if (ex instanceof IOException)
	                throw (IOException)ex;
	            else
	                throw new IOException(ex);
	        }
		}
		
		return instance;
	}
	
	
	private Context context;
	private SQLiteDatabase database;
	
	private SyncLog(Context context) {
		// The application context is kept so the long-lived singleton does not hold on to an
		// Activity.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * The order must match the indices read in fromCursor, from 0 for _id to 6 for message.
	 */
	private String[] columns = { 
		"_id", 
		"type", 
		"timestamp", 
		"localPath", 
		"remotePath", 
		"fileSize", 
		"message" };
	
	void close() {
		if (database != null && database.isOpen()) {
			AppLog.debug("Closing {}", "synclog.db");
			database.close();
			database = null;
		}
	}
	
	void recreate() throws IOException {
	    AppLog.debug("Recreating SyncLog DB");
	    // Close errors are ignored because the file is deleted next anyway.
	    try {
	        if (database != null && database.isOpen())
	            database.close();
	        database = null;
	    } catch (SQLiteException e) {
	    }
	    
        File dbFile = new File(StorageUtils.getTmpDir( context ), "synclog.db");
        // Deleting the file removes the entire history; open() then builds a new empty db with
        // version 0.
        dbFile.delete();
        
        open();
	}
	
	void open() {
    	if (database != null && database.isOpen())
    		return;
    	
		StorageUtils.reportCacheFolder(context);
		
        File dbFile = new File(StorageUtils.getTmpDir( context ), "synclog.db");

		AppLog.debug("Opening {}", dbFile.getPath());
    	
    	int dbVersion;
		
        database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 
        		SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        dbVersion = database.getVersion();
        AppLog.debug("Curent synclog db version {}", dbVersion);
        
        try {
            AppLog.debug("Trying to set WAL mode");
            Cursor cur = database.rawQuery("PRAGMA journal_mode=WAL", null);
            cur.moveToFirst();
            cur.close();
        } catch (SQLiteException e) {
            AppLog.error("Exception when trying to turn on WAL", e);
        }
		
        // A new file gets the table and timestamp index, then version 63, so later opens skip both
        // branches.
        if (dbVersion == 0) {
        	createTables();
			database.setVersion(63);
		} else {
			if (dbVersion < 63) {
				// upgrade table
				AppLog.debug("Upgrading db to version {}", 63);
				
				// This step runs at most once: the version is set to 63 straight after it.
				database.execSQL( "alter table SyncItems add column remoteRev text default null" );
				
				database.setVersion(63);
			}
		}
    }
	
	void createTables() {
		database.execSQL( "create table if not exists SyncLogItems "
				+ "(_id integer primary key autoincrement, " 
				+ "type integer, " 
				+ "timestamp integer, " 
				+ "localPath text, "
				+ "remotePath text, " 
				+ "fileSize integer, " 
				+ "message text);" );
		database.execSQL( "CREATE INDEX if not exists idx_SyncLogItems_timestamp ON SyncLogItems "
				+ "(timestamp);" );
	}

	public void purgeOld(long keepPeriod) {
		try {
		    // Delete records older than keepPeriod
		    long earliest = System.currentTimeMillis() - keepPeriod;
		    int count = database.delete("SyncLogItems", "timestamp < ?", new String[]{ Long.toString( earliest) } );
		    AppLog.debug("Purged {} log records older than {} sec", count, keepPeriod/1000);
		} catch (SQLiteException e) {
			AppLog.error("Failed to purge old log", e);
			
            try {
                // Any SQLite error here recreates the db, which empties the whole history.
                recreate();
            } catch (IOException e2) {
                AppLog.error("Failed to purge old log", e2);
            }
		}
	}
	
	public void log(int type, String localPath, String remotePath, long fileSize, String message) {
		saveRecord(new SyncLogItem(context, type, localPath, remotePath, fileSize, message));
	}
	
	public void logType(int type, String message) {
		// Entries that are not about a file carry null paths and a size of -1.
		log(type, null, null, -1, message);
	}
	
	public void logInfo(String message) {
		// getTypeLabel labels 10 as info and 30 as error.
		logType(10, message);
	}
	
	public void logError(String message) {
		logType(30, message);
	}
	
	private void saveRecord(SyncLogItem item) {
	    // After a failed getInstance the handle is null, and the record is dropped silently.
	    if (database == null) {
	        return;
	    }
		ContentValues values = new ContentValues();
		
		values.put("type", item.type);
		values.put("timestamp", item.timestamp);
		values.put("localPath", item.localPath);
		values.put("remotePath", item.remotePath);
		values.put("fileSize", item.fileSize);
		values.put("message", item.message);
		
		long now = System.currentTimeMillis();
		// New items have recordId 0 and are inserted. Items rebuilt by fromCursor carry their _id
		// and are updated instead, and a failed update recreates the db. The trace shows the
		// elapsed milliseconds.
		if (item.recordId == 0) {
	        database.insert("SyncLogItems", null, values);
	        AppLog.trace("({}) INSERT {}", System.currentTimeMillis() - now, item);
		} else {
			values.put("_id", item.recordId);
			try {
	            database.update("SyncLogItems", values, "_id=" + item.recordId, null);
	            AppLog.trace("({}) UPDATE {}", System.currentTimeMillis() - now, item);
            } catch (SQLiteException e) {
                AppLog.error("Failed to save sync log record", e);
                try {
                    recreate();
                } catch (IOException e2) {
                    AppLog.error("Failed to recreate synclog db after failed saveItem", e2);
                }
            }
		}
	}
	
	public Cursor getRecords() {
		AppSettings settings = AppSettings.getInstance(context);
		// 190 and 150 are the two codes getTypeLabel names as downloads and uploads skipped
		// because an exclude pattern matched. The caller owns the returned cursor and must close
		// it.
		if (settings.isSyncLogHideFileExclusions()) {
			// hide items skipped because of an exclude pattern
			return database.query("SyncLogItems", columns, 
					"type not in (?, ?)", 
					new String[] { Integer.toString( 190 ), Integer.toString( 150 )}, 
					null, null, "timestamp DESC");
		} else {
			return database.query("SyncLogItems", columns, null, null, null, null, "timestamp DESC");
		}
	}
	
	public static SyncLogItem fromCursor(Context context, Cursor cur) {
		// The constructor stamps the current time, so the stored timestamp and id are set
		// afterwards. The id makes a later saveRecord update this row instead of inserting a new
		// one.
		SyncLogItem item = new SyncLogItem(context, cur.getInt(1), cur.getString(3), cur.getString(4), cur.getLong(5), cur.getString(6));
		item.recordId = cur.getInt(0);
		item.timestamp = cur.getLong(2);
		return item;
	}
}
