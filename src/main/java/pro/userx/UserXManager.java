/*
 * Records a user session in an Android app. It follows activity lifecycle callbacks to start
 * sessions, and it wraps each window's callback so touches become click and swipe events. It also
 * queues periodic redraw events that lead to screenshots. Touch events and redraw events pass
 * through two bounded queues to two background threads, EventSaver and ImageSaver, which write
 * them through Storage under the id of the shared static activityRequest. Client params raised
 * before any session exists wait in pendingRequests until a resume flushes them. initialize must
 * come first, and its background initSdk builds the single instance, chains the crash handler and
 * registers receivers.
 */
package pro.userx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.instacart.library.truetime.TrueTime;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.utils.AppContext;
import pro.userx.utils.Clock;
import pro.userx.utils.Logger;
import pro.userx.utils.ScreenCapture;
import pro.userx.utils.Settings;
import pro.userx.utils.Storage;
import pro.userx.utils.ViewFinder;
import pro.userx.server.DownloadService;
import pro.userx.server.UploadService;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.NetworkType;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.request.SwipeRequest;
import pro.userx.server.model.response.VideoQuality;

public class UserXManager {

    static {
        // Runs when the class is first loaded, before initialize can store an application, so
        // getApplication falls back to the reflective lookup here; any failure is printed and
        // loading continues.
        try {
            Settings.init(getApplication());
            StorageManager.getInstance(getApplication());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Handler() binds to the looper of the thread that first loads the class and throws on a
        // thread without one; mainHandler later carries the delayed background send posted by
        // scheduleSend.
        mainHandler = new Handler();
    }

    /**
     * The single manager, built by initSdk; static helpers such as startManualRecording reach its
     * queues and tracker through it.
     */
    private static UserXManager instance;
    /**
     * -1 means no map container; setGoogleMapWithDelay enables the map only for ids of 0 or more.
     */
    private static int containerId = -1;
    private static long googleMapDelay = 1000;
    /**
     * Held weakly so the manager does not keep the Application alive; when empty, getApplication
     * asks ActivityThread instead.
     */
    private static WeakReference<Application> application;
    private static Object googleMap;
    private static boolean googleMapEnabled = false;
    private static boolean enabled = true;
    private static boolean layoutDetection = false;
    private static boolean recordingEnabled = false;
    private static boolean redrawPaused = false;
    private static boolean uploadEnabled = false;
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes; ImageSaver stops taking frames once Storage reports a
     * folder at or above this size.
     */
    private static long maxFolderSize = 500 * 1024 * 1024;
    /**
     * A value of 0 or less makes ImageSaver take the interval from Settings instead.
     */
    private static long interval = -1;
    private static VideoQuality videoQuality = VideoQuality.LOW;
    /**
     * One random id per process run, not per session; crash records and the crash-report link
     * carry it.
     */
    private static String sessionId = UUID.randomUUID().toString();
    /**
     * Set by the first initialize call, so later calls only warn.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True between a MOVE and the next non-move touch event; sendRedraw skips redraws while it is
     * set unless redraws are paused.
     */
    private static AtomicBoolean touchMoving = new AtomicBoolean(false);
    /**
     * The current session; null until a lifecycle check or backgrounding creates one, and most
     * save paths require it.
     */
    private static ActivityRequest activityRequest;
    /**
     * Client params raised before any session exists; sendPendingRequests stamps them with the
     * session id and saves them on resume.
     */
    private static Vector<ClientParamsRequest> pendingRequests = new Vector<>();
    private static Vector<WeakReference<View>> ignoredViews = new Vector<>();
    private static AtomicInteger counter = new AtomicInteger(1);
    private static WeakReference<Activity> topActivity;
    private static int batteryLevel = 0;
    private static String screenName;
    private static String googleAdId;
    private static Handler mainHandler;

    /**
     * Null until startManualRecording or stopManualRecording runs; createActivityRequest copies
     * its value into each new session only when it is set.
     */
    private static AtomicBoolean manualRecording = null;
    /**
     * Becomes true after a recorded crash, which makes canSend false for the rest of the process.
     */
    private static AtomicBoolean crashed = new AtomicBoolean(false);
    private Timer timer;
    private TimerTask timerTask;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Bounded to 1000 events; touch handling fills it and EventSaver drains it on its own thread.
     */
    private BlockingQueue<InteractionEvent> clickQueue = new ArrayBlockingQueue<InteractionEvent>(1000);
    /**
     * Redraw requests for ImageSaver; enqueueRedraw drops requests rather than let fewer than 100
     * slots remain.
     */
    private BlockingQueue<InteractionEvent> redrawQueue = new ArrayBlockingQueue<InteractionEvent>(1000);
    /**
     * Timer-thread state: the last view-tree hash seen and the time of the last check.
     */
    long lastViewHash = 0;
    long lastCheckTime = 0;
    /**
     * Posted by scheduleSend 4000 ms after the last activity stops, and run on mainHandler's
     * thread.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(">>>>send", "TIMER");
            UserXManager.this.onAppBackgrounded(getApplication());
        }
    };
    private LifecycleTracker lifecycleTracker;
    private EventSaver clickSaver;
    private ImageSaver imageSaver;

    /**
     * Starts both saver threads first, so the queues are drained from the outset, then registers
     * the lifecycle callbacks. If an activity is already in front, its resume happened before
     * registration, so it is replayed to start a session and schedule the hooks.
     */
    private UserXManager(Application application) {
        lifecycleTracker = new LifecycleTracker();
        clickSaver = new EventSaver(clickQueue);
        imageSaver = new ImageSaver(redrawQueue);
        new Thread(clickSaver).start();
        new Thread(imageSaver).start();
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        Activity currentActivity = getCurrentActivity();
        if (!lifecycleTracker.isResumed() && currentActivity != null) {
            lifecycleTracker.onActivityResumed(currentActivity);
        }

        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void onLowMemory() {

            }

            @Override
            public void onTrimMemory(int level) {
                // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, so it is
                // treated as the app going to the background.
                if (level == TRIM_MEMORY_UI_HIDDEN) { //send data
                    Logger.debug(">>>>send", "TRIM");
                    UserXManager.this.onAppBackgrounded(application);
                }
            }
        });
    }

    public static boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * Reflective lookup through the hidden ActivityThread.currentApplication; returns null if the
     * class or method cannot be reached.
     */
    private static Application currentApplication() {
        Application application = null;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Exception e) {
            //ignore
        }
        return application;
    }

    /**
     * Runs on AsyncTask's serial executor, not the caller's thread. The cached time is cleared
     * first so the NTP query runs again, with a 4000 ms connection timeout and the result cached
     * in shared preferences; failures are only logged.
     */
    private static void syncTrueTime() {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("syncTime>>>>", "start");
                    long starttime = System.currentTimeMillis();
                    TrueTime.clearCachedInfo();
                    TrueTime.build().withNtpHost("console.recorder.example").withConnectionTimeout(4000).withSharedPreferencesCache(getApplication()).initialize();
                    Logger.debug("syncTime>>>>", " " + String.valueOf(System.currentTimeMillis() - starttime));
                } catch (Exception e) {
                    Logger.error("syncTime>>>>", e);
                }
            }
        });
    }

    /**
     * Keeps the handler installed before this one, so handleUncaughtException can pass each crash
     * on to it after writing its own record.
     */
    private void installCrashHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);


            }
        });
    }

    /**
     * Resolved by reflection: if the class or method is absent, the exception is logged and
     * googleAdId stays null, so later uploads pass null. The call blocks, and initSdk runs it on a
     * background thread.
     */
    private static void loadGoogleAdId() {
        try {
            Method method = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            method.setAccessible(true);
            Object info = method.invoke(null, getApplication());
            googleAdId = String.valueOf(Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info")
                    .getDeclaredMethod("getId").invoke(info));
        } catch (Exception e) {
            Logger.error("initGoogleAid", e);
        }
    }

    /**
     * Flushes params buffered before a session existed: each gets the current session id and is
     * saved, the buffer is replaced by an empty vector, then the session record is saved. Without
     * a session nothing happens and the buffer is kept; the resume caller checks canSend first.
     */
    private void sendPendingRequests() {
        try {
            if (hasActivityRequest()) {

                for (ClientParamsRequest request : pendingRequests) {
                    request.setActivityId(activityRequest.getId());
                    Storage.saveClientParams(activityRequest.getId(), request);
                }
                pendingRequests = new Vector<>();
                Storage.saveActivity(activityRequest);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sending needs the permission and active flags from Settings and no crash recorded in this
     * process.
     */
    private static boolean canSend() {
        return Settings.isAllowed() && Settings.isActive() && !crashed.get();
    }

    /**
     * Cancels any earlier timer, so only one runs. The task first fires 700 ms after start and
     * then every 300 ms on the Timer's thread. On each tick where sending is allowed, it hashes
     * the current activity's views, re-attaches hooks on the main thread when the hash changed,
     * and then asks for a redraw.
     */
    private void startTimer() {
        stopTimer();
        timerTask = new TimerTask() {
            public void run() {
                try {
                    if (canSend()) {
                        long startTime = System.currentTimeMillis();
                        // The hash is recomputed only when more than 100 ms passed since the
                        // previous tick.
                        if (startTime - lastCheckTime > 100) {
                            long newHash = ViewFinder.getViewsHash(getCurrentActivity());
                            if (lastViewHash != newHash) {
                                // Window callbacks are replaced on the main thread, which dispatches touches.
                                lifecycleTracker.handler.post(new Runnable() {
                                    public void run() {
                                        lifecycleTracker.attachTouchListeners();
                                    }
                                });
                            }
                            lastViewHash = newHash;
                        }
                        lastCheckTime = startTime;
                        UserXManager.this.sendRedraw();
                        Logger.debug(">>>>>>>>>>>>>>timt3", "" + (System.currentTimeMillis() - startTime));
                    }
                } catch (Throwable e) {
                    //ignore
                }
            }
        };
        // A fresh Timer each time, since a cancelled Timer cannot schedule again.
        timer = new Timer();
        if (getInterval() > 0) {
            getInterval();
        } else {
            Settings.getInterval();
        }
        timer.schedule(timerTask, 700, 300);
    }

    /**
     * Both the task and its Timer are cancelled; cancelling the Timer also ends its thread.
     */
    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Removing the runnable first keeps at most one delayed send pending; each call restarts the
     * 4000 ms wait.
     */
    private void scheduleSend() {
        cancelSend();
        mainHandler.postDelayed(sendRunnable, 4000);
    }

    private void cancelSend() {
        mainHandler.removeCallbacks(sendRunnable);
    }

    /**
     * Starts a new session; a manual-recording choice made earlier carries over to it.
     */
    private static void createActivityRequest() {
        activityRequest = ActivityRequest.create();
        if (manualRecording != null) {
            activityRequest.setManualMode(manualRecording.get());
        }
    }

    private static boolean hasActivityRequest() {
        return activityRequest != null;
    }

    /**
     * A redraw is queued when no finger is moving, or at any time while redraws are paused; touch
     * handling queues its own redraw when movement ends.
     */
    private void sendRedraw() {
        try {
            if (!touchMoving.get() || redrawPaused) {
                Logger.debug("onRedraw", "onRedraw");
                enqueueRedraw(activityRequest, redrawQueue, lifecycleTracker.isKeyboardShown(), 0);

            }
        } catch (Exception e) {
            Logger.error("add task", e);
        }
    }

    /**
     * Prefers the Application passed to initialize while it is still reachable, else the
     * reflective lookup, which may return null.
     */
    public static Application getApplication() {
        if (application != null && application.get() != null) {
            return application.get();
        } else {
            return currentApplication();
        }
    }

    public static void setInterval(int interval) {
        UserXManager.interval = interval;
    }

    /**
     * Set google map view with default delay
     *
     * @param containerId
     * @param googleMap
     */
    public static void setGoogleMap(int containerId, Object googleMap) {
        setGoogleMapWithDelay(containerId, googleMap, 1000);
    }

    /**
     * Set google map view with custom delay
     *
     * @param containerId
     * @param googleMap
     * @param delay       mls
     */
    public static void setGoogleMapWithDelay(int containerId, Object googleMap, long delay) {
        // The values are stored even when invalid, but googleMapEnabled is reset first, so a bad
        // call turns off a map set earlier. Example: containerId 5 with a GoogleMap instance
        // enables it; containerId -1, a null map or any other object type leaves it off with a
        // warning.
        UserXManager.containerId = containerId;
        UserXManager.googleMap = googleMap;
        UserXManager.googleMapDelay = delay;
        UserXManager.googleMapEnabled = false;
        if (containerId <= -1 || googleMap == null) {
            Logger.warn("containerId is not valid or googleMap is null");
        } else {
            if (!googleMap.getClass().getName().equals("com.google.android.gms.maps.GoogleMap")) {
                Logger.warn("googleMap must be of type GoogleMap");
            } else {
                UserXManager.googleMapEnabled = true;

            }
        }
    }

    /**
     * set max video folder size
     *
     * @param maxFolderSize default 500MB
     */
    public static void setMaxFolderSize(long maxFolderSize) {
        // Kept both here, where ImageSaver reads it, and in Settings.
        UserXManager.maxFolderSize = maxFolderSize;
        Settings.setMaxFolderSize(maxFolderSize);
    }

    /**
     * Only the first call does any work, and the flag is set before that work, so calling again
     * does not retry a failed initSdk. TrueTime sync and initSdk both run on background threads,
     * so this returns at once, before the manager is ready.
     */
    public static void initialize(final Application application, final String token) {
        Logger.info("Start initialization");
        if (!initialized.get()) {
            initialized.set(true);

            // A null application is accepted; getApplication then relies on the reflective lookup.
            if (application != null) {
                UserXManager.application = new WeakReference<>(application);
            }

            syncTrueTime();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    initSdk(token);
                }
            });

        } else {
            Logger.warn("SessionRecorder already initialized");
        }
    }

    /**
     * Starts UploadService with the UPLOAD_CRASH flag set; errors from startService are logged,
     * not thrown.
     */
    private static void startCrashUpload(Context context) {
        try {
            Intent serviceIntent = new Intent(context, UploadService.class);
            serviceIntent.putExtra("UPLOAD_CRASH", true);
            context.startService(serviceIntent);
        } catch (Exception e) {
            Logger.error(">>>upload", e);
        }
    }

    /**
     * EXCLUDED_SESSION_ID names the session to leave out; onAppBackgrounded passes null when
     * nothing is still queued.
     */
    private static void startUpload(Context context, String sessionId, String googleAid) {
        try {
            Intent serviceIntent = new Intent(context, UploadService.class);
            serviceIntent.putExtra("EXCLUDED_SESSION_ID", sessionId);
            serviceIntent.putExtra("GOOGLE_AID", googleAid);
            context.startService(serviceIntent);
        } catch (Exception e) {
            Logger.error(">>>upload", e);
        }
    }

    /**
     * Removing first keeps one entry per view and also prunes entries whose views were collected.
     * Views are held weakly so the list does not keep them alive; null is not added.
     */
    public static void addIgnoredView(View view) {
        removeIgnoredView(view);
        if (view != null) {
            ignoredViews.add(new WeakReference<>(view));
        }
    }

    /**
     * The screen is paired with the class of the activity now in front, or null if none; it is
     * saved only while a session exists and sending is allowed.
     */
    public static void addScreenName(Class screen) {
        Activity activity = getCurrentActivity();
        Class activityClass = activity == null ? null : activity.getClass();

        sendScreenName(new ScreenNameRequest(null, screen, activityClass));
    }

    public static void addScreenNameWithTitle(Class screen, String screenTitle) {
        Activity activity = getCurrentActivity();
        Class activityClass = activity == null ? null : activity.getClass();
        sendScreenName(new ScreenNameRequest(null, screen, screenTitle, activityClass, null));
    }

    /**
     * All four values are used as given, without looking up the current activity.
     */
    public static void addScreenNameFull(Class screen, String screenTitle, Class screenActivity, String activityTitle) {
        sendScreenName(new ScreenNameRequest(null, screen, screenTitle, screenActivity, activityTitle));
    }

    public static void addScreenNameForObject(Object object) {
        addScreenNameForTarget(object, null);
    }

    /**
     * Sends one analytics event through the given tracker, with category "SessionRecorder", action
     * "Init" and a custom dimension at index holding this device's console link. Every step is
     * reflective, so a missing library or a wrong tracker type is only logged.
     */
    public static void initGoogleAnalytics(Object tracker, int index) {
        try {
            Settings.init(getApplication());
            String url = "https://console.recorder.example/console/videosessions/byDevice?externalId=" + Settings.getExternalId();
            Class eventBuilder = Class.forName("com.google.android.gms.analytics.HitBuilders$EventBuilder");
            Object builder = eventBuilder.getConstructor(String.class, String.class).newInstance("SessionRecorder", "Init");
            builder = eventBuilder.getMethod("setCustomDimension", int.class, String.class).invoke(builder, index, url);
            Object map = eventBuilder.getMethod("build").invoke(builder);
            Class trackerClass = Class.forName("com.google.android.gms.analytics.Tracker");
            trackerClass.getDeclaredMethod("send", Map.class).invoke(tracker, map);
            Logger.debug("initGoogleAnalytics", "yes");
        } catch (Exception e) {
            Logger.error("initGoogleAnalytics", e);
        }
    }

    /**
     * object must not be null. Its activity comes from the object itself when it is an Activity,
     * from a platform Fragment, or from a support-library Fragment found by reflection. For any
     * other object the reflective call fails, the error is ignored and the activity class is null.
     * name is saved as the screen title.
     */
    public static void addScreenNameForTarget(Object object, String name) {
        Activity activity = null;
        Class objectClass = object.getClass();
        if (object instanceof Activity) {
            activity = (Activity) object;
        } else if (object instanceof Fragment) {
            activity = ((Fragment) object).getActivity();
        } else {

            try {
                Class fragmentClass = Class.forName("android.support.v4.app.Fragment");
                Method getActivity = fragmentClass.getDeclaredMethod("getActivity");
                activity = (Activity) getActivity.invoke(object);
            } catch (Exception e) {
                //ignore
            }
        }
        Class activityClass = activity == null ? null : activity.getClass();
        Logger.debug(">>>>>>>addScreenName", objectClass + ";" + activityClass);
        sendScreenName(new ScreenNameRequest(null, objectClass, name, activityClass, null));
    }


    /**
     * Read by EventSaver when it saves each click, so a click is labelled with the name current at
     * save time, not at touch time.
     */
    public static void setScreenName(String name) {
        UserXManager.screenName = name;
    }

    /**
     * ad named value params to current session
     *
     * @param name  event name
     * @param key   parameter key
     * @param value parameter value
     */
    public static void addClientParam(String name, String key, String value) {
        // Device state and battery level are captured now, so a request buffered before a session
        // still carries the values from the time of this call.
        sendClientParams(new ClientParamsRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), null, name, key, value));
    }

    /**
     * ad named value params to current session
     *
     * @param name event name
     * @param map  parameter map
     */
    public static void addClientParams(String name, HashMap<String, String> map) {
        sendClientParams(new ClientParamsRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), null, name, map));
    }

    /**
     * add named value params to current session
     *
     * @param name  event name
     * @param pairs parameters
     */
    @SafeVarargs
    public static void addClientParamEntries(String name, Map.Entry<String, String>... pairs) {
        sendClientParams(new ClientParamsRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), null, name, pairs));
    }

    /**
     * Records the crash only when recording is enabled, sending is allowed and a session exists.
     * The crash flag then blocks all later sends in this process. Afterwards the handler installed
     * before this one receives the crash, so the process ends as it would without this hook.
     * Throwables raised here are swallowed.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        try {
            if (enabled && UserXManager.canSend() && activityRequest != null) {
                crashed = new AtomicBoolean(true);
                Logger.error("init exception handler", e);
                Storage.saveCrash(activityRequest.getId(), new SingleCrashRequest(Log.getStackTraceString(e), sessionId));
                Storage.saveActivity(activityRequest);
            }
            defaultExceptionHandler.uncaughtException(thread, e);
        } catch (Throwable t) {
            //ignore

        }

    }

    /**
     * Puts a REDRAW event stamped with Clock.now() only while more than 100 slots remain, so put
     * is always called with room to spare. Example: with capacity 1000, requests are dropped once
     * 900 events are waiting. Errors such as an interrupt during put are printed.
     */
    public static void enqueueRedraw(ActivityRequest request, BlockingQueue queue, boolean keyboardShown, long delay) {
        try {
            if (queue.remainingCapacity() > 100) {
                queue.put(new InteractionEvent(request, EventType.REDRAW, Clock.now(), keyboardShown));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Without a session the request is buffered for sendPendingRequests whether or not sending is
     * allowed. With a session it is saved now if sending is allowed, and otherwise dropped.
     */
    private static void sendClientParams(ClientParamsRequest clientParams) {
        if (!hasActivityRequest()) {
            pendingRequests.add(clientParams);
        } else {
            if (canSend()) {
                clientParams.setActivityId(activityRequest.getId());
                Storage.saveClientParams(activityRequest.getId(), clientParams);
                Storage.saveActivity(activityRequest);
            }
        }
    }

    /**
     * Recorded only once a session exists; unlike other params it is not buffered before that.
     */
    public static void sendNetworkType(NetworkType type) {
        if (hasActivityRequest()) {
            addClientParam("USERX_NETWORK_TYPE", "value", type.toString());
        }
    }

    /**
     * Screen names are not buffered: without a session, or when sending is not allowed, the
     * request is dropped.
     */
    private static void sendScreenName(ScreenNameRequest screenNameRequest) {
        if (!hasActivityRequest()) {
            Logger.debug(">>>>>>>addScreenName", "You must initialize SessionRecorder");
            Logger.warn("You must initialize SessionRecorder ");
        } else if (canSend()) {
            Logger.debug(">>>>>>>addScreenName", "ok");
            screenNameRequest.setActivityId(activityRequest.getId());
            Storage.saveScreenName(activityRequest.getId(), screenNameRequest);
            Storage.saveActivity(activityRequest);
        }

    }

    static void setVideoQuality(VideoQuality videoQuality) {
        UserXManager.videoQuality = videoQuality;
        Settings.setVideoQuality(videoQuality.getValue());
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Same contract as addIgnoredView, applied to several views at once.
     */
    public static void addIgnoredViews(View... views) {
        removeIgnoredViews(views);
        for (View view : views) {
            ignoredViews.add(new WeakReference<>(view));
        }

    }


    public static Activity getCurrentActivity() {
        return AppContext.getCurrentActivity();
    }

    public static void setBatteryLevel(int level) {
        UserXManager.batteryLevel = level;
    }

    private static void startIconUpload(Context context) {
        try {
            Intent serviceIntent = new Intent(context, UploadService.class);
            serviceIntent.putExtra("UPLOAD_ICON", true);
            context.startService(serviceIntent);
        } catch (Exception e) {
            Logger.error(">>>upload", e);
        }
    }

    /**
     * Removes each entry whose referent is this view or has been collected; passing null therefore
     * only prunes collected entries.
     */
    public static void removeIgnoredView(View view) {
        Vector<WeakReference<View>> ignoredViews = getIgnoredViews();
        for (Iterator<WeakReference<View>> it = ignoredViews.iterator(); it.hasNext(); ) {
            View v = it.next().get();
            if (v == null || v == view) {
                it.remove();
            }
        }
    }

    public static void sendEvent(String name) {
        sendClientParams(new ClientParamsRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), null, name));
    }

    public static void setLayoutDetection(boolean val) {
        layoutDetection = val;
    }

    public static void removeIgnoredViews(View... views) {
        for (View view : views) {
            removeIgnoredView(view);
        }
    }

    private void startDownload(Context context) {
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (Exception e) {
            Logger.error(">>>download", e);
        }
    }

    public static void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
    }


    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Runs on an AsyncTask thread. It clears any crash flag, configures Settings with the token
     * and loads the advertising id. It then builds the manager, which starts its saver threads and
     * lifecycle hooks. Last, it chains the crash handler, starts the crash upload and registers
     * the battery and connectivity receivers. An exception at any step skips the steps after it
     * and is only logged.
     */
    private static void initSdk(final String token) {
        try {
            crashed = new AtomicBoolean(false);
            final Application application = getApplication();
            Settings.init(application);
            Settings.setToken(token);
            loadGoogleAdId();
            instance = new UserXManager(application);
            instance.installCrashHandler();
            startCrashUpload(application);

            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver unregisters itself on its first broadcast, so the level is read
                    // once per initialization; ACTION_BATTERY_CHANGED is sticky, so that first
                    // broadcast arrives right after registration.
                    context.unregisterReceiver(this);
                    int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int level = -1;
                    // Converted to a percentage, with -1 for missing or invalid extras. Example:
                    // level 45 on scale 100 gives 45, and level 3 on scale 4 gives 75.
                    if (currentLevel >= 0 && scale > 0) {
                        level = (currentLevel * 100) / scale;
                    }
                    setBatteryLevel(level);

                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // With no active network the type name is null, and NetworkType.fromValue
                    // receives null; the type is recorded only once a session exists.
                    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                    conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    Logger.debug(">>>>>>>>Broadcast", networkInfo == null ? "null" : networkInfo.getTypeName());
                    sendNetworkType(NetworkType.fromValue(networkInfo == null ? null : networkInfo.getTypeName()));
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            Logger.verbose("init", "start");
            Logger.info("End initialization");

        } catch (Exception e) {
            Logger.error("init2", e);
        }
    }

    public static void setRedrawPaused(boolean pause) {
        UserXManager.redrawPaused = pause;
    }

    public static boolean isLayoutDetection() {
        return layoutDetection;
    }

    public static void setUploadEnabled(boolean uploadEnabled) {
        UserXManager.uploadEnabled = uploadEnabled;
    }

    public static boolean isRedrawPaused() {
        return redrawPaused;
    }

    public static boolean isUploadEnabled() {
        return uploadEnabled;
    }

    /**
     * Stores a crash-details link built from this process's sessionId under the key "UserXUrl" in
     * the crash reporter, reached by reflection; if that library is absent the error is logged.
     */
    public static void initCrashlytics() {
        try {
            String url = "https://console.recorder.example/console/crash/details?externalId=" + sessionId;
            Class crashlytics = Class.forName("com.crashlytics.android.Crashlytics");
            crashlytics.getDeclaredMethod("setString", String.class, String.class).invoke(null, "UserXUrl", url);
        } catch (Exception e) {
            Logger.error("initCrashlytics", e);
        }
    }

    public static String getScreenName() {
        return screenName;
    }


    /**
     * The flag is set even when manual recording is off in Settings, so later sessions pick it up.
     * A session implies the manager exists, because only its lifecycle tracker and its background
     * handling create sessions, so instance is not null here. The method logs a start event, marks
     * the session and queues a redraw so a frame is captured at once.
     */
    public static void startManualRecording() {
        manualRecording = new AtomicBoolean(true);
        if (Settings.isManualRecordingEnabled() && hasActivityRequest()) {
            UserXManager.sendEvent("USERX_MANUAL_VIDEO_RECORD_START");
            activityRequest.setManualMode(true);
            enqueueRedraw(activityRequest, instance.redrawQueue, instance.lifecycleTracker.keyboardShown,
                    100);
        }
    }


    /**
     * Mirrors startManualRecording but queues no frame.
     */
    public static void stopManualRecording() {
        manualRecording = new AtomicBoolean(false);
        if (Settings.isManualRecordingEnabled() && hasActivityRequest()) {
            UserXManager.sendEvent("USERX_MANUAL_VIDEO_RECORD_STOP");
            activityRequest.setManualMode(false);
        }

    }

    public static boolean isSdkEnabled() {
        return Settings.isSdkEnabled();
    }

    /**
     * Null until a session exists.
     */
    public static String getSessionUrl() {
        return hasActivityRequest()
                ? "https://console.recorder.example/console/videosessions/singleSession?activityId=" + activityRequest.getId()
                : null;
    }

    public static String getDeviceUrl() {
        return "https://console.recorder.example/console/videosessions/byDevice?externalId=" + Settings.getExternalId();
    }

    public static long getInterval() {

        return interval;
    }

    public static int getContainerId() {
        return containerId;
    }

    public static Object getGoogleMap() {
        return googleMap;
    }

    public static long getGoogleMapDelay() {
        return googleMapDelay;
    }

    /**
     * @return true if google map enabled
     */
    public static boolean isGoogleMapEnabled() {
        return googleMapEnabled;
    }

    /**
     * Set video recording quality to LOW
     */
    public static void setLowQuality() {
        UserXManager.videoQuality = VideoQuality.LOW;
        Settings.setVideoQuality(VideoQuality.LOW.getValue());
    }

    /**
     * Set video recording quality to MEDIUM
     */
    public static void setMediumQuality() {
        UserXManager.videoQuality = VideoQuality.MEDIUM;
        Settings.setVideoQuality(VideoQuality.MEDIUM.getValue());
    }

    /**
     * Set video recording quality to HIGH
     */
    public static void setHighQuality() {
        UserXManager.videoQuality = VideoQuality.HIGH;
        Settings.setVideoQuality(VideoQuality.HIGH.getValue());
    }

    public static long getMaxFolderSize() {
        return maxFolderSize;
    }

    public static VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Returns the live vector, not a copy; removeIgnoredView iterates and edits it directly.
     */
    public static Vector<WeakReference<View>> getIgnoredViews() {
        return ignoredViews;
    }

    public static Bitmap captureScreen() {
        return ScreenCapture.capture(getCurrentActivity());
    }

    // Starts a new session and uploads the stored data, excluding the current session while it still has queued events
    void onAppBackgrounded(Application application) {
        Logger.debug(">>>>queue size", clickQueue.size() + ";" + redrawQueue.size());
        // The id is "" when no session exists yet, and null when both queues are empty, so the
        // ending session may be uploaded at once. The new session is created before the upload
        // starts, so events from now on carry a new id.
        String excludedSessionId = activityRequest == null ? "" : activityRequest.getId();
        if (redrawQueue.size() == 0 && clickQueue.size() == 0) {
            excludedSessionId = null;
        }
        createActivityRequest();
        cancelSend();
        UploadService.setAppInBackground(true);
        if (Settings.isIconUploadNeeded()) {
            startIconUpload(application);
        }
        startUpload(application, excludedSessionId, googleAdId);
    }

    /**
     * Wraps a window's original callback. Each callback is passed to the wrapped one, or returns
     * false or null when there is none. dispatchTouchEvent also records touches as clicks, swipes
     * and redraw requests. As an inner class it writes to the manager's queues and tracker.
     */
    private class TouchInterceptor implements Window.Callback {

        /**
         * Pixels each axis may move between down and up for the release to count as a click.
         */
        private final float threshold = 10;
        /**
         * One slot per pointer id from 0 to 9, holding copies of the last down and up events, with
         * their times in the arrays below, until a click or swipe is built.
         */
        private MotionEvent[] downEvents = new MotionEvent[10];
        private MotionEvent[] upEvents = new MotionEvent[10];
        private long[] downTimes = new long[10];
        private long[] upTimes = new long[10];
        /**
         * Raw position of the last MOVE; each MOVE's delta is measured from it, and it carries
         * over between gestures.
         */
        private float lastX = 0;
        private float lastY = 0;
        private float  deltaX = 0;
        private float  deltaY = 0;

        private Window.Callback delegate;

        public TouchInterceptor(Window.Callback delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns "" when the id has no resource entry, such as View.NO_ID, instead of throwing.
         */
        private String getResourceName(Activity activity, int id) {
            String resourceName = "";
            try {
                resourceName = activity.getResources().getResourceEntryName(id);
            } catch (Exception ex) {
                //ignore
            }
            return resourceName;
        }

        /**
         * Depth-first, with children tried before their parent and the first child first, so the
         * deepest shown view whose on-screen rectangle holds the point wins. x and y are compared
         * with screen coordinates from getLocationOnScreen. Returns the view's class name and a
         * label, or an empty pair when nothing matches. Example: a tap on a Button inside a
         * LinearLayout yields the Button, labelled with its text.
         */
        private StringPair findTouchedView(Activity activity, View view, float x, float y) {
            StringPair result;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    result = findTouchedView(activity, group.getChildAt(i), x, y);
                    if (!result.isEmpty()) {
                        return result;
                    }
                }
            }
            if (view.isShown()) {
                Rect hitRect = new Rect();
                view.getHitRect(hitRect);

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                if (rect.contains((int) x, (int) y)) {
                    if (isTouchable(view)) {
                        String label = "";
                        // A text field's typed text, a password for one, is never taken as its label.
                        if (view instanceof TextView && !(view instanceof EditText)) {
                            TextView text = (TextView) view;
                            label = text.getText().toString();
                        }
                        // Views without text fall back to their resource entry name, which may
                        // itself be "".
                        if (TextUtils.isEmpty(label)) {
                            label = getResourceName(activity, view.getId());
                        }
                        return new StringPair(view.getClass().getName(), label);
                    }
                }
            }
            return new StringPair("", "");
        }

        /**
         * Every view counts as touchable, so the first hit found is returned.
         */
        private boolean isTouchable(View view) {
            return true;
        }

        @Override
        @SuppressLint("NewApi")
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return delegate != null && delegate.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return delegate != null && delegate.dispatchKeyEvent(event);
        }

        @Override
        @SuppressLint("NewApi")
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return delegate != null && delegate.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return delegate != null && delegate.dispatchPopulateAccessibilityEvent(event);
        }

        /**
         * Records the touch, then forwards it and returns the wrapped callback's result, so the
         * app receives the event as before. The masked action selects at most one of the down and
         * up branches below.
         */
        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            Logger.debug("MotionEvent", "dispatchTouchEvent " + event.getAction() + " " + event.getActionMasked());

            float dX;
            float dY;

            final int eventMasked = event.getActionMasked() & MotionEvent.ACTION_MASK;
            // The pointer index sits in the action's second byte. Example: action 0x0105 gives
            // masked action 5 (POINTER_DOWN) and index (0x0105 & 0xFF00) >> 8 = 1. The id read at
            // that index picks the array slot.
            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);


            if(eventMasked == MotionEvent.ACTION_MOVE){
                Logger.debug("MotionEvent>", "move ");
                final float x = event.getRawX();
                final float y = event.getRawY();

                dX = x - lastX;
                dY = y - lastY;

                lastX = x;
                lastY = y;

                touchMoving.set(true);

                deltaX = dX;
                deltaY = dY;
                Logger.debug("sign", deltaY + ";" + touchMoving.get());

            } else {
                // The first non-move event after movement ends it. Unless redraws are paused,
                // ImageSaver gets 700 ms of pending time and a redraw is queued, so the frame
                // after a scroll is pushed back. Example: with 700 pending, ImageSaver waits until
                // more than 700 ms plus its threshold have passed since the last saved frame.
                if (touchMoving.get() && !redrawPaused) {
                    imageSaver.setPendingTime(700);
                    touchMoving.set(false);
                    enqueueRedraw(activityRequest, redrawQueue, lifecycleTracker.isKeyboardShown(), 700);
                }
                // Cleared in every case, including while redraws are paused.
                touchMoving.set(false);
            }

            // new pointer went down, store motion data
            if (eventMasked == MotionEvent.ACTION_POINTER_DOWN) {
                // getX takes the pointer's index; the id picks its slot, so it must be below the
                // slot count.
                if (downEvents.length > pointerId) {
                    // obtain makes a new event instead of keeping the dispatched one, which the
                    // framework may reuse after dispatch. Both of its times are Clock.now(), and
                    // its coordinates are relative to the window rather than the screen.
                    downEvents[pointerId] = MotionEvent.obtain(Clock.now(), Clock.now(), event.getAction(),
                            event.getX(pointerIndex), event.getY(pointerIndex), event.getMetaState());
                    downTimes[pointerId] = Clock.now();
                    // Each new pointer queues an immediate redraw.
                    enqueueRedraw(activityRequest, redrawQueue, lifecycleTracker.isKeyboardShown(), 0);
                }
            }

            // single pointer went down
            if (eventMasked == MotionEvent.ACTION_DOWN) {

                // The first pointer is stored in raw screen coordinates; the matching ACTION_UP
                // uses raw ones too, so click and swipe distances compare like with like.
                downEvents[pointerId] = MotionEvent.obtain(Clock.now(), Clock.now(), event.getAction(),
                        event.getRawX(), event.getRawY(), event.getMetaState());
                downTimes[pointerId] = Clock.now();
                enqueueRedraw(activityRequest, redrawQueue, lifecycleTracker.isKeyboardShown(), 0);
            }

            // store motion data on up, calculate swipe event and propagate
            if (eventMasked == MotionEvent.ACTION_POINTER_UP) {
                if (upEvents.length > pointerId) {
                    upEvents[pointerId] = MotionEvent.obtain(Clock.now(), Clock.now(), event.getAction(),
                            event.getX(pointerIndex), event.getY(pointerIndex), event.getMetaState());
                    upTimes[pointerId] = Clock.now();

                    try {
                        long time1 = System.currentTimeMillis();

                        // Looks up the view under the lifted pointer, starting from the content
                        // view of the front activity.
                        StringPair pair = findTouchedView(getCurrentActivity(), getCurrentActivity().findViewById(android.R.id.content), event.getX(pointerIndex), event.getY(pointerIndex));
                        long dif = (System.currentTimeMillis() - time1);
                        Logger.debug(">>>ttime", "" + dif);
                        // A release is a click when both axes moved less than threshold. It is a
                        // swipe when X or Y moved at least 10 px. Example: dx = 200, dy = 3 is
                        // recorded as a swipe.
                        if (Math.abs(upEvents[pointerId].getX() - downEvents[pointerId].getX()) < threshold
                                && Math.abs(upEvents[pointerId].getY() - downEvents[pointerId].getY()) < threshold) {
                            // A click keeps only the down event and the current time; the up slot
                            // is left as it is.
                            clickQueue.put(new InteractionEvent(activityRequest, EventType.CLICK, downEvents[pointerId], Clock.now(), pair, lifecycleTracker.isKeyboardShown()));

                            downEvents[pointerId] = null;
                        } else {
                            // A swipe stores both events and both times, then clears both slots;
                            // put waits if the click queue is full.
                            clickQueue.put(new InteractionEvent(activityRequest, EventType.SWIPE, downEvents[pointerId], upEvents[pointerId], downTimes[pointerId], upTimes[pointerId], pair, lifecycleTracker.isKeyboardShown()));
                            upEvents[pointerId] = null;
                            downEvents[pointerId] = null;
                        }


                    } catch (Throwable e) {
                        Logger.error("touch event", e);
                    }
                }
            }
            // store motion data on up, calculate swipe event and propagate
            if (eventMasked == MotionEvent.ACTION_UP) {
                // Same classification as for a secondary pointer, but with raw coordinates.
                upEvents[pointerId] = MotionEvent.obtain(Clock.now(), Clock.now(), event.getAction(),
                        event.getRawX(), event.getRawY(), event.getMetaState());

                upTimes[pointerId] = Clock.now();

                try {
                    long time1 = System.currentTimeMillis();

                    // Any error here, including having no activity in front, is logged, and the
                    // touch is still forwarded below.
                    StringPair pair = findTouchedView(getCurrentActivity(), getCurrentActivity().findViewById(android.R.id.content), event.getX(), event.getY());
                    long dif = (System.currentTimeMillis() - time1);
                    Logger.debug(">>>ttime", "" + dif);
                    if (Math.abs(upEvents[pointerId].getX() - downEvents[pointerId].getX()) < threshold
                            && Math.abs(upEvents[pointerId].getY() - downEvents[pointerId].getY()) < threshold) {
                        clickQueue.put(new InteractionEvent(activityRequest, EventType.CLICK, downEvents[pointerId], Clock.now(), pair, lifecycleTracker.isKeyboardShown()));
                        downEvents[pointerId] = null;
                    } else {
                        clickQueue.put(new InteractionEvent(activityRequest, EventType.SWIPE, downEvents[pointerId], upEvents[pointerId], downTimes[pointerId], upTimes[pointerId], pair, lifecycleTracker.isKeyboardShown()));
                        upEvents[pointerId] = null;
                        downEvents[pointerId] = null;
                    }
                } catch (Throwable e) {
                    Logger.error("click event", e);
                }
            }

            return delegate != null && delegate.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return delegate != null && delegate.dispatchTrackballEvent(event);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            if (delegate != null) {
                delegate.onActionModeFinished(mode);
            }
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            if (delegate != null) {
                delegate.onActionModeStarted(mode);
            }
        }

        @Override
        public void onAttachedToWindow() {
            Logger.verbose(">>>>onAttachedToWindow1", "onAttachedToWindow");
            if (delegate != null) {
                delegate.onAttachedToWindow();
            }
        }

        @Override
        public void onContentChanged() {
            if (delegate != null) {
                delegate.onContentChanged();
            }
            Logger.verbose(">>>>>>onContentChanged", "onContentChanged");
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return delegate != null && delegate.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return delegate == null ? null : delegate.onCreatePanelView(featureId);
        }

        @Override
        public void onDetachedFromWindow() {
            if (delegate != null) {
                delegate.onDetachedFromWindow();
            }
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return delegate != null && delegate.onMenuItemSelected(featureId, item);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return delegate != null && delegate.onMenuOpened(featureId, menu);
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            if (delegate != null) {
                delegate.onPanelClosed(featureId, menu);
            }
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return delegate != null && delegate.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return delegate != null && delegate.onSearchRequested();
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return delegate != null && delegate.onSearchRequested(searchEvent);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            if (delegate != null) {
                delegate.onWindowAttributesChanged(attrs);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.verbose(">>>>>>", "ttest onfocus changed called");
            if (delegate != null) {
                delegate.onWindowFocusChanged(hasFocus);
            }
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return delegate == null ? null : delegate.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            // The typed variant exists from API 23 (M); on older releases, or with no delegate,
            // null is returned.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || delegate == null ? null : delegate.onWindowStartingActionMode(callback, type);
        }



    }


    /**
     * Drives sessions and hooks from the activity lifecycle. Create, start and resume may begin a
     * new session; resume also records the screen, starts the timer and schedules the hooks. Pause
     * removes the hooks and stops the timer, and stop with no activity in front schedules the
     * background send.
     */
    private class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private final long timeout = 3000;
        private boolean resumed;

        private long lastActivityTime = 0;

        /**
         * Bound to the main looper, so posted work such as attaching touch hooks runs on the UI
         * thread.
         */
        Handler handler = new Handler(currentApplication().getMainLooper());
        /**
         * Polls every 700 ms until an activity is in front, then attaches the hooks.
         */
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (getCurrentActivity() == null) {
                    scheduleCheck();
                } else {
                    attachTouchListeners();
                }
            }
        };

        /**
         * Written by the layout listener and read through isKeyboardShown.
         */
        private boolean keyboardShown = false;
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                return true;
            }
        };

        // Tracks whether the soft keyboard covers part of the window
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private int keyboardThreshold = 0;

            // Converts dp to px as densityDpi / 160 * dp. Example: 100 dp at 480 dpi is 480 / 160
            // * 100 = 300 px.
            public float dpToPx(Context context, float dp) {
                return context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dp;
            }

            @Override
            public void onGlobalLayout() {
                Logger.debug("OnGlobalLayoutListener", "OnGlobalLayoutListener");
                if (layoutDetection) {
                    // The threshold is computed once, from the activity in front at the first
                    // layout, and reused after that.
                    if (keyboardThreshold == 0) {
                        keyboardThreshold = Math.round(dpToPx(getCurrentActivity(), 100.0F));
                    }
                    View view = AppContext.getActivityView(getCurrentActivity());
                    view.getWindowVisibleDisplayFrame(visibleFrame);
                    // The keyboard counts as shown when the hidden part of the root view exceeds
                    // 100 dp. Example: root height 2000, visible frame 1200 and threshold 300 give
                    // 800 > 300, so shown.
                    boolean shown = view.getRootView().getHeight() - visibleFrame.height() > keyboardThreshold;
                    if (shown != keyboardShown) {
                        keyboardShown = shown;
                    }
                }
            }
        };


        /**
         * For each view node of the front activity, re-registers the layout listener, removing it
         * first so it is never registered twice. It then finds the owning Window and wraps its
         * callback unless it is already a TouchInterceptor, so repeated calls do not stack
         * wrappers. It ends by queueing a redraw.
         */
        private void attachTouchListeners() {
            try {

                for (ViewFinder.ViewNode node : ViewFinder.getViewNodes(getCurrentActivity())) {
                    node.getView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                    node.getView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

                    // "this$0" is the field through which a non-static inner class reaches its
                    // enclosing object, so a view declared inside a Window subclass yields that
                    // Window; otherwise the view's "mWindow" field is tried. Either lookup may
                    // give null.
                    Object owner = getPrivateField("this$0", node.getView());
                    if (owner == null) {
                        owner = getPrivateField("mWindow", node.getView());
                    }
                    if (owner != null && owner instanceof Window) {
                        Window window = (Window) owner;
                        Window.Callback delegate = window.getCallback();
                        if (!(delegate instanceof TouchInterceptor)) {
                            window.setCallback(new TouchInterceptor(delegate));
                            Logger.debug("setDrawListener", "yes");
                        }

                    }

                }

                enqueueRedraw(activityRequest, redrawQueue, lifecycleTracker.isKeyboardShown(), 500);


            } catch (Throwable e) {

                Logger.error("setDrawListener", e);
            }
        }

        private boolean isResumed() {
            return resumed;
        }


        /**
         * A pause longer than 3000 ms before the next create, start or resume begins a new
         * session. lastActivityTime is set on pause and when a session begins, so the create,
         * start and resume of one launch share a session.
         */
        private void checkSession() {
            if (Clock.now() - lastActivityTime > timeout) {
                createActivityRequest();
                lastActivityTime = Clock.now();
            }
        }


        private void scheduleCheck() {
            handler.postDelayed(checkRunnable, 700);
        }

        /**
         * Reports the keyboard only while layoutDetection is on, even if the flag was set earlier.
         */
        private boolean isKeyboardShown() {

            return keyboardShown && layoutDetection;
        }


        /**
         * Reads a field by name from the object's class or a superclass, bypassing access checks;
         * returns null when the field is missing or cannot be read.
         */
        Object getPrivateField(String fieldName, Object o) {
            Object result = null;
            try {
                Field f = findField(fieldName, o.getClass());
                f.setAccessible(true);
                result = f.get(o);
            } catch (Exception e) {
                //ignore
            }
            return result;
        }

        /**
         * Walks from the class up through its superclasses, stopping before Object. The first
         * declared field with the name wins, so a subclass field shadows a superclass one; returns
         * null when none matches.
         */
        Field findField(String name, Class clazz) {
            do {
                for (Field field : clazz.getDeclaredFields()) {
                    if (name.equals(field.getName()))
                        return field;
                }

                clazz = clazz.getSuperclass();

            } while (clazz != Object.class && clazz != null);

            return null;
        }

        /**
         * Undoes attachTouchListeners for the front activity: removes the layout listener and puts
         * each window's original callback back. With no activity or window it does nothing.
         */
        protected void detachTouchListeners() {


            Activity activity = getCurrentActivity();
            if (activity == null || activity.getWindow() == null) {
                return;
            }
            try {
                for (ViewFinder.ViewNode node : ViewFinder.getViewNodes(activity)) {
                    node.getView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                    Object owner = getPrivateField("this$0", node.getView());
                    if (owner == null) {
                        owner = getPrivateField("mWindow", node.getView());
                    }

                    if (owner instanceof Window) {
                        Window window = ((Window) owner);

                        Window.Callback windowCallback = window.getCallback();
                        if (windowCallback instanceof TouchInterceptor) {
                            Window.Callback delegate = ((TouchInterceptor) windowCallback).delegate;
                            window.setCallback(delegate);
                            Logger.debug("resetCallback", "yes");
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.error("resetCallback", e);
            }


        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logger.debug("ActivityLifecycle", "onActivityCreated " + String.valueOf(activity.getClass()));
            checkSession();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.debug("ActivityLifecycle", "onActivityDestroyed " + String.valueOf(activity.getClass()));

        }

        /**
         * checkSession measures from this pause time, so a resume within 3000 ms stays in the same
         * session. Hooks and the timer stop before the session record is saved.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            Logger.debug("ActivityLifecycle", "onActivityPaused " + String.valueOf(activity.getClass()));
            lastActivityTime = Clock.now();
            detachTouchListeners();
            stopTimer();
            if (canSend()) {
                Storage.saveActivity(activityRequest);

            }

        }

        /**
         * topActivity, the foreground flag and the session check come before anything is recorded,
         * so the flush and the screen name go to the current session. Hooks are attached 700 ms
         * later by checkRunnable, not here. The timer starts even when sending is not allowed,
         * because each tick checks canSend itself.
         */
        @Override
        public void onActivityResumed(Activity activity) {

            topActivity = new WeakReference<>(activity);
            UploadService.setAppInBackground(false);
            Logger.debug("ActivityLifecycle", "onActivityResumed " + String.valueOf(activity.getClass()));
            checkSession();
            resumed = true;
            if (canSend()) {

                sendPendingRequests();

                scheduleCheck();

                // The activity title becomes the screen title; a null title turns into "null"
                // through String.valueOf.
                addScreenNameWithTitle(activity.getClass(), String.valueOf(activity.getTitle()));

            }
            startTimer();
            // The timestamp is stored before starting the download, so resumes within the next
            // minute do not start another.
            if (Clock.systemTime() - Settings.getLastDownloadTime() > DateUtils.MINUTE_IN_MILLIS) { // more than a minute since the last settings download
                Settings.setLastDownloadTime(Clock.systemTime());
                startDownload(activity);
                syncTrueTime();

            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.debug("ActivityLifecycle", "onActivityStarted " + String.valueOf(activity.getClass()));
            checkSession();

        }

        /**
         * With no activity left in front, the delayed background send is posted; it runs 4000 ms
         * later on mainHandler.
         */
        @Override
        public void onActivityStopped(Activity activity) {

            if (UserXManager.getCurrentActivity() == null) {
                scheduleSend();
            }
            Logger.debug("ActivityLifecycle", "onActivityStopped " + String.valueOf(activity.getClass()));

        }

    }

    /**
     * Consumer for clickQueue, running in a loop on its own thread, where take blocks until an
     * event arrives. A failure while saving one event is logged and the loop goes on. An error
     * from take itself, such as an interrupt, ends the thread.
     */
    class EventSaver implements Runnable {
        private BlockingQueue<InteractionEvent> queue = null;

        public EventSaver(BlockingQueue queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            while (true) {
                try {

                    InteractionEvent event = queue.take();


                    try {
                        // Clicks use the down event's position, the static screenName at save
                        // time, and the touched view's class and label; each save is followed by
                        // saving the session record.
                        if (event.getType() == EventType.CLICK) {
                            SingleClickRequest click = new SingleClickRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), event.getRequest().getId(),
                                    event.getDownEvent().getX(),
                                    event.getDownEvent().getY(),
                                    screenName,
                                    event.getStartTime(),
                                    event.getInfo().getName(),
                                    event.getInfo().getLabel());

                            Storage.saveClick(event.getRequest().getId(), click);
                            Storage.saveActivity(event.getRequest());
                        }
                        // Swipes store the down and up positions with the down and up times.
                        if (event.getType() == EventType.SWIPE) {
                            SwipeRequest swipe = new SwipeRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), event.getRequest().getId(),
                                    event.getDownEvent().getX(),
                                    event.getDownEvent().getY(),
                                    event.getUpEvent().getX(),
                                    event.getUpEvent().getY(),
                                    event.getStartTime(),
                                    event.getEndTime());
                            Storage.saveSwipe(event.getRequest().getId(), swipe);
                            Storage.saveActivity(event.getRequest());
                        }
                    } catch (Throwable e) {
                        Logger.error("save task", e);
                    }

                } catch (Throwable e) {
                    Logger.error("save task", e);
                    return;
                }
            }

        }


    }

    /**
     * Consumer for redrawQueue on its own thread. It throttles captures, writes each screenshot
     * through Storage and records an image entry for each stored frame. lastName and lastPath hold
     * the previous stored frame and are passed back to Storage on the next save.
     */
    class ImageSaver implements Runnable {
        private BlockingQueue<InteractionEvent> queue = null;
        private AtomicLong lastSaveTime = new AtomicLong(0);
        /**
         * Extra wait added after a gesture ends; setPendingTime is called from the touch thread
         * while this thread reads it, hence the atomic.
         */
        private AtomicLong pendingTime = new AtomicLong(0);
        private AtomicBoolean busy = new AtomicBoolean(false);
        private String lastName = "";
        private String lastPath = "";
        private InteractionEvent lastEvent = null;

        public ImageSaver(BlockingQueue queue) {
            this.queue = queue;
        }

        public void setPendingTime(long pendingTime) {
            this.pendingTime.set(pendingTime);
        }

        @Override
        public void run() {
            while (true) {
                try {

                    Logger.debug(">>>>>>queueSize", queue.size() + "<<" + queue.remainingCapacity());
                    InteractionEvent event = queue.take();

                    try {
                        // A CLICK clears the pending wait and uses delay 0; any other event uses
                        // delay 1000.
                        AtomicLong currentTime = new AtomicLong(Clock.now());
                        long delay = 0;
                        if (event.getType() == EventType.CLICK) {
                            pendingTime.set(0);
                        } else {
                            delay = 1000;
                            if (busy.get() && event.getType() == EventType.REDRAW
                                    && lastEvent != null && lastEvent.getType() == EventType.REDRAW) {
                            }
                        }
                        lastEvent = event;
                        // The manager's interval wins when positive; otherwise the Settings value
                        // is used.
                        long interval = getInterval() > 0 ? getInterval() : Settings.getInterval();
                        Logger.debug(">>>>>folder size", Storage.getFolderSize() + "<<" + maxFolderSize);
                        // A frame is taken when the time since the last save, less pendingTime,
                        // exceeds delay / interval and the folder is under maxFolderSize. Example:
                        // delay 1000 and interval 200 give 5. With pendingTime 700, a redraw 600
                        // ms after the last save is skipped (600 - 700 < 5), and one at 710 ms is
                        // taken.
                        if ((currentTime.get() - lastSaveTime.get()) - pendingTime.get() > (delay / interval)
                                && Storage.getFolderSize() < maxFolderSize) {

                            // A taken frame resets both the last save time and the pending wait.
                            lastSaveTime = currentTime;
                            pendingTime.set(0);
                            long time1 = Clock.now();
                            Bitmap screenshot = ScreenCapture.captureFrame(null, layoutDetection, recordingEnabled, videoQuality, busy, manualRecording, uploadEnabled);
                            long time2 = Clock.now();
                            Logger.debug("time2 - time1>", busy.get() + " " + String.valueOf(time2 - time1) + " " + interval);
                            if (screenshot != null) {

                                // The second argument is true for a REDRAW unless Settings asks
                                // for all frames to be saved.
                                Storage.StoredImage storedImage = Storage.saveScreenshot(screenshot, event.getType() == EventType.REDRAW && !Settings.isSaveAllFrames(), lastName, lastPath);
                                // The bitmap is not used after it is written, so its memory is
                                // freed here.
                                screenshot.recycle();
                                if (storedImage != null) {
                                    lastName = storedImage.getName();
                                    lastPath = storedImage.getPath();
                                    // An image entry is recorded only for a non-empty stored file;
                                    // the session record is saved for any stored result.
                                    if (storedImage.getSize() > 0) {
                                        Storage.saveImage(event.getRequest().getId(), new SingleImageRequest(AppContext.getDeviceState(getApplication()), getBatteryLevel(), event.getRequest().getId(),
                                                storedImage.getName(), currentTime.get(), storedImage.getSize()));
                                    }
                                    Storage.saveActivity(event.getRequest());
                                }
                            }

                        }
                    } catch (Exception e) {
                        Logger.error("save task", e);
                    } catch (Throwable e) {
                        Logger.error("save task", e);
                    }

                } catch (Throwable e) {
                    Logger.error("save task", e);
                    return;
                }
            }

        }


    }
}
