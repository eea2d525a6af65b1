package cloud.sync.common;

/**
 * Metadata of one file or folder in the cloud.
 */
public abstract class RemoteEntry {
	public abstract String getName();

	public abstract String getPath();

	public abstract String getParentPath();

	public abstract String getId();

	public abstract long getSize();

	public abstract boolean isDeleted();

	public abstract long getModifiedTime();

	public abstract boolean isFolder();

	public abstract boolean hasThumbnail();

	public abstract long getClientModifiedTime();

	public abstract String getRevision();

	public abstract long getRevisionNumber();

	/**
	 * Null where the service gives no content hash.
	 */
	public String getHash() {
		return null;
	}

	/**
	 * False where the service may report a rounded size.
	 */
	public boolean isExactSize() {
		return true;
	}
}
