package cloud.sync.common;

import java.io.File;
import java.util.List;

/**
 * A connection to a cloud storage service. Paths use "/" and start at the account root.
 */
public abstract class RemoteConnection {

	/**
	 * Restores a stored session. Returns false when the user has to sign in first.
	 */
	public abstract boolean initSession();

	public abstract boolean isConnected();

	/**
	 * Each sync starts and ends with an empty metadata cache.
	 */
	public abstract void resetCache();

	public abstract void clearCache();

	/**
	 * Returns null when the entry does not exist.
	 */
	public abstract RemoteEntry getEntryMetadata(String path) throws ConnectionException;

	public abstract RemoteEntry getEntryMetadataForRev(String path, String rev) throws ConnectionException;

	/**
	 * Returns null when the folder does not exist.
	 */
	public abstract List<RemoteEntry> listFolder(String path, boolean foldersOnly) throws ConnectionException;

	public abstract void createFolder(String path) throws ConnectionException;

	public abstract File downloadFile(String path, File localFile, long position, String rev) throws ConnectionException;

	/**
	 * Uploads file into the remote folder path.
	 */
	public abstract void uploadFile(String path, File file) throws ConnectionException;

	public abstract void deleteEntry(String path) throws ConnectionException;

	/**
	 * Returns null where the service keeps no content hash to compare with.
	 */
	public String computeFileHash(File file) {
		return null;
	}
}
