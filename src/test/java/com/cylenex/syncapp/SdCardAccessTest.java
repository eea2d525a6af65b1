/*
 * Exercises the SD card access screen. Robolectric's environment is set up to report an emulated
 * internal directory and a card directory. A local ContentProvider is registered under the
 * platform's external-storage documents authority. The provider maps each document id straight to
 * a file path, so tree grants and writes land in real temporary directories. tree() builds the
 * tree URI the folder picker would return and registers an output stream for the probe file in
 * that folder. The test feeds picker results through receiveResult, then checks the screen's
 * views, the URI AppSettings stores for the card path, and the persisted permissions. The static
 * FsUtils cache is reset before and after each test.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.TextView;

import com.cylenex.TestHost;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.FsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/** The SD card access screen. */
@RunWith(RobolectricTestRunner.class)
public class SdCardAccessTest {
    /**
     * URIs built with this authority resolve to StorageProvider once setUp registers it under the
     * same name.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * The host's storage provider, whose trees the system's folder picker grants (Robolectric has
     * none): a document is a file, its id is its path. A plain provider, as Robolectric's resolver
     * queries in the pre-O form that DocumentsProvider refuses; streams are registered per file.
     */
    public static class StorageProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Document calls carry their target URI in the extras. Its document id is taken as a
            // file path.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File file = new File(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                // Creates an empty file named by the display name inside the target directory. The
                // answer is its document URI under the same tree, with the new file's path as the
                // id.
                File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                try {
                    created.createNewFile();
                } catch (IOException e) {
                    // call cannot throw checked exceptions, so an IOException is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, created.getPath()));
            } else if (method.equals("android:deleteDocument")) {
                // The delete result is not reported; either way the answer is an empty bundle.
                file.delete();
            }
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(DocumentsContract.getDocumentId(uri));
            // A path ending in "/children" lists the directory's entries. Otherwise the result is
            // one row for an existing file, or no rows for a missing one. listFiles gives null for
            // a non-directory, and the loop guard then yields an empty cursor.
            File[] files = uri.getPath().endsWith("/children") ? file.listFiles() : file.exists() ? new File[]{file} : null;
            // Columns follow the caller's projection. MatrixCursor row values whose column is not
            // projected are dropped.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; files != null && i < files.length; i++) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, files[i].getPath())
                        .add(Document.COLUMN_DISPLAY_NAME, files[i].getName());
            }
            return cursor;
        }

        /**
         * The remaining operations answer null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The card directory created in setUp, which the screen is expected to find as the card root.
     */
    private File card;

    /** FsUtils keeps the card root it found for the life of the process; Robolectric keeps it across tests. */
    @Before
    @After
    public void forgetCardRoot() throws Exception {
        Field cached = FsUtils.class.getDeclaredField("cachedSdCardRoot");
        cached.setAccessible(true);
        // The field is static, so set takes null as its target. The next lookup then searches for
        // the card root again.
        cached.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // a phone with internal storage and an SD card
        ShadowEnvironment.addExternalDir("emulated");
        // addExternalDir returns the directory it adds. The second one stands as the card, the
        // first as internal storage.
        card = ShadowEnvironment.addExternalDir("card");
        // Registers the provider under AUTHORITY so the resolver sends document queries and calls
        // to it.
        Robolectric.buildContentProvider(StorageProvider.class).create(AUTHORITY);
    }

    /** The tree the picker grants for a folder, with a stream onto the file the app writes in it. */
    private static Uri tree(File folder) {
        // The tree's document id is the folder's path, matching how StorageProvider reads ids.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath());
        // The probe name here is the same one the final assertions expect to be gone.
        final File file = new File(folder, ".#testsdcard");
        // Robolectric's resolver opens output streams only through registered suppliers. This one
        // writes to the real probe file and is registered per folder because each tree has its own
        // document URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
                DocumentsContract.buildDocumentUriUsingTree(tree, file.getPath()), () -> {
                    try {
                        return new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
        return tree;
    }

    @Test
    public void keepsAPickedTreeOnlyWhenItIsTheCardRoot() {
        SdCardAccessActivity screen = Robolectric.buildActivity(SdCardAccessActivity.class).setup().get();
        TextView path = (TextView) screen.findViewById(R.id.sd_card_path_view);
        TextView status = (TextView) screen.findViewById(R.id.sd_card_write_status_view);
        View pickRoot = screen.findViewById(R.id.sd_card_must_select_root_folder_view);
        assertEquals("SD card: " + card.getPath(), path.getText().toString());
        assertEquals("The app can write to the SD card", status.getText().toString());
        assertEquals(View.GONE, pickRoot.getVisibility());

        // a folder below the card's root is refused: the hint asks for the root
        screen.doSdCardAccess(null);
        // doSdCardAccess starts the system tree picker for a result.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File music = new File(card, "Music");
        // The folder must exist so the provider's queries on it find something.
        music.mkdirs();
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree(music)));
        assertEquals(View.VISIBLE, pickRoot.getVisibility());
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Nothing is stored under the card's path for a subfolder grant.
        assertNull(settings.getSdCardUri(card.getPath()));

        // the card's root is kept, with its permission, and no test file is left behind
        screen.doSdCardAccess(null);
        picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(tree(card)));
        // tree(card) builds an equal URI again (Uri compares by its string) and re-registers the
        // supplier along the way.
        assertEquals(tree(card), settings.getSdCardUri(card.getPath()));
        // Accepting the root also persisted a URI permission, and it is the first one listed.
        assertEquals(tree(card), screen.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(View.GONE, pickRoot.getVisibility());
        // No probe file remains in either folder after the checks.
        assertFalse(new File(card, ".#testsdcard").exists());
        assertFalse(new File(music, ".#testsdcard").exists());
    }
}
