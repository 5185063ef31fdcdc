/*
 * Base for the library's tests. Before each test it clears the library's storage folder and waits
 * for the startup work of the example app. After each test it stops the timer, detaches the
 * lifecycle callbacks and receivers, and rewrites UserXManager's static fields by reflection.
 * Subclasses drive an ExampleActivity through its controller, advance the main looper in virtual
 * or real time, and read what the library stored through Storage, taking the last listed session
 * as the current one.
 */
package pro.userx;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.example.ExampleActivity;
import pro.userx.example.ExampleApplication;
import pro.userx.server.UploadService;
import pro.userx.server.model.response.VideoQuality;
import pro.userx.utils.Storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app, which starts the library in its onCreate. The library keeps its state in
 * static fields, which outlive one test: each test ends by setting them back. Frames are drawn
 * for real with the native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RecorderTestCase {

    protected Application app;

    protected ActivityController<ExampleActivity> controller;

    @Before
    public void awaitStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Files left in the base directory by an earlier test would otherwise show up in
        // sessionId() and records().
        deleteAll(new File(StorageManager.getBaseDir()));
        awaitBackgroundTasks();
    }

    @After
    public void resetLibrary() throws Exception {
        // The instance is null when the library never started or was already reset; the timer and
        // the lifecycle tracker exist only on a live instance.
        Object instance = field("instance").get(null);
        if (instance != null) {
            Method stopTimer = UserXManager.class.getDeclaredMethod("stopTimer");
            stopTimer.setAccessible(true);
            stopTimer.invoke(instance);
            app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) field("lifecycleTracker").get(instance));
        }
        // Receivers the library registered would otherwise still get the broadcasts that the next
        // test sends.
        shadowOf(app).clearRegisteredReceivers();
        ((AtomicBoolean) field("initialized").get(null)).set(false);
        set("instance", null);
        set("activityRequest", null);
        set("manualRecording", null);
        set("crashed", new AtomicBoolean(false));
        set("pendingRequests", new Vector<>());
        set("application", null);
        // The ignored views, screen name, recording flag, map and quality are put back through the
        // public setters, and the folder limit is set to 500 MiB.
        UserXManager.getIgnoredViews().clear();
        UserXManager.setScreenName(null);
        UserXManager.setRecordingEnabled(false);
        UserXManager.setGoogleMapWithDelay(-1, null, 1000);
        UserXManager.setVideoQuality(VideoQuality.LOW);
        set("maxFolderSize", 500L * 1024 * 1024);
        // The upload service keeps its background flag statically, and ServerTest changes it.
        UploadService.setAppInBackground(false);
    }

    @After
    public void removeCrashHandlers() {
        // The library installs its handler as the default and passes crashes on to the one before
        // it; clearing it keeps the chain from growing across tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Starts the library again, as a new process of the app would.
     */
    protected void restart() throws Exception {
        // Without the reset, the initialized flag from the application's own start would still be
        // set.
        resetLibrary();
        UserXManager.initialize(app, ExampleApplication.TOKEN);
        awaitBackgroundTasks();
    }

    /**
     * The library starts on the serial background executor: a task queued behind it runs once it
     * is done.
     */
    private static void awaitBackgroundTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after every task queued earlier on that executor has run; a
        // wait over 30 s fails the test.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    protected ExampleActivity resume() {
        // setup() creates, starts, resumes and makes the activity visible in one call.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The touch interceptors are attached 700 ms after the resume.
        idle(700);
        return controller.get();
    }

    /**
     * Stops the activity and lets the send that this schedules run.
     */
    protected void background() {
        controller.pause().stop();
        // The 4 s of virtual time must exceed the delay that the stop schedules.
        idle(4000);
    }

    protected static void idle(long millis) {
        // Moves the looper's virtual clock forward and runs every task that falls due in that
        // span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at most.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before idling, so one that already holds returns at once; the
        // 20 ms sleeps let other threads make progress between checks.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps the main looper running for the given real time.
     */
    protected static void keepRunning(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        // Unlike idle, real time passes here, for work on other threads or work that needs real
        // time to pass.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    protected static String sessionId() {
        List<String> ids = Storage.getSessionIds();
        // Returns null when nothing has been stored yet.
        return ids.isEmpty() ? null : ids.get(ids.size() - 1);
    }

    protected static JsonArray records(String kind) {
        String id = sessionId();
        // Without a session this yields an empty array, so size checks inside waitFor can poll
        // before the first session exists.
        return id == null ? new JsonArray() : Storage.readSession(id).getAsJsonArray(kind);
    }

    protected static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event enters at the decor view so it
        // passes through the window's whole hierarchy.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    protected static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // For example, a 100 x 40 view placed at (10, 200) on screen gives (60, 220).
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /**
     * The next service of that type that the app started, with the extra if one is given, run
     * until it stops itself.
     */
    protected void runStartedService(Class<? extends Service> type, String extra) throws Exception {
        Intent intent;
        do {
            // Intents that are skipped are taken off the queue too; the assertion fails once no
            // started intent is left.
            intent = shadowOf(app).getNextStartedService();
            assertTrue("no " + type.getSimpleName() + " started", intent != null);
        } while (!intent.getComponent().getClassName().equals(type.getName()) || extra != null && !intent.hasExtra(extra));
        // Flags 0 and start id 1 are passed; waitFor then keeps the looper running until the
        // service calls stopSelf.
        final Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    protected void setServerUrl(int port) {
        // commit writes synchronously, so the library sees the test server's port on its next
        // read.
        app.getSharedPreferences("pro.userx.settings", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", "http://127.0.0.1:" + port).commit();
    }

    private static Field field(String name) throws Exception {
        Field field = UserXManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static void deleteAll(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing directory, which ends the recursion
        // there; failed deletes are ignored.
        for (File child : files == null ? new File[0] : files) {
            deleteAll(child);
        }
        file.delete();
    }
}
