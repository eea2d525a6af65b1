package com.cylenex.onedrive;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Internal OneDrive Files Metadata Cache. This cache is loaded one folder at time: a single
 * API call retrieves the metadata for all files and folders in one folder.
 *
 * Entries are keyed using the file path (all lower case).
 */
class EntryCache {
	/**
	 * Keys are always lower-case paths, because every accessor lower-cases its argument.
	 */
	private HashMap<String, OneDriveEntry> entries = new HashMap<String, OneDriveEntry>();
	private static OneDriveEntry rootEntry = new EntryBuilder()
			.setId("me/skydrive")
			.build();

	EntryCache() {
		reset();
	}

	/**
	 * The shared root entry sits under both "" and "/", so parent-path recursion always ends at
	 * the root.
	 */
	void reset() {
		entries.clear();
		entries.put("", rootEntry);
		entries.put("/", rootEntry);
	}

	void remove(String path, boolean recursive) {
		path = path.toLowerCase();
		entries.remove(path);
		if (recursive) {
			// The trailing "/" limits the match to descendants. Removing "/a" drops "/a/b" but
			// keeps "/ab".
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			Iterator<String> keys = entries.keySet().iterator();
			while (keys.hasNext()) {
				if (keys.next().startsWith(path)) {
					keys.remove();
				}
			}
		}
	}

	void put(String path, OneDriveEntry entry) {
		path = path.toLowerCase();
		entries.put(path, entry);
	}

	OneDriveEntry get(String path) {
		path = path.toLowerCase();
		return entries.get(path);
	}
}
