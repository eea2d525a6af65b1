// Stand-in for the support library's DocumentFile (served only as an AAR): a document in a tree
// that the storage access framework granted, worked through android.provider.DocumentsContract.
package android.support.v4.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

public class DocumentFile {
	private final Context context;
	private final Uri uri;

	private DocumentFile(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/** The top document of the tree that treeUri grants. */
	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		// Gives a document on every API level, whereas the support library's fromTreeUri gives
		// null below API 21.
		String id = DocumentsContract.getTreeDocumentId(treeUri);
		return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id));
	}

	public Uri getUri() {
		return uri;
	}

	/** The child with this display name, or null. */
	public DocumentFile findFile(String displayName) {
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
				DocumentsContract.getDocumentId(uri));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(children, new String[] {
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (displayName.equals(cursor.getString(1))) {
					return new DocumentFile(context,
							DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
				}
			}
			return null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** The new file, or null when it could not be made. */
	public DocumentFile createFile(String mimeType, String displayName) {
		return create(mimeType, displayName);
	}

	/** The new folder, or null when it could not be made. */
	public DocumentFile createDirectory(String displayName) {
		return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
	}

	public boolean delete() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (FileNotFoundException | RuntimeException e) {
			return false;
		}
	}

	public boolean exists() {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {
					DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private DocumentFile create(String mimeType, String displayName) {
		ContentResolver resolver = context.getContentResolver();
		try {
			Uri created = DocumentsContract.createDocument(resolver, uri, mimeType, displayName);
			return created != null ? new DocumentFile(context, created) : null;
		} catch (FileNotFoundException | RuntimeException e) {
			return null;
		}
	}
}
