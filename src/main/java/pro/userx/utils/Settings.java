/*
 * Keeps the library's configuration in one private SharedPreferences file, read and written
 * through static methods over a shared static field. init must run with a non-null context before
 * any other method, since each of them reads that field. On first run, init also creates a random
 * externalId that later runs reuse. update stores the server's answer in one batch, and the
 * getters' defaults apply until that answer is first stored.
 */
package pro.userx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import pro.userx.server.model.response.SettingsResponse;

/**
 * The library's settings, kept in SharedPreferences.
 */
public class Settings {

    private static final String PREFERENCES = "pro.userx.settings";
    private static final String SERVER_URL = "serverUrl";
    private static final String TOKEN = "token";
    private static final String EXTERNAL_ID = "externalId";
    private static final String LAST_DOWNLOAD_TIME = "lastDownloadTime";
    private static final String VIDEO_QUALITY = "videoQuality";
    private static final String MAX_FOLDER_SIZE = "maxFolderSize";
    private static final String ALLOWED = "allowed";
    private static final String ACTIVE = "active";
    private static final String SDK_ENABLED = "sdkEnabled";
    private static final String INTERVAL = "interval";
    private static final String SAVE_ALL_FRAMES = "saveAllFrames";
    private static final String MANUAL_RECORDING_ENABLED = "manualRecordingEnabled";
    private static final String ICON_UPLOAD_NEEDED = "iconUploadNeeded";

    /**
     * Null until init gets a context; calling init with null leaves it as it was.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The id is created only when none is stored, so it stays the same across launches, and
        // later init calls from any component reuse it.
        if (!preferences.contains(EXTERNAL_ID)) {
            // apply writes to disk in the background, but the in-memory value is visible to
            // getExternalId at once.
            preferences.edit().putString(EXTERNAL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public static String getServerUrl() {
        return preferences.getString(SERVER_URL, "https://console.recorder.example/api");
    }

    public static String getToken() {
        // Null until setToken is called.
        return preferences.getString(TOKEN, null);
    }

    public static void setToken(String token) {
        preferences.edit().putString(TOKEN, token).apply();
    }

    public static String getExternalId() {
        return preferences.getString(EXTERNAL_ID, null);
    }

    public static long getLastDownloadTime() {
        // 0 until setLastDownloadTime stores a time.
        return preferences.getLong(LAST_DOWNLOAD_TIME, 0);
    }

    public static void setLastDownloadTime(long time) {
        preferences.edit().putLong(LAST_DOWNLOAD_TIME, time).apply();
    }

    public static void setVideoQuality(int quality) {
        preferences.edit().putInt(VIDEO_QUALITY, quality).apply();
    }

    public static void setMaxFolderSize(long size) {
        preferences.edit().putLong(MAX_FOLDER_SIZE, size).apply();
    }

    public static boolean isAllowed() {
        // The defaults are permissive: allowed, active and sdkEnabled read true before any server
        // answer is stored, while saveAllFrames, manual recording and icon upload read false.
        return preferences.getBoolean(ALLOWED, true);
    }

    public static boolean isActive() {
        return preferences.getBoolean(ACTIVE, true);
    }

    public static boolean isSdkEnabled() {
        return preferences.getBoolean(SDK_ENABLED, true);
    }

    public static int getInterval() {
        // Reads 1 until the server sends an interval.
        return preferences.getInt(INTERVAL, 1);
    }

    public static boolean isSaveAllFrames() {
        return preferences.getBoolean(SAVE_ALL_FRAMES, false);
    }

    public static boolean isManualRecordingEnabled() {
        return preferences.getBoolean(MANUAL_RECORDING_ENABLED, false);
    }

    public static boolean isIconUploadNeeded() {
        return preferences.getBoolean(ICON_UPLOAD_NEEDED, false);
    }

    public static void setIconUploadNeeded(boolean needed) {
        preferences.edit().putBoolean(ICON_UPLOAD_NEEDED, needed).apply();
    }

    /**
     * Stores what the server's settings say.
     */
    public static void update(SettingsResponse settings) {
        // All seven values go through one editor, so they are committed together; a field the
        // server left out arrives as false or 0 and overwrites the earlier value.
        preferences.edit()
                .putBoolean(ALLOWED, settings.allowed)
                .putBoolean(ACTIVE, settings.active)
                .putBoolean(SDK_ENABLED, settings.sdkEnabled)
                .putInt(INTERVAL, settings.interval)
                .putBoolean(SAVE_ALL_FRAMES, settings.saveAllFrames)
                .putBoolean(MANUAL_RECORDING_ENABLED, settings.manualRecordingEnabled)
                .putBoolean(ICON_UPLOAD_NEEDED, settings.iconUploadNeeded)
                .apply();
    }
}
