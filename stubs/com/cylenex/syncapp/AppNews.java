package com.cylenex.syncapp;

import android.content.Context;

import c.t.t.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the maker's news feed: the news is read as JSON from the file that the system
 * property "onesync.news.file" names, with one key per field, e.g.
 * {"announceOneSyncV2": true, "unlockCode": "...", "unlockCodeValidity": "INVALID",
 * "nukeId": "...", "nukeIt": "nuke"}. No property or no file means no news.
 */
public class AppNews {
    private static AppNews news;
    private static boolean loaded;

    public boolean announceOneSyncV2;
    public String unlockCode;
    public String unlockCodeValidity;
    public String nukeId;
    public String nukeIt;

    /**
     * The news last read, or null when there is none. The first call reads it.
     */
    public static synchronized AppNews getAppNews() {
        if (!loaded) {
            news = read();
            loaded = true;
        }
        return news;
    }

    /**
     * Reads the news again.
     */
    public static synchronized void checkAppNews(Context context) {
        news = read();
        loaded = true;
    }

    private static AppNews read() {
        String path = System.getProperty("onesync.news.file");
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AppNews appNews = new AppNews();
            appNews.announceOneSyncV2 = json.optBoolean("announceOneSyncV2");
            appNews.unlockCode = optString(json, "unlockCode");
            appNews.unlockCodeValidity = optString(json, "unlockCodeValidity");
            appNews.nukeId = optString(json, "nukeId");
            appNews.nukeIt = optString(json, "nukeIt");
            return appNews;
        } catch (IOException | JSONException e) {
            AppLog.error("Failed to read the app news from {}", path, e);
            return null;
        }
    }

    /**
     * null when the key is missing or null.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
