// Stand-in for the Live SDK REST client together with the OneDrive server behind it: the "cloud"
// is a local folder named by the system property "onedrive.stub.root" (unset: "onedrive-stub" in
// java.io.tmpdir), created when missing. The root's id is "me/skydrive"; any other item's id is
// "folder." or "file." followed by its path below the root, URL-encoded so that it holds no "/".
// Answers are the JSON that the Live REST API gives; a missing item answers an "error" object.
package com.microsoft.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {
	private static final String ROOT_ID = "me/skydrive";

	public LiveConnectClient(LiveConnectSession session) {
		if (session == null) {
			throw new IllegalArgumentException("session is null");
		}
	}

	/** GET "me", "me/skydrive/quota", "<id>/files" (a folder's children) or "<id>" (one item). */
	public LiveOperation get(String path) throws LiveOperationException {
		File root = root();
		try {
			// Answers a fixed profile name and email, with an id hashed from the root path,
			// whereas the Live API gives the signed-in account's own profile.
			if (path.equals("me")) {
				return new LiveOperation(new JSONObject()
						.put("id", Integer.toHexString(root.getPath().hashCode()))
						.put("name", "OneDrive User")
						.put("emails", new JSONObject().put("preferred", "user@example.com")));
			}
			// Reports the local disk's total and usable space, whereas the Live API gives the
			// account's storage quota.
			if (path.equals(ROOT_ID + "/quota")) {
				return new LiveOperation(new JSONObject()
						.put("quota", root.getTotalSpace())
						.put("available", root.getUsableSpace()));
			}
			if (path.endsWith("/files")) {
				String id = path.substring(0, path.length() - "/files".length());
				File folder = find(root, id);
				if (folder == null || !folder.isDirectory()) {
					return error("resource_not_found", "Folder " + id + " does not exist.");
				}
				File[] children = folder.listFiles();
				if (children == null) {
					throw new LiveOperationException("Cannot list " + folder);
				}
				Arrays.sort(children);
				JSONArray data = new JSONArray();
				for (File child : children) {
					data.put(item(root, child));
				}
				return new LiveOperation(new JSONObject().put("data", data));
			}
			File item = find(root, path);
			if (item == null) {
				return error("resource_not_found", "Item " + path + " does not exist.");
			}
			return new LiveOperation(item(root, item));
		} catch (JSONException e) {
			throw new LiveOperationException("Cannot answer " + path, e);
		}
	}

	/** Creates the folder body.name in the folder parentId and answers the new folder. */
	public LiveOperation post(String parentId, JSONObject body) throws LiveOperationException {
		File root = root();
		File parent = find(root, parentId);
		if (parent == null || !parent.isDirectory()) {
			return error("resource_not_found", "Folder " + parentId + " does not exist.");
		}
		// Only the name field is read, so other body fields such as description are ignored,
		// unlike the Live API.
		String name = body.optString("name");
		if (!isValidName(name)) {
			return error("request_body_invalid", "Invalid folder name \"" + name + "\".");
		}
		File folder = new File(parent, name);
		if (folder.exists()) {
			return error("resource_already_exists", "An item named \"" + name + "\" already exists.");
		}
		if (!folder.mkdir()) {
			throw new LiveOperationException("Cannot create " + folder);
		}
		folder.setLastModified(nowInWholeSeconds());
		return answer(root, folder);
	}

	/**
	 * Uploads in (length bytes) as name into the folder that path names ("<id>", a query after "?"
	 * is ignored) and answers the stored file. Nothing is stored when the stream fails or ends
	 * early.
	 */
	public LiveOperation upload(String path, String name, InputStream in, long length, OverwriteOption overwrite) throws LiveOperationException {
		File root = root();
		int query = path.indexOf('?');
		String folderId = query < 0 ? path : path.substring(0, query);
		File folder = find(root, folderId);
		if (folder == null || !folder.isDirectory()) {
			return error("resource_not_found", "Folder " + folderId + " does not exist.");
		}
		if (!isValidName(name)) {
			return error("request_parameter_invalid", "Invalid file name \"" + name + "\".");
		}
		File target = new File(folder, name);
		if (target.isDirectory() || (target.exists() && overwrite == OverwriteOption.DoNotOverwrite)) {
			return error("resource_already_exists", "An item named \"" + name + "\" already exists.");
		}
		if (target.exists() && overwrite == OverwriteOption.Rename) {
			target = freeName(folder, name);
		}

		// Written beside the root first, so that a failed upload leaves no file in the cloud.
		File staging = new File(root.getPath() + ".uploads");
		staging.mkdirs();
		File temp = null;
		try {
			temp = File.createTempFile("upload", ".tmp", staging);
			long written = 0;
			try (OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
				}
			}
			if (length >= 0 && written != length) {
				throw new LiveOperationException("Upload of " + name + " got " + written + " bytes, expected " + length);
			}
			if (!temp.renameTo(target)) {
				target.delete();
				if (!temp.renameTo(target)) {
					throw new LiveOperationException("Cannot store " + target);
				}
			}
			// Whole seconds, as the answers give the time only to the second.
			target.setLastModified(nowInWholeSeconds());
			return answer(root, target);
		} catch (IOException e) {
			throw new LiveOperationException("Upload of " + name + " failed", e);
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
	}

	/** Download: path is "<id>/content". */
	public LiveDownloadOperation download(String path) throws LiveOperationException {
		File root = root();
		if (!path.endsWith("/content")) {
			throw new LiveOperationException("Cannot download " + path);
		}
		String id = path.substring(0, path.length() - "/content".length());
		File file = find(root, id);
		if (file == null || !file.isFile()) {
			throw new LiveOperationException("File " + id + " does not exist.");
		}
		try {
			return new LiveDownloadOperation(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new LiveOperationException("Cannot read " + file, e);
		}
	}

	/** Deletes the file or folder (with all it holds) that id names. */
	public LiveOperation delete(String id) throws LiveOperationException {
		File root = root();
		File item = find(root, id);
		if (item == null) {
			return error("resource_not_found", "Item " + id + " does not exist.");
		}
		if (item.equals(root)) {
			return error("request_method_invalid", "The root folder cannot be deleted.");
		}
		if (!deleteTree(item)) {
			throw new LiveOperationException("Cannot delete " + item);
		}
		return new LiveOperation(new JSONObject());
	}

	private static File root() throws LiveOperationException {
		String dir = System.getProperty("onedrive.stub.root");
		File root = dir != null && !dir.isEmpty()
				? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "onedrive-stub");
		root = root.getAbsoluteFile();
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new LiveOperationException("Cannot create " + root);
		}
		return root;
	}

	/** The item that id names, or null when there is none of that kind. */
	private static File find(File root, String id) {
		if (id.equals(ROOT_ID)) {
			return root;
		}
		boolean folder = id.startsWith("folder.");
		if (!folder && !id.startsWith("file.")) {
			return null;
		}
		String relative;
		try {
			relative = URLDecoder.decode(id.substring(id.indexOf('.') + 1), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		for (String name : relative.split("/", -1)) {
			if (!isValidName(name)) {
				return null;
			}
		}
		File item = new File(root, relative);
		return (folder ? item.isDirectory() : item.isFile()) ? item : null;
	}

	private static String id(File root, File item) {
		if (item.equals(root)) {
			return ROOT_ID;
		}
		String relative = item.getPath().substring(root.getPath().length() + 1)
				.replace(File.separatorChar, '/');
		return (item.isDirectory() ? "folder." : "file.")
				+ URLEncoder.encode(relative, StandardCharsets.UTF_8);
	}

	private static JSONObject item(File root, File item) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(new Date(item.lastModified()));
		boolean folder = item.isDirectory();
		// The created, updated and client-updated times are all the last-modified time, and a
		// folder's size is always 0; the Live API reports the real creation time and a folder's
		// total content size.
		return new JSONObject()
				.put("id", id(root, item))
				.put("name", item.getName())
				.put("type", folder ? "folder" : "file")
				.put("size", folder ? 0L : item.length())
				.put("created_time", time)
				.put("updated_time", time)
				.put("client_updated_time", time);
	}

	private static LiveOperation answer(File root, File item) throws LiveOperationException {
		try {
			return new LiveOperation(item(root, item));
		} catch (JSONException e) {
			throw new LiveOperationException("Cannot answer for " + item, e);
		}
	}

	private static LiveOperation error(String code, String message) throws LiveOperationException {
		try {
			return new LiveOperation(new JSONObject().put("error",
					new JSONObject().put("code", code).put("message", message)));
		} catch (JSONException e) {
			throw new LiveOperationException(message, e);
		}
	}

	private static boolean isValidName(String name) {
		return !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\0') < 0;
	}

	/** "a.txt" gives the first free one of "a (1).txt", "a (2).txt", ... */
	private static File freeName(File folder, String name) {
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file;
		int n = 1;
		do {
			file = new File(folder, base + " (" + n++ + ")" + extension);
		} while (file.exists());
		return file;
	}

	private static long nowInWholeSeconds() {
		return System.currentTimeMillis() / 1000 * 1000;
	}

	/** A symbolic link is removed itself, never what it points to. */
	private static boolean deleteTree(File item) {
		if (item.isDirectory() && !Files.isSymbolicLink(item.toPath())) {
			File[] children = item.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteTree(child);
				}
			}
		}
		return item.delete();
	}
}
