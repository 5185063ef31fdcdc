/*
 * Drives the example activity and checks what the library writes into the stored session: screen
 * records, clicks and swipes, events and client params, crashes, network and manual recording
 * events with the battery level, and when a resume opens a new session. Tests poll records() with
 * waitFor wherever the library stores its data asynchronously.
 */
package pro.userx;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pro.userx.example.ExampleActivity;
import pro.userx.utils.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecordingTest extends RecorderTestCase {

    @Test
    public void resumeStoresASessionWithItsScreen() throws Exception {
        // Registering a name for an unrelated class leaves the record under the activity's class
        // name, as asserted below.
        UserXManager.addScreenName(String.class);
        // No session exists before the first resume, so there is no URL yet.
        assertNull(UserXManager.getSessionUrl());

        ExampleActivity activity = resume();

        waitFor(() -> records("screens").size() == 1);
        JsonObject screen = records("screens").get(0).getAsJsonObject();
        assertEquals(ExampleActivity.class.getName(), screen.get("screen").getAsString());
        assertEquals(String.valueOf(activity.getTitle()), screen.get("screenTitle").getAsString());
        assertEquals(sessionId(), screen.get("activityId").getAsString());
        // The session URL ends with the id of the stored session.
        assertTrue(UserXManager.getSessionUrl().endsWith(sessionId()));

        // A second screen record goes into the same session instead of starting a new one.
        UserXManager.addScreenNameForObject(activity);
        waitFor(() -> records("screens").size() == 2);
        assertEquals(1, Storage.getSessionIds().size());
    }

    @Test
    public void tapsAndSwipesAreStoredWithTheViewAndTheScreenName() throws Exception {
        UserXManager.setScreenName("Checkout");
        ExampleActivity activity = resume();
        View buttonView = activity.findViewById(ExampleActivity.BUTTON_ID);
        EditText field = new EditText(activity);
        field.setText("secret");
        ((ViewGroup) buttonView.getParent()).addView(field);
        // Lets a layout pass place the new field, so that center() gives its real position.
        idle(100);
        float[] button = center(buttonView);
        float[] text = center(field);

        // A down and an up on the same spot with no move between them is expected to count as a
        // tap.
        touch(activity, MotionEvent.ACTION_DOWN, button[0], button[1]);
        touch(activity, MotionEvent.ACTION_UP, button[0], button[1]);
        touch(activity, MotionEvent.ACTION_DOWN, text[0], text[1]);
        touch(activity, MotionEvent.ACTION_UP, text[0], text[1]);
        // Mostly horizontal: Y moves less than the 10 px threshold.
        touch(activity, MotionEvent.ACTION_DOWN, 20, 300);
        // X goes from 20 to 200 while Y changes by only 2, so the gesture gives one swipe and no
        // click.
        touch(activity, MotionEvent.ACTION_MOVE, 100, 301);
        touch(activity, MotionEvent.ACTION_UP, 200, 302);

        // Clicks are stored in tap order: the button first, then the field.
        waitFor(() -> records("clicks").size() == 2 && records("swipes").size() == 1);
        JsonObject click = records("clicks").get(0).getAsJsonObject();
        // The label is the button's text and the view name is its class name.
        assertEquals("Send event", click.get("viewLabel").getAsString());
        assertEquals("android.widget.Button", click.get("viewName").getAsString());
        assertEquals("Checkout", click.get("screenName").getAsString());
        // A tolerance of half a pixel covers float rounding of the stored coordinate.
        assertEquals(button[0], click.get("x").getAsFloat(), 0.5);
        // A text field's typed text is not taken as its label.
        JsonObject fieldClick = records("clicks").get(1).getAsJsonObject();
        assertEquals("android.widget.EditText", fieldClick.get("viewName").getAsString());
        assertEquals("", fieldClick.get("viewLabel").getAsString());
        JsonObject swipe = records("swipes").get(0).getAsJsonObject();
        assertEquals(20, swipe.get("startX").getAsFloat(), 0.5);
        assertEquals(200, swipe.get("endX").getAsFloat(), 0.5);
        // The tap also reached the button, whose click sends an event.
        waitFor(() -> names(records("params")).contains("example_button"));
    }

    @Test
    public void eventsGivenBeforeAndAfterTheSessionStartAreStoredInIt() throws Exception {
        // These two are given before any session exists, yet the assertions show they are kept and
        // stored in the first session, in call order.
        UserXManager.sendEvent("opened");
        UserXManager.addClientParam("login", "user", "ann");
        resume();
        HashMap<String, String> cart = new HashMap<>();
        cart.put("items", "3");
        UserXManager.addClientParams("cart", cart);
        // A single entry passed through the varargs method.
        UserXManager.addClientParamEntries("pay", new AbstractMap.SimpleEntry<>("sum", "9"));

        JsonArray params = records("params");
        // The names follow call order whether the call came before or after the resume.
        assertEquals(List.of("opened", "login", "cart", "pay"), names(params));
        assertEquals("ann", params.get(1).getAsJsonObject().getAsJsonObject("params").get("user").getAsString());
        assertEquals("3", params.get(2).getAsJsonObject().getAsJsonObject("params").get("items").getAsString());
        assertEquals("9", params.get(3).getAsJsonObject().getAsJsonObject("params").get("sum").getAsString());
        // Every record carries the id of the current session.
        for (int i = 0; i < params.size(); i++) {
            assertEquals(sessionId(), params.get(i).getAsJsonObject().get("activityId").getAsString());
        }
    }

    @Test
    public void anUncaughtExceptionIsStoredAsACrashAndReachesThePreviousHandler() throws Exception {
        final List<Throwable> previous = new ArrayList<>();
        // Installed before the restart, so that the library, when it starts again, finds it as the
        // previous handler and passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        restart();
        resume();
        IllegalStateException crash = new IllegalStateException("boom");

        // Calls the handler that the library installed directly, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(List.of(crash), previous);
        JsonObject stored = records("crashes").get(0).getAsJsonObject();
        assertTrue(stored.get("stackTrace").getAsString().contains("IllegalStateException: boom"));
        assertEquals(36, stored.get("sessionId").getAsString().length());
        // Nothing more is recorded in a crashed process.
        UserXManager.sendEvent("after");
        assertEquals(0, records("params").size());
    }

    @Test
    public void networkChangesAndManualRecordingAreRecordedAsEventsWithTheBatteryLevel() throws Exception {
        // Turns on manual recording in the settings the library reads.
        app.getSharedPreferences("pro.userx.settings", 0).edit().putBoolean("manualRecordingEnabled", true).commit();
        // A level of 150 on a scale of 200 is 75 percent, the battery value expected on each
        // record.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // idle(0) delivers the sticky broadcast that is already queued.
        idle(0);
        // The level is read once, when the library starts.
        restart();
        resume();

        // No network is set up as active, so the change is recorded with the value NONE.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        UserXManager.startManualRecording();
        UserXManager.stopManualRecording();

        waitFor(() -> records("params").size() == 3);
        assertEquals(List.of("USERX_NETWORK_TYPE", "USERX_MANUAL_VIDEO_RECORD_START", "USERX_MANUAL_VIDEO_RECORD_STOP"), names(records("params")));
        assertEquals("NONE", records("params").get(0).getAsJsonObject().getAsJsonObject("params").get("value").getAsString());
        assertEquals(75, records("params").get(0).getAsJsonObject().get("battery").getAsInt());
        // The stop event saves the session while manual mode is still on; the pause saves it off.
        assertTrue(Storage.readSession(sessionId()).getAsJsonObject("session").get("manualMode").getAsBoolean());
        controller.pause();
        assertFalse(Storage.readSession(sessionId()).getAsJsonObject("session").get("manualMode").getAsBoolean());
    }

    @Test
    public void onlyAResumeAfterMoreThanThreeSecondsInTheBackgroundStartsANewSession() throws Exception {
        resume();
        // A stop followed at once by a resume, with no time passing, keeps the same session.
        controller.pause().stop();
        resume();
        assertEquals(1, Storage.getSessionIds().size());

        controller.pause().stop();
        // 3100 ms of real time exceeds the three seconds, so the next resume opens a second
        // session.
        keepRunning(3100);
        resume();
        assertEquals(2, Storage.getSessionIds().size());
    }

    /**
     * Collects each param record's name in stored order.
     */
    private static List<String> names(JsonArray params) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            names.add(params.get(i).getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
