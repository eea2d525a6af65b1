package com.cylenex;

import android.app.Activity;
import android.os.Environment;

import com.cylenex.onedrive.OneDriveLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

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
        for (String name : new String[]{"com.cylenex.sync.AppSettings", "com.cylenex.sync.SyncState",
                "com.cylenex.sync.SyncLog", "com.cylenex.onedrive.AccountManager", "com.cylenex.onedrive.OneDriveConnection",
                "com.cylenex.syncapp.AppInfo", "com.cylenex.syncapp.LicenseManager"}) {
            setStatic(name, "instance", null);
        }
        setStatic("com.cylenex.syncapp.AppNews", "loaded", false);
        setStatic("c.t.t.aac", "storedSession", null);
        com.cylenex.sync.SyncState.setFullSyncMode(false);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        File cloud = Files.createTempDirectory("cloud").toFile();
        System.setProperty("onedrive.stub.root", cloud.getPath());
        return cloud;
    }

    /**
     * Signs in the way a user does, through the login screen.
     */
    public static void signIn() {
        Activity login = Robolectric.buildActivity(OneDriveLoginActivity.class).setup().get();
        ((OneDriveLoginActivity) login).doLogin(null);
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
