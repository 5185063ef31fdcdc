/*
 * Checks the frames that the library's timer stores while recording is on. Image records must
 * match the stored JPEG bytes, the quality setting scales the frame, an unchanged screen is stored
 * only once, ignored views are blacked out and maps are drawn from their snapshot. A full folder
 * stores nothing, and manual recording decides over the recording flag. Stored frames are decoded
 * back and sampled at view centers.
 */
package pro.userx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;

import org.junit.Test;

import pro.userx.example.ExampleActivity;
import pro.userx.utils.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ScreenshotTest extends RecorderTestCase {

    @Test
    public void theTimerStoresFramesWithTheirImageRecordsAtTheSetQuality() throws Exception {
        UserXManager.setRecordingEnabled(true);
        UserXManager.setMediumQuality();
        ExampleActivity activity = resume();

        waitFor(() -> records("images").size() > 0);
        JsonObject image = records("images").get(0).getAsJsonObject();
        // The record's size must equal the number of stored bytes.
        assertEquals(Storage.readScreenshot(image.get("name").getAsString()).length, image.get("size").getAsLong());
        assertEquals(sessionId(), image.get("activityId").getAsString());
        // Medium quality gives a frame half the window's width, for example 480 for a 960 px decor
        // view.
        assertEquals(activity.getWindow().getDecorView().getWidth() / 2, lastFrame().getWidth());
    }

    @Test
    public void anUnchangedScreenIsStoredOnceUnlessAllFramesAreSaved() throws Exception {
        UserXManager.setRecordingEnabled(true);
        resume();
        waitFor(() -> records("images").size() > 0);
        // 2.5 s of real time with nothing changing still leaves only the first frame.
        keepRunning(2500);
        assertEquals(1, records("images").size());

        // With saveAllFrames on, the timer stores frames even though the screen stays the same.
        app.getSharedPreferences("pro.userx.settings", 0).edit().putBoolean("saveAllFrames", true).commit();
        waitFor(() -> records("images").size() >= 3);
    }

    @Test
    public void anIgnoredViewIsBlankedAndAMapShowsItsSnapshot() throws Exception {
        UserXManager.setRecordingEnabled(true);
        UserXManager.setHighQuality();
        ExampleActivity activity = resume();
        View button = activity.findViewById(ExampleActivity.BUTTON_ID);
        UserXManager.addIgnoredView(button);

        waitFor(() -> records("images").size() > 0);
        // JPEG colors drift, so colorAt rounds each channel before the comparison.
        assertEquals(Color.BLACK, colorAt(lastFrame(), button));

        UserXManager.removeIgnoredView(button);
        // The map set for the button's id is drawn from its snapshot in that spot, which is
        // expected to be green.
        UserXManager.setGoogleMap(ExampleActivity.BUTTON_ID, new GoogleMap());
        waitFor(() -> records("images").size() > 1);
        assertEquals(Color.GREEN, colorAt(lastFrame(), button));
    }

    @Test
    public void aFullFolderStoresNoFrames() throws Exception {
        UserXManager.setRecordingEnabled(true);
        // A limit of 1 leaves no room for any frame.
        UserXManager.setMaxFolderSize(1);
        resume();

        keepRunning(1500);
        assertEquals(0, records("images").size());
    }

    @Test
    public void manualRecordingDecidesOverRecordingEnabled() throws Exception {
        app.getSharedPreferences("pro.userx.settings", 0).edit().putBoolean("saveAllFrames", true).commit();
        resume();
        // The reset turns recording off, so even with saveAllFrames nothing is stored.
        keepRunning(1500);
        assertEquals(0, records("images").size());

        UserXManager.startManualRecording();
        waitFor(() -> records("images").size() > 0);

        UserXManager.stopManualRecording();
        UserXManager.setRecordingEnabled(true);
        // The 1.2 s lets any frame already under way land before counting; after that,
        // setRecordingEnabled(true) alone must add no frames.
        keepRunning(1200);
        int stored = records("images").size();
        keepRunning(1500);
        assertEquals(stored, records("images").size());
    }

    @Test
    public void captureScreenGivesTheWindow() {
        ExampleActivity activity = resume();

        // Unlike the timer frames at medium quality, this capture has the window's full width.
        Bitmap screen = UserXManager.captureScreen();

        assertNotNull(screen);
        assertEquals(activity.getWindow().getDecorView().getWidth(), screen.getWidth());
    }

    private static Bitmap lastFrame() {
        byte[] jpeg = Storage.readScreenshot(records("images").get(records("images").size() - 1).getAsJsonObject().get("name").getAsString());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * The frame's color at the view's center, rounded to full or no intensity per channel.
     */
    private static int colorAt(Bitmap frame, View view) {
        float[] center = center(view);
        // The center is cast to int to pick the pixel; the rounding turns a red of 200 into 255
        // and a red of 40 into 0.
        int pixel = frame.getPixel((int) center[0], (int) center[1]);
        return Color.rgb(Math.round(Color.red(pixel) / 255f) * 255, Math.round(Color.green(pixel) / 255f) * 255, Math.round(Color.blue(pixel) / 255f) * 255);
    }
}
