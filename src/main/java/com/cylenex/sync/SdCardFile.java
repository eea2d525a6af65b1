/*
 * Wraps a java.io.File under the SD card root and performs deletes, folder creation and writes
 * through DocumentFile, using the tree URI stored in AppSettings for that root. Each operation
 * maps the local path to a DocumentFile by walking the tree one name at a time from the root.
 * Results are cached by canonical path in a small static map shared by all instances. Outcomes are
 * mostly judged by checking the local file afterwards.
 */
package com.cylenex.sync;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import c.t.t.AppLog;
import c.t.t.LocalFolderException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SD card file wrapper:
 * Uses DocumentFile to create/delete files and folders on the SD card.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SdCardFile {
	private final Context context;
	private final File localFile;
	private final String sdCardRoot;
	private final Uri treeUri;

	/**
	 * The root and its tree URI are resolved here; if either is null, every lookup finds nothing.
	 */
	SdCardFile(Context context, File localFile) {
		this.localFile = localFile;
		this.context = context;
		sdCardRoot = FsUtils.getSdCardRoot(this.context);
		treeUri = AppSettings.getInstance(this.context).getSdCardUri(sdCardRoot);
	}

	/**
	 * A non-empty directory is refused rather than deleted recursively, and a missing file counts
	 * as deleted.
	 */
	boolean delete() {
		if(!localFile.exists()) return true;
		if(localFile.isDirectory()) {
			String[] list = localFile.list();
			if(list != null && list.length > 0) return false;	// directory not empty
		}
		try {
			DocumentFile documentFile = findDocumentFile(localFile);
			if(documentFile != null) documentFile.delete();
		} 
		catch(IOException e) {
			AppLog.error("Can't delete {}", localFile.getPath(), e);
		}
		return !localFile.exists();
	}

	/**
	 * Creates one level only, so the parent must already resolve to a DocumentFile. Lookup
	 * IOExceptions are logged, and the outcome is read back from the file system.
	 */
	boolean mkdir() {
		if(localFile.exists()) return localFile.isDirectory();
		File parentDir = localFile.getParentFile();
		try {
			DocumentFile parent = findDocumentFile(parentDir);
			if(parent == null) return false;
			if(localFile.getName().endsWith(".")) {
				AppLog.error("Refused to create a folder with name ending with a dot {}", localFile.getPath());
				return false;
			}
			parent.createDirectory(localFile.getName());
		} 
		catch(IOException e) {
			AppLog.error("Can't find parent DocumentFile", e);
		}
		return localFile.exists() && localFile.isDirectory();
	}

	/**
	 * Builds missing ancestors first by recursing through new SdCardFile instances, then creates
	 * this level with mkdir. E.g. for root/a/b with only root present, a is made before b. An
	 * ancestor that exists as a plain file stops the chain with false.
	 */
	boolean mkdirs() {
		if(localFile.exists()) return localFile.isDirectory();
		File parent = localFile.getParentFile();
		boolean created = true;
		if(parent != null) {
			if(parent.exists()) created = parent.isDirectory();
			else {
				SdCardFile parentFile = new SdCardFile(context, parent);
				created = parentFile.mkdirs();	// recursive call to create the missing parent folders
			}
		}
		if(created) return mkdir();
		return false;
	}

	/**
	 * The parent must already resolve to a DocumentFile; a parent whose name ends with a dot
	 * raises LocalFolderException, any other miss an IOException. An existing file is reused; a
	 * new one gets the generic binary MIME type.
	 */
	OutputStream openOutputStream() throws LocalFolderException, IOException {
		if(localFile.exists() && localFile.isDirectory()) throw new IOException("File exists and is a directory.");
		DocumentFile parent = findDocumentFile(localFile.getParentFile());
		if(parent == null) 
			if(localFile.getParentFile().getName().endsWith(".")) 
				throw new LocalFolderException("Can't create local folder " + localFile.getParentFile().getPath());
			else 
				throw new IOException("Can't find DocumentFile for " + localFile.getParentFile().getPath());
		// parent folder exists. Check file
		DocumentFile file;
		if(localFile.exists()) {
			file = parent.findFile(localFile.getName());
			if(file == null) throw new IOException("Can't find DocumentFile for " + localFile.getPath());
		}
		else {
			file = parent.createFile("application/octet-stream", localFile.getName());
			if(file == null) throw new IOException("Can't create DocumentFile " + localFile.getPath());
		}
		// cache the file
		cacheDocument(localFile.getCanonicalPath(), file);
		return context.getContentResolver().openOutputStream(file.getUri());
	}

	private DocumentFile findDocumentFile(File localFile) throws IOException {
		DocumentFile documentFile = null;
		// The canonical form keeps the prefix test and the cache keys independent of relative or
		// symlinked spellings.
		String path = localFile.getCanonicalPath();

		if(sdCardRoot != null && treeUri != null && path.startsWith(sdCardRoot)) {
			documentFile = getCachedDocument(path);
			if(documentFile == null) {
				// When the path equals the SD card root, the tree root itself is returned,
				// uncached.
				documentFile = DocumentFile.fromTreeUri(context, treeUri);
				if(!sdCardRoot.equals(path)) {
					// strip the root path and separate each part of local file path and query
					String[] dirs = path.substring(sdCardRoot.length()+1).split("/");
					// E.g. root "/storage/card" and path "/storage/card/DCIM/a.jpg" give "DCIM"
					// then "a.jpg", each looked up inside the previous level; any missing name
					// ends the walk with null.
					for(String dirName : dirs) {
						documentFile = documentFile.findFile(dirName);
						if(documentFile == null) return null;
					}

					// cache the document file
					if(documentFile != null) cacheDocument(path, documentFile);
				}
			}
		}
		return documentFile;
	}

	/**
	 * Static and shared by every instance; cacheDocument clears it once it holds more than 8
	 * entries, so e.g. the 10th distinct path starts a fresh map.
	 */
	private static ConcurrentHashMap<String, DocumentFile> documentCache = new ConcurrentHashMap<>();
	private static DocumentFile getCachedDocument(String path) {
		return documentCache.get(path);
	}

	private static void cacheDocument(String path, DocumentFile documentFile) {
		// clear the cache once it holds more than 8 entries
		if(documentCache.size() > 8) documentCache.clear();
		documentCache.put(path, documentFile);
	}
}
