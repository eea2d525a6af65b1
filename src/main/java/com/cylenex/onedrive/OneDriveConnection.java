/*
 * Connects the sync layer to OneDrive through the Live Connect client: one shared instance signs
 * in, reads the profile and quota, lists folders, and downloads, uploads, creates and deletes
 * entries. Paths become OneDrive ids by walking up to the cached root and fetching each missing
 * parent's listing, which fills an EntryCache keyed by lowercased path. Network calls need
 * initSession or setSession to have set the session first. Transfers go through progress streams
 * that report to the shared sync state and can abort a copy. Service failures come back as an
 * "error" object in the JSON result and are turned into ConnectionException or
 * InvalidRequestException.
 */
package com.cylenex.onedrive;

import android.content.Context;

import c.t.t.AppLog;
import cloud.sync.common.ConnectionException;
import cloud.sync.common.InvalidRequestException;
import cloud.sync.common.RemoteConnection;
import cloud.sync.common.RemoteEntry;

import com.cylenex.sync.StorageUtils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveConnection extends RemoteConnection {
	/**
	 * Single process-wide instance, created by getInstance.
	 */
	private static OneDriveConnection instance;

	private Context context;
	private LiveAuthClient client;
  private LiveConnectClient session;
	/**
	 * Filled as a side effect of fetchFolderContents; after any reset the root entry is still
	 * present under "" and "/".
	 */
	private EntryCache cache = new EntryCache();

	/**
	 * Permissions requested from the auth client when initSession starts a session.
	 */
	static final String SCOPES[] = {
		"wl.signin",
		"wl.basic",
		"wl.emails",
		"wl.photos",
		"wl.offline_access",
		"wl.skydrive_update",
	};

	private OneDriveConnection(Context context) {
    this.context = context.getApplicationContext();
		client = new LiveAuthClient(context, "YOUR_ONEDRIVE_CLIENT_ID");
	}

	/**
	 * Synchronized so that concurrent first calls create only one connection; the Context is used
	 * only on that first call, and later arguments are ignored.
	 */
	public static synchronized OneDriveConnection getInstance(Context context) {
		if (instance == null) {
			instance = new OneDriveConnection(context);
		}
		return instance;
	}

	LiveAuthClient getClient() {
		return client;
	}

	void setSession(LiveConnectClient session) {
		this.session = session;
	}

	/**
	 * Makes two requests in order: the profile from "me", then the quota from "me/skydrive/quota".
	 * An error object in either reply aborts with ConnectionException. A quota reply lacking
	 * numeric "quota" or "available" is only logged, and the profile is still returned.
	 */
	public OneDriveProfile getAccountInfo() throws ConnectionException {
		try {
			JSONObject json = session.get("me").getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String code = error.optString("code");
				String message = error.optString("message");
				AppLog.debug("OneDriveConnection: code: {}, message: {}", code, message);
				throw new ConnectionException("Failed to fetch user info (me) code: " + code + " message: " + message);
			}

			OneDriveProfile profile = new OneDriveProfile(json);

			json = session.get("me/skydrive/quota").getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String code = error.optString("code");
				String message = error.optString("message");
				AppLog.debug("OneDriveConnection: code: {}, message: {}", code, message);
				throw new ConnectionException("Failed to fetch account quota code: " + code + " message: " + message);
			}

			try {
				long quota = json.getLong("quota");
				long available = json.getLong("available");
				profile.setQuota(quota);
				profile.setAvailable(available);
			} catch (JSONException e) {
				AppLog.debug("Failed to parse quota response", e);
			}

			return profile;
		} catch (LiveOperationException e) {
			throw new ConnectionException(e);
		}
	}

	public void signOut() {
		// logout is given no listener; the session is dropped locally at once, so isConnected
		// turns false without waiting.
		client.logout(null);
	  session = null;
	}

	/**
	 * Blocks while the auth client tries to restore a session with SCOPES. Returns false when it
	 * yields no session or throws, and in those cases leaves the previous session field as it was.
	 */
	@Override
	public boolean initSession() {
		boolean initialized = true;
		try {
			LiveConnectSession liveSession = client.initializeSynchronous(Arrays.asList(SCOPES));
			if (liveSession != null) {
				AppLog.debug("Session initialized");
				session = new LiveConnectClient(liveSession);
			} else {
				AppLog.debug("Session NOT initialized");
				initialized = false;
			}
		} catch (LiveAuthException e) {
			AppLog.error("Failed to initialize OneDrive session", e);
			initialized = false;
		}
		return initialized;
	}

	@Override
	public boolean isConnected() {
		return session != null;
	}

	/**
	 * clearCache and resetCache both drop all cached metadata except the root entries.
	 */
	@Override
	public void clearCache() {
		cache.reset();
	}

	@Override
	public void resetCache() {
		cache.reset();
	}

	public String getUserId() throws ConnectionException {
		return getAccountInfo().getId();
	}

	/**
	 * Resolves a path to its id, recursing toward the root: on a miss it resolves the parent,
	 * fetches the parent's listing to fill the cache, and looks again. With an empty cache,
	 * "/Docs/Work" misses, then "/Docs" misses, then "" hits the root id "me/skydrive". The root
	 * listing caches "/docs", and the "/docs" listing then caches "/docs/work". Returns null when
	 * any level is absent from its parent's listing.
	 */
	private String getFolderId(String path) throws ConnectionException {
		String folderId = null;
		OneDriveEntry entry = cache.get(path);
		if (entry != null) {
			folderId = entry.getId();
		} else {
			// The text before the last slash is the parent, so "/Docs" yields "", the root key.
			String parentPath = path.substring(0, path.lastIndexOf("/"));
			String parentId = getFolderId(parentPath);
			if (parentId != null) {
				fetchFolderContents(parentPath, parentId); // will update cache
				entry = cache.get(path);
				if (entry != null) {
					folderId = entry.getId();
				}
			}
		}
		return folderId;
	}

	/**
	 * Lists one folder with a GET on "<id>/files" and builds an entry per item, using folderPath
	 * as its parent. Each entry is cached under its full path, and all are returned in reply
	 * order. Cached entries that no longer appear in the listing are not removed.
	 */
	private ArrayList<RemoteEntry> fetchFolderContents(String folderPath, String folderId) throws ConnectionException {
		AppLog.debug("OneDriveConnection.fetchFolderContents folderPath={} folderId={}", folderPath, folderId);

		String url = folderId + "/files";
		try {
			JSONObject json = session.get(url).getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String code = error.optString("code");
				String message = error.optString("message");
				AppLog.debug("OneDriveConnection: code: {}, message: {}", code, message);
				throw new ConnectionException("Failed to fetch " + url + " code: " + code + " message: " + message);
			}

			// Parses timestamps into epoch milliseconds; a timestamp that does not match the
			// pattern raises ParseException, which is wrapped like the other failures.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			ArrayList<RemoteEntry> contents = new ArrayList<RemoteEntry>();
			JSONArray list = json.optJSONArray("data");
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				if (AppLog.isDebugEnabled()) {
					AppLog.debug("==> {} id={} type={} size={} created={} updated={} client_updated={}",
							item.getString("name"),
							item.getString("id"),
							item.getString("type"),
							item.getLong("size"),
							item.getString("created_time"),
							item.getString("updated_time"),
							item.getString("client_updated_time"));
				}

				// Prefers the client-side modification time and falls back to the server's update
				// time.
				String timestamp = item.getString("client_updated_time");
				if (timestamp == null) {
					timestamp = item.getString("updated_time");
				}
				long updateTime = sdf.parse(timestamp).getTime();

				OneDriveEntry entry = new EntryBuilder()
						.setId(item.getString("id"))
						.setName(item.getString("name"))
						.setParentPath(folderPath)
						.setType(item.getString("type"))
						.setSize(item.getLong("size"))
						.setModifiedTime(updateTime)
						.build();
				contents.add(entry);
				// Keyed by getPath, so items of the root folder "" become "/name", the same keys
				// getFolderId looks up.
				cache.put(entry.getPath(), entry);
			}

			return contents;
		} catch (LiveOperationException e) {
			// LiveOperation, JSON and date failures all surface as ConnectionException, so callers
			// handle a single type.
			throw new ConnectionException(e);
		} catch (JSONException e) {
			throw new ConnectionException(e);
		} catch (ParseException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Returns the cached entry or, on a miss, loads the parent folder's listing and looks again.
	 * Returns null when the parent cannot be resolved or the name is absent from its listing.
	 */
	@Override
	public RemoteEntry getEntryMetadata(String path) throws ConnectionException {
		OneDriveEntry entry = cache.get(path);
		if (entry == null) {
			String parentPath = path.substring(0, path.lastIndexOf("/"));
			String parentId = getFolderId(parentPath);
			if (parentId == null) {
				entry = null;
			} else {
				fetchFolderContents(parentPath, parentId); // will update cache
				entry = cache.get(path);
			}
		}
		return entry;
	}

	/**
	 * Revisions are not tracked: rev is only logged, and the current metadata is returned.
	 */
	@Override
	public RemoteEntry getEntryMetadataForRev(String path, String rev) throws ConnectionException {
		AppLog.debug("OneDriveConnection.getEntryMetadataForRev: path: {}, rev: {}", path, rev);
		return getEntryMetadata(path);
	}

	/**
	 * Always fetches a fresh listing, which also refreshes the cache, instead of reading cached
	 * children. Returns null when the folder id cannot be resolved; with foldersOnly, only folder
	 * and album entries are kept.
	 */
	@Override
	public List<RemoteEntry> listFolder(String path, boolean foldersOnly) throws ConnectionException {
		List<RemoteEntry> contents;
		String folderId = getFolderId(path);
		if (folderId == null) {
			contents = null;
		} else {
			contents = fetchFolderContents(path, folderId);
			if (foldersOnly) {
				ArrayList<RemoteEntry> folders = new ArrayList<RemoteEntry>();
				for (RemoteEntry entry : contents) {
					if (entry.isFolder()) {
						folders.add(entry);
					}
				}
				contents = folders;
			}
		}
		return contents;
	}

	/**
	 * Creates missing ancestors first by recursing on the parent path, then POSTs {"name": name}
	 * to the parent id. It then refetches the parent listing so the new folder is cached for later
	 * lookups. For "/A/B" when "/A" is missing, "/A" is created under the root before "B".
	 */
	@Override
	public void createFolder(String path) throws ConnectionException {
		AppLog.debug("createFolder {}", path);

		int pos = path.lastIndexOf("/");
		String parentPath = path.substring(0, pos);
		String name = path.substring(pos + 1);
		checkFileName(name);

		OneDriveEntry parent = (OneDriveEntry) getEntryMetadata(parentPath);
		if (parent == null) {
			createFolder(parentPath);
			// The recursive call ended by refetching its own parent's listing, so the newly made
			// parent is now in the cache.
			parent = cache.get(parentPath);
		}

		String parentId = parent.getId();

		try {
			Map<String,String> data = new HashMap<String,String>();
			data.put("name", name);
			JSONObject json = session.post(parentId, new JSONObject(data)).getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String code = error.optString("code");
				String message = error.optString("message");
				AppLog.debug("OneDriveConnection: code: {}, message: {}", code, message);
				throw new ConnectionException("Failed to create folder code: " + code + " message: " + message);
			}
		} catch (LiveOperationException e) {
			throw new ConnectionException(e);
		}

		fetchFolderContents(parentPath, parentId);
	}

	/**
	 * Resolves the entry and rejects missing paths and notebook items, then streams "<id>/content"
	 * into localFile through a ProgressOutputStream sized by the entry. position and rev are not
	 * used here; the file is written from the start. A cancel inside the progress stream arrives
	 * as IOException and is wrapped in ConnectionException, while close failures are ignored.
	 */
	@Override
	public File downloadFile(String path, File localFile, long position, String rev) throws ConnectionException {
		OneDriveEntry entry = (OneDriveEntry) getEntryMetadata(path);

		if (entry == null) {
			throw new ConnectionException(new FileNotFoundException(path));
		}
		if (!entry.isDownloadable()) {
			throw new InvalidRequestException("OneDrive does not support download of this file: " + entry.getPath());
		}

		try {
			LiveDownloadOperation response = session.download(entry.getId() + "/content");
			InputStream in = null;
			OutputStream out = null;
			try {
				in = response.getStream();
				out = new ProgressOutputStream(new FileOutputStream(localFile), true, 0, entry.getSize());
				StorageUtils.copyStream(in, out);
			} catch (IOException e) {
				throw new ConnectionException(e);
			} finally {
				if (in != null) { try { in.close(); } catch (IOException ignored) { } }
				if (out != null) { try { out.close(); } catch (IOException ignored) { } }
			}
		} catch (LiveOperationException e) {
			throw new ConnectionException(e);
		}

		return localFile;
	}

	/**
	 * path is the destination folder: it is created when missing, and the file goes up under its
	 * own name with Overwrite. The folder listing is then refetched so the cache holds the new
	 * file. The ProgressInputStream reports upload progress against file.length() and can abort
	 * the upload.
	 */
	@Override
	public void uploadFile(String path, File file) throws ConnectionException {
		checkFileName(file.getName());

		RemoteEntry entry = getEntryMetadata(path);
		if (entry == null) {
			this.createFolder(path);
			entry = getEntryMetadata(path);
		}

		InputStream in = null;
		try {
			in = new ProgressInputStream(new FileInputStream(file), false, 0, file.length());
			JSONObject json = session.upload(
					entry.getId() + "?downsize_photo_uploads=false", file.getName(),
					in, file.length(), OverwriteOption.Overwrite).getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				throw new ConnectionException("Failed to upload " + file.getPath() + " code=" + code + ", message=" + message);
			}
			fetchFolderContents(path, entry.getId());
		} catch (LiveOperationException e) {
			throw new ConnectionException(e);
		} catch (FileNotFoundException e) {
			throw new ConnectionException(e);
		} finally {
			if (in != null) { try { in.close(); } catch (IOException ignored) { } }
		}
	}

	/**
	 * Deletes by id, then removes the path and every cached key beneath it, so stale children
	 * cannot resolve to deleted ids. A service error raises InvalidRequestException before the
	 * cache is touched.
	 */
	@Override
	public void deleteEntry(String path) throws ConnectionException {
		RemoteEntry entry = getEntryMetadata(path);
		try {
			JSONObject json = session.delete(entry.getId()).getResult();
			if (json.has("error")) {
				JSONObject error = json.optJSONObject("error");
				String code = error.optString("code");
				String message = error.optString("message");
				throw new InvalidRequestException("Failed to delete " + path + " code: " + code + " message: " + message);
			}
		} catch (LiveOperationException e) {
			throw new ConnectionException(e);
		}
		cache.remove(path, true);
	}

	/**
	 * Rejects names that start with "." or a space, end with ".", or contain any listed character:
	 * ".hidden", "notes." and "a:b" all fail, while "notes.txt" passes. It runs before any request
	 * is sent.
	 */
	private void checkFileName(String name) throws InvalidRequestException {
		boolean bad = name.startsWith(".") || name.startsWith(" ") || name.endsWith(".");
		if (!bad) {
			String invalidChars[] = { "\\", "/", ":", ";", "*", "<", ">", "|", "?" };
			for (String inv : invalidChars) {
				if (name.contains(inv)) {
					bad = true;
					break;
				}
			}
		}

		if (bad) {
			throw new InvalidRequestException(name + ": file and folder names in OneDrive must not start or end with . or (space),"
					+ " and must not contain any of the following characters: \\ / : ; * < > | ?");
		}
	}
}
