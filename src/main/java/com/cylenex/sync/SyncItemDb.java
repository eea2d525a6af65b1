/*
 * Keeps the sync state of one folder pair in a SQLite file. A single Meta row holds the account
 * id, remote root, local root and folder id, and SyncItems rows each pair a local file's
 * attributes with its remote counterpart's. The constructor only works out where the file lives,
 * moving a db found inside the folder to the new place. open() must run before any other call: it
 * creates the tables on a new file or runs the upgrade steps in order. Callers can group writes
 * through the three transaction wrappers. checkFolderId compares the id stored in Meta with the
 * one in a .ttxfolder properties file inside the folder, creating that file when it lacks an id.
 */
package com.cylenex.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import c.t.t.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

public class SyncItemDb {

	/**
	 * The context is used for storage paths and file access through StorageUtils and FsUtils.
	 */
	private Context context;
	/**
	 * This is null until open() and again after close(). Every query method uses it directly, so
	 * it needs a prior open().
	 */
	private SQLiteDatabase db;
    /**
     * This is the version read when the file was opened, before any upgrade, and it is never
     * updated afterwards. A freshly created db therefore reports 0 from getVersion() even after
     * createTables has run.
     */
    private int dbVersion;
    /**
     * This is fixed in the constructor and reused by open, close and delete.
     */
    private File dbFile;

    /**
     * This is the db's file name, both in its new directory and in the folder where an old copy
     * may sit. open() also compares it with ".drivesync" to decide whether to clear remoteRev. It
     * is static and mutable, so a change affects every instance.
     */
    public static String dbDirName = ".ttxsync";
	
	public SyncItemDb(Context context, String anchorPath) {
		this.context = context;
		dbFile = resolveDbFile(anchorPath);
	}

	/**
	 * The order must match the column indices read in readItem, from 0 for _id through 15 for
	 * syncTime.
	 */
	String[] itemColumns = {
			"_id",
			"localParentFolder",
			"localFilename",
			"localLastModified",
			"localSize",
			"localIsDir",
			"remoteParentFolder",
			"remoteFilename",
			"remoteLastModified",
			"remoteSize",
			"remoteIsDir",
			"remoteEtag",
			"remoteHash",
			"remoteRevision",
			"remoteRev",
			"syncTime" };

	static File getDbFile(Context context, String key) {
		// The key is appended with no separator. A key such as "/sdcard/Docs" gives <external
		// files dir>/syncitemdb/sdcard/Docs, so each anchor path gets its own directory.
		File databaseRootDir = new File(StorageUtils.getExternalFilesDir(context) + "/syncitemdb" + key);
		return new File(databaseRootDir, dbDirName );
	}

	private File resolveDbFile(String anchorPath) {
		// The db is kept outside of the synced folder; an old db found inside the folder is moved over.
		File resolved = getDbFile(context, anchorPath);
		// The directory must exist before copyFile or openDatabase can write the file there.
		resolved.getParentFile().mkdirs();

		// Migration is tried only while the new file is absent, so an existing db at the new place
		// is never overwritten by an old one.
		if (!resolved.exists()) {
			File legacyDbFile = new File(anchorPath, dbDirName );
			if (legacyDbFile.exists()) {
				try {
					AppLog.warn("Move SyncItemDb {} to new location {}", legacyDbFile.getPath(), resolved.getPath());
					// The old file is copied before it is deleted. If the copy throws, the old
					// file stays and the move is retried on the next construction. If only the
					// delete fails, both copies remain, but the new one now exists and wins.
					StorageUtils.copyFile(legacyDbFile, resolved);
					if (!FsUtils.deleteFile(context, legacyDbFile)) {
						AppLog.error("Failed to delete old SyncItemDb {}", legacyDbFile.getPath());
					}
				} catch (IOException e) {
					AppLog.error("Failed to move SyncItemDb {} to new location {}", legacyDbFile.getPath(), resolved.getPath());
				}
			}
		}

		return resolved;
	}

    public void close() {
		if (db != null && db.isOpen()) {
			AppLog.debug("Closing {}", dbFile.getPath());
			db.close();
			// Nulling the handle lets a later open() reopen the file, since open() returns early
			// only for a live handle.
			db = null;
		}
	}
	
	/**
	 * Closes first so the file is not held open. The db file and its -journal are removed, so a
	 * new db never meets an old journal; a -wal file next to it is left in place.
	 */
	public void delete() {
		close();
		AppLog.debug("Deleting {}", dbFile.getPath());
		if (!dbFile.delete())
			AppLog.error("Failed to delete {}", dbFile.getPath());
		new File(dbFile.getPath() + "-journal").delete();
	}
	
    public void open() {
    	// Because of this early return, repeated calls cost nothing and the upgrade steps run only
    	// once per actual open.
    	if (db != null && db.isOpen())
    		return;

		// Get and report SqLite version
		SQLiteDatabase syntheticDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		Cursor syntheticCursor = syntheticDb.rawQuery("select sqlite_version() AS sqlite_version", null);
		String sqliteVersion = "unknown";
        if (syntheticCursor.moveToNext()) {
            sqliteVersion = syntheticCursor.getString(0);
        }
        syntheticCursor.close();
        syntheticDb.close();
        AppLog.debug("SQLite version {}", sqliteVersion);

		AppLog.debug("Opening {}", dbFile.getPath());
    	
		File parentDir = dbFile.getParentFile();
		if (!parentDir.exists())
            parentDir.mkdirs();
		
		// A journal left by a write that never finished is kept: SQLite rolls it back when it
		// first reads the db, so the db returns to its last committed state.
		File journalFile = new File(dbFile.getPath() + "-journal");
		if (journalFile.exists()) {
		    AppLog.warn("Found a journal before opening db: {}", journalFile.getPath());
		}

		if (!dbFile.exists()) {
			AppLog.debug("Sync state db file {} doesn't exist, create one", dbFile.getPath());
		}
		
        // CREATE_IF_NECESSARY makes an empty file with version 0 when none exists.
        // NO_LOCALIZED_COLLATORS skips Android's locale metadata table.
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        dbVersion = db.getVersion();
        AppLog.debug("Current db version {}", dbVersion);
		
		try {
	        AppLog.debug("Trying to set WAL mode");
	        Cursor cur = db.rawQuery("PRAGMA journal_mode=WAL", null);
	        cur.moveToFirst();
	        cur.close();
		} catch (SQLiteException e) {
		    AppLog.error("Exception when trying to turn on WAL", e);
		}
        
        // Version 0 means a new file. createTables builds the current schema directly, so no
        // upgrade step is needed before the version is set.
        if (dbVersion == 0) {
        	createTables();
			db.setVersion(150721);
		} else {
			// The steps are cumulative and ordered by version. For example, a db at 84 skips the
			// first two steps, drops and recreates Meta (losing its stored account and roots),
			// then gets folderId added. That last step has to come after the recreate because the
			// recreated Meta lacks folderId.
			if (dbVersion < 150721) {
				// upgrade table
				AppLog.info("Upgrading db {} to version {}", dbFile.getPath(), 150721);
				
				if (dbVersion < 63) {
					db.execSQL( "alter table SyncItems add column remoteRev text default null" );
				}
				
				if (dbVersion < 84) {
					db.execSQL("alter table Meta add column localRoot text default null" );
				}

				if (dbVersion < 131029) {
					db.execSQL( "drop table if exists Meta");
					db.execSQL("create table if not exists Meta "
							+ "(_id integer primary key autoincrement, accountId text, remoteRoot text, localRoot text);");
				}
				
				if (dbVersion < 140408) {
					db.execSQL("alter table Meta add column folderId text default null" );
				}

				if (dbVersion < 150721) {
					// Only a db using the ".drivesync" name has remoteRev cleared for every row.
					// For other names this step changes nothing, but the version is still raised.
					if (".drivesync".equals(dbDirName)) {
						AppLog.info("Nullify SyncItems.remoteRev in {}", dbFile.getPath());
						db.execSQL("update SyncItems set remoteRev = null");
					}
				}

				db.setVersion(150721);
			}
		}
    }

    void createTables() {
		// Both statements use "if not exists", so calling this on a db that already has the tables
		// leaves them untouched. This schema already contains folderId and remoteRev, which the
		// upgrade steps otherwise add.
		db.execSQL("create table if not exists Meta "
				+ "(_id integer primary key autoincrement, accountId text, remoteRoot text, localRoot text, folderId text);");
		db.execSQL( "create table if not exists SyncItems "
				+ "(_id integer primary key autoincrement, "
				+ "localParentFolder text not null, localFilename text not null, localLastModified integer, localSize integer, localIsDir integer, "
				+ "remoteParentFolder text not null, remoteFilename text not null, remoteLastModified integer, remoteSize integer, remoteIsDir integer, "
				+ "remoteEtag text, remoteHash text, remoteRevision integer, remoteRev text default null, syncTime integer);");
		// The NOCASE collation matches the "collate nocase" comparisons in findLocalItem.
		db.execSQL( "CREATE INDEX if not exists idx_SyncItems_local ON SyncItems ( localParentFolder COLLATE NOCASE, localFilename COLLATE NOCASE );" );
		db.execSQL( "CREATE INDEX if not exists  idx_SyncItems_remote ON SyncItems ( localParentFolder COLLATE NOCASE, remoteFilename COLLATE NOCASE );" );
    }
    
    public int getVersion() {
    	// This returns 0 before the first open() and for a newly created file, not the version
    	// that open() stored.
    	return dbVersion;
    }

    void beginTransaction() {
    	// The three wrappers need an open db and must be paired: begin, then
    	// setTransactionSuccessful if everything went well, then endTransaction in a finally
    	// block. Ending without the success call rolls the writes back.
    	db.beginTransaction();
    }
    
    void setTransactionSuccessful() {
    	db.setTransactionSuccessful();
    }
    
    void endTransaction() {
    	db.endTransaction();
    }
    
    public String getAccountId() {
    	String accountId = null;
		// Meta normally has one row, because the setters update all rows and insert only when the
		// table is empty. The result is null when there is no row or the column is null.
		Cursor cur = db.query("Meta", new String[]{"accountId"}, null, null, null, null, null, "1");
		try {
			if (cur.getCount() > 0 && cur.moveToFirst())
				accountId = cur.getString(0);
		} finally {
			cur.close();
		}
		return accountId;
	}
    
    public void setAccountId(String accountId) {
    	ContentValues values = new ContentValues();
    	
		values.put("accountId", accountId);
		// The update has no where clause, so it sets the column on every Meta row. Only an empty
		// table gets a new row, holding just this column with the others null.
		if (db.update( "Meta", values, null, null) < 1)
			db.insert( "Meta", null, values );
	}
	
    public String getRemoteRoot() {
		String remoteRoot = null;
		Cursor cur = db.query( "Meta", new String[]{"remoteRoot"}, null, null, null, null, null, "1");
		try {
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				remoteRoot = cur.getString(0);
			}
		} finally {
			cur.close();
		}

		return remoteRoot;
	}

	public void setRemoteRoot(String remoteRoot) {
		ContentValues values = new ContentValues();
    	
		values.put("remoteRoot", remoteRoot);
		if (db.update( "Meta", values, null, null) < 1)
			db.insert( "Meta", null, values );
    }
	
	public String getLocalRoot() {
		String localRoot = null;
		Cursor cur = db.query( "Meta", new String[]{"localRoot"}, null, null, null, null, null, "1");

		try {
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				localRoot = cur.getString(0);
			}
		} finally {
			cur.close();
		}

		return localRoot;
	}

	public void setLocalRoot(String localRoot) {
		ContentValues values = new ContentValues();

		values.put("localRoot", localRoot);
		if (db.update( "Meta", values, null, null) < 1)
			db.insert( "Meta", null, values );
    }
	
	public boolean checkFolderId(String anchor) {
		// return "saved ID wasn't created or identical to requested ID"
		String savedId = loadFolderId();
		// This call may create and write the .ttxfolder file even when the result is false.
		// Example: Meta holds "abc" and the file is missing, so a new time-based id is written, it
		// differs from "abc", and false is returned.
		String requestedId = loadOrCreateFolderId(anchor);
		
		boolean isOk = true;
		if (savedId == null) {
			// no saved ID yet: remember the folder's ID
			if (requestedId != null) 
				saveFolderId(requestedId);
		} else {
			// A saved id set against a null requested id gives false.
			isOk = savedId.equals(requestedId);
		}
		
		return isOk;
	}
	
	public void updateFolderId(String anchor) {
		// This overwrites the stored id with whatever the file yields, including null when it
		// can't be read or created.
		String requestedId = loadOrCreateFolderId(anchor);
		saveFolderId(requestedId);
	}
	
	private void saveFolderId(String folderId) {
		ContentValues values = new ContentValues();
    	
		values.put("folderId", folderId);
		if (db.update( "Meta", values, null, null) < 1)
			db.insert( "Meta", null, values );
	}

	private String loadFolderId() {
		String folderId = null;
		Cursor cur = db.query( "Meta", new String[]{"folderId"}, null, null, null, null, null, "1");

		try {
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				folderId = cur.getString(0);
			}
		} finally {
			cur.close();
		}

		return folderId;
	}
	
	/**
	 * rowId 0 marks an item not yet stored, which is inserted; any other rowId is the _id of the row
	 * to update. The new row's _id is not written back into item.
	 */
	void saveItem(SyncRecord item) {
		ContentValues values = new ContentValues();
		
		values.put("localParentFolder", item.localParent);
		values.put("localFilename", item.localName);
		values.put("localLastModified", item.localModified);
		values.put("localSize", item.localSize);
		values.put("localIsDir", item.localIsDirectory);

		values.put("remoteParentFolder", item.remoteParent);
		values.put("remoteFilename", item.remoteName);
		values.put("remoteLastModified", item.remoteModified);
		values.put("remoteSize", item.remoteSizeRecorded);
		values.put("remoteIsDir", item.remoteIsDirectory);
		// remoteFileId is stored in the remoteEtag column and remoteRevisionId in remoteRev;
		// readItem maps them back the same way.
		values.put("remoteEtag", item.remoteFileId);
		values.put("remoteHash", item.remoteHash);
		values.put("remoteRevision", item.remoteRevision);
		values.put("remoteRev", item.remoteRevisionId);

		values.put("syncTime", item.lastSyncTime);
		
		if (item.rowId == 0) {
			db.insert("SyncItems", null, values);
		} else {
			values.put("_id", item.rowId);
			// The _id is also put into the values but is the same as the where clause's, so the
			// row keeps its id.
			db.update("SyncItems", values, "_id=" + item.rowId, null);
		}
	}
	
	void deleteItem(SyncRecord item) {
		// A record never saved has rowId 0. No autoincrement row has that id, so nothing is
		// deleted for it.
		db.delete("SyncItems", "_id=" + item.rowId, null);
	}
	
	SyncRecord findLocalItem(String localParent, String localName) {
		SyncRecord result = null;
		// Names compare case-insensitively. If several rows match, "_id desc" with limit 1 returns
		// the most recently inserted one, and null is returned when none matches.
		Cursor cur = db.query("SyncItems", itemColumns, "localParentFolder collate nocase = ? and localFilename collate nocase = ?",
				new String[]{localParent, localName}, null, null, "_id desc", "1");
		try {
			if (cur.getCount() > 0 && cur.moveToFirst())
				result = readItem(cur);
		} finally {
			cur.close();
		}
		return result;
	}
	
	SyncRecord findRemoteItem(String remoteParent, String remoteName) {
		SyncRecord result = null;
		Cursor cur = db.query( "SyncItems", itemColumns, "remoteParentFolder collate nocase = ? and remoteFilename collate nocase = ?",
				new String[]{remoteParent, remoteName}, null, null, "_id desc", "1");
		try {
			if (cur.getCount() > 0 && cur.moveToFirst())
				result = readItem(cur);
		} finally {
			cur.close();
		}
		return result;
	}

    SyncRecord findRemoteItemByPath(String remotePath) {
        // The parent keeps its trailing slash. "/a/b.txt" gives parent "/a/" and name "b.txt".
        // "b.txt" has pos -1, so parent is "" and name is the whole path. "/a/" gives name "".
        int pos = remotePath.lastIndexOf('/');
        String remoteParent = remotePath.substring(0, pos+1);
        String remoteName = pos >= 0 ? remotePath.substring(pos+1) : remotePath;

		// special case
		if (remoteName.length() == 0 && remoteParent.equals("/")) {
			remoteParent = "";
			remoteName = "/";
		}

		return findRemoteItem(remoteParent, remoteName);
	}
	
	private SyncRecord readItem(Cursor cur) {
		SyncRecord item = new SyncRecord();
		
		item.rowId = cur.getInt(0);
		item.localParent = cur.getString(1);
		item.localName = cur.getString(2);
		item.localModified = cur.getLong(3);
		item.localSize = cur.getLong(4);
		// Booleans are stored as integers, so any non-zero value reads as true. Null numeric
		// columns read as 0.
		item.localIsDirectory = cur.getInt(5) != 0;

		item.remoteParent = cur.getString(6);
		item.remoteName = cur.getString(7);
		item.remoteModified = cur.getLong(8);
		item.remoteSizeRecorded = cur.getLong(9);
		item.remoteIsDirectory = cur.getInt(10) != 0;
		item.remoteFileId = cur.getString(11);
		item.remoteHash = cur.getString(12);
		item.remoteRevision = cur.getLong(13);
		item.remoteRevisionId = cur.getString(14);

		item.lastSyncTime = cur.getLong(15);
		
		return item;
	}

	private String loadOrCreateFolderId(String anchor) {
		String folderId = null;
		// The id lives in the synced folder itself, in a properties file under the key "folderid".
		File folderTtxFile = new File( anchor, ".ttxfolder");
		Properties props = new Properties();
		if (folderTtxFile.exists()) {
			FileInputStream propsIn = null;
			try {
				propsIn = new FileInputStream(folderTtxFile);
				props.load(propsIn);
				folderId = props.getProperty("folderid");
			} catch (IOException e) {
				AppLog.error("Failed to load folderid file {}", folderTtxFile.getPath(), e);
				// Clearing drops a partly loaded file so its contents are not written back below.
				props.clear();
			} finally {
				try {
					if (propsIn != null)
						propsIn.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (folderId == null) {
			// The new id is the current epoch milliseconds in lowercase hex; for example, 255 ms
			// would give "ff". Other keys loaded from an existing file are kept and written back
			// with it.
			folderId = Long.toString(System.currentTimeMillis(), 16).toLowerCase(Locale.US);
			props.setProperty("folderid", folderId);
			OutputStream propsOut = null;
			try {
				// The writer is chosen by what FsUtils reports about the folder: a document stream
				// for a writable SD card folder, an FsUtils stream for another writable folder,
				// otherwise a plain FileOutputStream.
				if (FsUtils.isWritableSdCardDir(context, folderTtxFile.getParentFile())) {
					propsOut = FsUtils.openDocumentOutputStream(context, folderTtxFile);
				} else if (FsUtils.isWritableDir(folderTtxFile.getParentFile())) {
					propsOut = FsUtils.openOutputStream(context, folderTtxFile);
				} else {
					propsOut = new FileOutputStream(folderTtxFile);
				}
				props.store(propsOut, "Folder properties -- created by cylenex");
				propsOut.close();
			} catch (Exception e) {
				AppLog.debug("Failed to save folderid property file {}", folderTtxFile.getPath(), e);
				// On any write failure the id is discarded, so the caller gets null rather than an
				// id that isn't stored on disk.
				folderId = null;
			} finally {
				try {
					if (propsOut != null)
						propsOut.close();
				} catch (IOException e) {
				}
			}
		}
		
		return folderId;
	}    
}
