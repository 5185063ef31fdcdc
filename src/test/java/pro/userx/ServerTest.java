/*
 * Starts a RecorderServer on a free port with a temporary data folder and points the library at
 * it. Each test then runs the download or upload service that the library started and checks the
 * result: settings download, refusal of an unknown token, upload of sessions with their frames,
 * excluded sessions, crash and icon uploads, and data kept on the device when the server refuses
 * or is down. Uploaded files are read back from the server's folder.
 */
package pro.userx;

import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import pro.userx.example.ExampleApplication;
import pro.userx.server.DownloadService;
import pro.userx.server.UploadService;
import pro.userx.utils.Settings;
import pro.userx.utils.Storage;
import server.RecorderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerTest extends RecorderTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecorderServer server;
    private File data;

    /**
     * Port 0 lets the server take any free port; the tokens are the ones it accepts, and with none
     * given every request is refused.
     */
    private void startServer(String... tokens) throws Exception {
        data = folder.getRoot();
        server = RecorderServer.start(0, data, tokens);
        setServerUrl(server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aResumeDownloadsTheSettingsAndTheLibraryFollowsThem() throws Exception {
        startServer(ExampleApplication.TOKEN);
        // The settings file that the server hands out turns manual recording on.
        Files.writeString(new File(data, "settings.json").toPath(), "{\"manualRecordingEnabled\":true}");
        resume();

        // The resume started this service; running it applies the settings before manual recording
        // is started.
        runStartedService(DownloadService.class, null);
        UserXManager.startManualRecording();

        assertEquals("USERX_MANUAL_VIDEO_RECORD_START", records("params").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void anUnknownTokenStopsTheRecording() throws Exception {
        // The server accepts only a different token, so the example's token is refused.
        startServer("another-token");
        resume();

        runStartedService(DownloadService.class, null);
        UserXManager.sendEvent("ignored");
        // After the refusal, the second resume adds no screen record.
        resume();

        assertFalse(Settings.isAllowed());
        assertEquals(0, records("params").size());
        assertEquals(1, records("screens").size());
    }

    @Test
    public void theBackgroundUploadsFinishedSessionsWithTheirRecordsAndFrames() throws Exception {
        startServer(ExampleApplication.TOKEN);
        UserXManager.setRecordingEnabled(true);
        resume();
        UserXManager.sendEvent("bought");
        waitFor(() -> records("images").size() > 0);
        String id = sessionId();
        String frame = records("images").get(0).getAsJsonObject().get("name").getAsString();

        // Backgrounding starts the upload, which is found by its EXCLUDED_SESSION_ID extra.
        background();
        runStartedService(UploadService.class, "EXCLUDED_SESSION_ID");

        // The server keeps each upload under sessions/ with the session id as the file name.
        JsonObject uploaded = JsonParser.parseString(Files.readString(new File(data, "sessions/" + id + ".json").toPath())).getAsJsonObject();
        assertEquals("bought", uploaded.getAsJsonArray("params").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(Settings.getExternalId(), uploaded.get("externalId").getAsString());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), uploaded.get("googleAid").getAsString());
        assertTrue(new File(data, "screenshots/" + frame).length() > 0);
        // After a successful upload the session and its frame are gone from the device, and
        // reading the missing frame gives no bytes.
        assertFalse(Storage.getSessionIds().contains(id));
        assertEquals(0, Storage.readScreenshot(frame).length);
    }

    @Test
    public void anUploadKeepsTheExcludedSessionAndStopsWhenTheAppResumes() throws Exception {
        startServer(ExampleApplication.TOKEN);
        resume();
        background();
        resume();

        // The app is in the foreground again, so this upload moves nothing and both sessions stay.
        runStartedService(UploadService.class, "EXCLUDED_SESSION_ID");
        assertEquals(2, Storage.getSessionIds().size());

        String current = sessionId();
        // With the app marked as in the background and the current session excluded, the upload
        // sends the rest and keeps only the current one.
        UploadService.setAppInBackground(true);
        app.startService(new Intent(app, UploadService.class).putExtra("EXCLUDED_SESSION_ID", current));
        runStartedService(UploadService.class, "EXCLUDED_SESSION_ID");
        assertEquals(List.of(current), Storage.getSessionIds());
    }

    @Test
    public void aCrashStoredByAnEarlierRunIsUploadedAtStart() throws Exception {
        startServer(ExampleApplication.TOKEN);
        resume();
        // Crashes through the handler the library installed; the crashed session stays stored for
        // the next start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String crashed = sessionId();

        // Drops the services started so far, so the next one found comes from the restart.
        shadowOf(app).clearStartedServices();

        restart();
        runStartedService(UploadService.class, "UPLOAD_CRASH");

        JsonObject uploaded = JsonParser.parseString(Files.readString(new File(data, "sessions/" + crashed + ".json").toPath())).getAsJsonObject();
        assertEquals(1, uploaded.getAsJsonArray("crashes").size());
        assertEquals(List.of(sessionId()), Storage.getSessionIds());
        // The restart opened a new session, and it is the only one left after the crash upload.
        assertFalse(crashed.equals(sessionId()));
    }

    @Test
    public void theIconGoesUpWhenTheServerAsksForIt() throws Exception {
        startServer(ExampleApplication.TOKEN);
        resume();
        runStartedService(DownloadService.class, null);
        // The downloaded settings ask for the icon.
        assertTrue(Settings.isIconUploadNeeded());

        background();
        runStartedService(UploadService.class, "UPLOAD_ICON");

        assertTrue(new File(data, "icon.png").length() > 0);
        assertFalse(Settings.isIconUploadNeeded());
    }

    @Test
    public void withTheServerRefusingOrDownTheDataStaysOnTheDevice() throws Exception {
        startServer();
        resume();
        background();
        runStartedService(UploadService.class, "EXCLUDED_SESSION_ID");
        assertEquals(1, Storage.getSessionIds().size());

        // With the server stopped the upload fails as well; nothing ever reached the sessions
        // folder.
        server.stop();
        resume();
        background();
        runStartedService(UploadService.class, "EXCLUDED_SESSION_ID");
        assertEquals(2, Storage.getSessionIds().size());
        assertFalse(new File(data, "sessions").exists());
    }
}
