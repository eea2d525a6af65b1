package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.cylenex.TestHost;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {
    private File cloud;
    private File local;

    @Before
    public void setUp() throws Exception {
        cloud = TestHost.setUp();
        TestHost.signIn();
        local = new File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
    }

    @Test
    public void syncNowMovesNewFilesBothWays() throws Exception {
        Files.write(new File(local, "a.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        new File(cloud, "Sync").mkdirs();
        Files.write(new File(cloud, "Sync/b.txt").toPath(), "cloud".getBytes(StandardCharsets.UTF_8));
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setFirstTime(false);
        settings.setSyncedFolders(Collections.singletonList(new SyncPair(local.getPath(), "/Sync", true, 0)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.doSyncNow(null);
        // Robolectric's network is mobile: confirm the warning
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !SyncService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        SyncService service = Robolectric.buildIntentService(SyncService.class, intent).create().get();
        service.onHandleIntent(intent);

        assertEquals("local", new String(Files.readAllBytes(new File(cloud, "Sync/a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(local, "b.txt").exists());
    }
}
