/*
 * Checks how the app reacts to its news feed, using real activity lifecycles under Robolectric.
 * The feed is a temporary JSON file whose path reaches the app through a system property. Two
 * reactions are covered: a migration prompt on the main screen while the feed announces the new
 * version, and the clearing of a stored unlock code that the feed marks invalid. Each test writes
 * the feed with writeNews before the code under test reads it. setUp and tearDown give every test
 * its own fresh, empty file.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylenex.TestHost;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Application app;
    /**
     * Created empty in setUp and deleted in tearDown, so feed content never carries over between
     * tests.
     */
    private File news;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        // Marks the first run as done, so the main screens built below start in their ordinary
        // state.
        AppSettings.getInstance(app).setFirstTime(false);
        news = File.createTempFile("news", ".json");
        // The property carries the file's path to the code that reads the news. tearDown clears it
        // so it cannot leak into later tests.
        System.setProperty("onesync.news.file", news.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("onesync.news.file");
        news.delete();
    }

    @Test
    public void migrationPromptShowsWhileTheNewsAnnouncesV2() throws Exception {
        writeNews("{\"announceOneSyncV2\": false}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the flag false, no dialog appears on the first main screen.
        assertNull(ShadowDialog.getLatestDialog());

        writeNews("{\"announceOneSyncV2\": true}");
        // Rewriting the file alone is not relied on: checkAppNews reads the feed again before the
        // next main screen is built.
        AppNews.checkAppNews(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Introducing OneSync v2", ((TextView) prompt.findViewById(R.id.web_link)).getText().toString());
        ((CheckBox) prompt.findViewById(R.id.dont_show_again)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, including starting the store activity.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        // startsWith is used because further query parameters follow the '&' in the store link.
        assertTrue(store.toString(), store.getDataString().startsWith("market://details?id=com.cylenex.onesyncv2&"));

        // "don't show again" holds on the next resume
        ShadowDialog.reset();
        // ShadowDialog.reset just before this cleared the latest dialog, so the null check sees
        // only what this new screen shows.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unlockCodeTheNewsMarksInvalidIsClearedAnHourAfterStart() throws Exception {
        writeNews("{\"unlockCode\": \"ABCD1234\", \"unlockCodeValidity\": \"INVALID\"}");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("PREF_UNLOCK_CODE", "ABCD1234").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the background start-up work finish before the first sync.
        TestHost.settle();

        ManualSyncTest.syncNow(main);
        // A sync right after start keeps the code, because the invalid mark only takes effect an
        // hour after start.
        assertEquals("ABCD1234", prefs.getString("PREF_UNLOCK_CODE", null));

        // the app has been running for two hours
        Field startTime = App.class.getDeclaredField("startTime");
        // startTime is reached by reflection. Setting it two hours back makes the app look as if
        // it has been running past the hour.
        startTime.setAccessible(true);
        startTime.setLong(app, System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        ManualSyncTest.syncNow(main);
        assertNull(prefs.getString("PREF_UNLOCK_CODE", null));
        // The invalid-code notice is posted under id 301.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(301);
        assertNotNull(notice);
        assertEquals(app.getString(R.string.notification_invalid_unlock_code), shadowOf(notice).getContentText().toString());
    }


    private void writeNews(String json) throws Exception {
        // Files.write truncates the file, so each call replaces the whole feed.
        Files.write(news.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

}
