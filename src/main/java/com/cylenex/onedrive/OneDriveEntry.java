/*
 * Holds the metadata of one OneDrive item for the sync layer. EntryBuilder fills the
 * package-private fields, and the connection caches each entry by getPath.
 */
package com.cylenex.onedrive;

import cloud.sync.common.RemoteEntry;

public class OneDriveEntry extends RemoteEntry {
	String id;
	String name;
	String parentPath;
	String type;
	long size;
	long modifiedTime;

	OneDriveEntry() {
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Joins parent and name with exactly one slash: parent "" or "/" with "a.txt" both give
	 * "/a.txt".
	 */
	@Override
	public String getPath() {
		if (parentPath.endsWith("/")) {
			return parentPath + name;
		} else {
			return parentPath + "/" + name;
		}
	}

	@Override
	public String getParentPath() {
		return parentPath;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getSize() {
		return size;
	}

	/**
	 * No deletion, client-time or revision data is kept, so this and the later getters return
	 * fixed values.
	 */
	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public long getModifiedTime() {
		return modifiedTime;
	}

	@Override
	public boolean isFolder() {
		// Albums count as folders, so listFolder with foldersOnly keeps them.
		return ("folder".equals(type) || "album".equals(type));
	}

	@Override
	public boolean hasThumbnail() {
		return false;
	}

	@Override
	public long getClientModifiedTime() {
		return 0;
	}

	@Override
	public String getRevision() {
		return null;
	}

	@Override
	public long getRevisionNumber() {
		return 0;
	}

	/**
	 * Items of type "notebook" are refused by downloadFile.
	 */
	boolean isDownloadable() {
		return !type.equals("notebook");
	}
}
