/*
 * Fetches the server's settings for this device's externalId from the /settings path. On a 200
 * answer it parses the JSON with Gson into SettingsResponse and stores it through Settings.update.
 * IntentService handles requests on its worker thread, one at a time.
 */
package pro.userx.server;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import pro.userx.server.model.response.SettingsResponse;
import pro.userx.utils.Logger;
import pro.userx.utils.Settings;

/**
 * Downloads the server's settings off the main thread and stores them, then stops itself. A
 * failed call changes nothing.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Settings holds its preferences in a static field, so init runs first to make sure
        // getExternalId and ServerApi.open have something to read.
        Settings.init(this);
        HttpURLConnection connection = null;
        try {
            connection = ServerApi.open("/settings", "&externalId=" + Settings.getExternalId());
            if (connection.getResponseCode() == 200) {
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    Settings.update(new Gson().fromJson(reader, SettingsResponse.class));
                }
            }
        } catch (Exception e) {
            // Network, parsing and storage errors all end here and are only logged.
            Logger.error(">>>download", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
