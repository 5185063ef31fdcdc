/*
 * Opens connections to the server from the serverUrl and token settings, and sends POST bodies
 * over them. Every URL is the base URL, then the path, then "?token=" with the URL-encoded token,
 * then the caller's query, so a non-empty query must start with "&".
 */
package pro.userx.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import pro.userx.utils.Logger;
import pro.userx.utils.Settings;

/**
 * Calls to the server at the serverUrl setting, each with the token.
 */
class ServerApi {

    private static final int TIMEOUT = 30000;

    static HttpURLConnection open(String path, String query) throws IOException {
        // Example: base B, path "/settings", token "a b" and query "&externalId=x" give
        // B/settings?token=a+b&externalId=x; the query is appended as given, without encoding.
        URL url = new URL(Settings.getServerUrl() + path + "?token=" + URLEncoder.encode(Settings.getToken(), "UTF-8") + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * The answer's status, or -1 when the server could not be reached.
     */
    static int post(String path, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = open(path, "");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } catch (IOException e) {
            Logger.error(">>>upload", e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
