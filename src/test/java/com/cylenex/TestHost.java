/*
 * setUp resets static state through reflection and prepares storage, the media provider and a
 * cloud folder; tests call it first, before building any activity. signIn, settle and read then
 * drive the app: signIn goes through the login screen, settle drains the main looper and the
 * AsyncTask serial queue, and read returns a file's text. Every write to a private static goes
 * through setStatic, which takes the owning class's lock.
 */
package com.cylenex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.cylenex.onedrive.OneDriveLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Host set-up shared by the tests: a mounted SD card with free space, an empty folder for the
 * OneDrive stand-in's cloud, and the app's singletons cleared, since Robolectric keeps static
 * fields from one test to the next.
 */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Returns the stand-in's cloud folder, empty.
     */
    public static File setUp() throws IOException {
        // Each named class needs a static field called instance; a missing class or field makes
        // setStatic throw IllegalStateException, so the set-up fails at once.
        for (String name : new String[]{"com.cylenex.sync.AppSettings", "com.cylenex.sync.SyncState",
                "com.cylenex.sync.SyncLog", "com.cylenex.onedrive.AccountManager", "com.cylenex.onedrive.OneDriveConnection",
                "com.cylenex.syncapp.AppInfo", "com.cylenex.syncapp.LicenseManager"}) {
            setStatic(name, "instance", null);
        }
        setStatic("com.cylenex.syncapp.AppNews", "loaded", false);
        setStatic("com.microsoft.live.LiveAuthClient", "storedSession", null);
        com.cylenex.sync.SyncState.setFullSyncMode(false);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the root path with free and available blocks, so free-space checks see room.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        // Robolectric's fake media provider throws on a delete that matches no entry, where a
        // device's answers 0: the media index here holds none of the tests' files.
        ShadowContentResolver.registerProviderInternal("media", new EmptyMediaIndex());
        // MainActivity's visible/running flags are static too; no activity is up at the start.
        setStatic("com.cylenex.syncapp.MainActivity", "visible", false);
        setStatic("com.cylenex.syncapp.MainActivity", "running", false);
        // A new temporary folder on each call, so cloud files from an earlier test never show up;
        // its path goes into a system property.
        File cloud = Files.createTempDirectory("cloud").toFile();
        System.setProperty("onedrive.stub.root", cloud.getPath());
        return cloud;
    }

    /**
     * Signs in the way a user does, through the login screen.
     */
    public static void signIn() {
        // setup() takes the screen through create, start and resume before doLogin is called with
        // a null argument.
        Activity login = Robolectric.buildActivity(OneDriveLoginActivity.class).setup().get();
        ((OneDriveLoginActivity) login).doLogin(null);
    }

    /** A device's media index that holds no entries: lookups find nothing, deletes remove nothing. */
    private static final class EmptyMediaIndex extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Lets the AsyncTasks queued so far finish and their results reach the main thread.
     */
    public static void settle() throws Exception {
        // Each round runs pending main-thread work, then waits for a no-op barrier queued behind
        // every task already on the serial executor; three rounds cover results that start further
        // tasks, up to three deep.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            // A task still running after 10 seconds makes get throw TimeoutException, failing the
            // test.
            barrier.get(10, TimeUnit.SECONDS);
        }
        // Delivers the results posted by the tasks the last barrier waited for.
        ShadowLooper.idleMainLooper();
    }

    /** The file's text, as UTF-8. */
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            Class<?> c = Class.forName(className);
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            // the class lock of the synchronized getInstance methods
            synchronized (c) {
                // With a null target, set writes the static field; holding the class's monitor
                // keeps the write from landing while a synchronized getInstance is running.
                f.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an unchecked exception, so callers need no throws
            // clause for it.
            throw new IllegalStateException(e);
        }
    }
}
