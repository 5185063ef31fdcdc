/*
 * Takes screen frames for recording. captureFrame runs on a worker thread, posts the drawing to
 * the main thread, and blocks on a latch for up to two seconds. capture draws the window's root
 * view into a bitmap and blacks out the views in UserXManager's ignore list. When the map is
 * enabled, it also lays the last map snapshot over the map's container. Snapshots arrive later
 * through a reflective callback, so a frame may show the snapshot from an earlier request, or none
 * yet.
 */
package pro.userx.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.UserXManager;
import pro.userx.server.model.response.VideoQuality;

public class ScreenCapture {

    /**
     * How long a saver thread waits for the main thread to draw a frame.
     */
    private static final long FRAME_TIMEOUT = 2000;
    /**
     * Written by the map callback and read while drawing, hence volatile.
     */
    private static volatile Bitmap mapSnapshot;
    /**
     * Clock time of the last snapshot request; it is set before the request is made, so a failing
     * request still waits out the delay.
     */
    private static long lastSnapshotTime;

    /**
     * Draws a frame of the activity (the current one when null is given) on the main thread,
     * scaled to the quality, while the calling thread waits. Null with no activity, or when
     * recording is off: manual recording, once started or stopped, decides; else recordingEnabled.
     */
    public static Bitmap captureFrame(Activity activity, boolean layoutDetection, boolean recordingEnabled, final VideoQuality quality,
                                      final AtomicBoolean busy, AtomicBoolean manualRecording, boolean uploadEnabled) throws InterruptedException {
        final Activity target = activity == null ? AppContext.getCurrentActivity() : activity;
        boolean recording = manualRecording == null ? recordingEnabled : manualRecording.get();
        if (target == null || !recording) {
            return null;
        }
        final Bitmap[] frame = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Busy stays true from here until the main-thread task ends, whether it succeeds or not,
        // because it is cleared in the finally block.
        busy.set(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = capture(target);
                    if (bitmap != null) {
                        // Example: a 1080 by 1920 capture at MEDIUM (50) gives 540 by 960; integer
                        // division rounds down, and max keeps at least one pixel.
                        int width = Math.max(1, bitmap.getWidth() * quality.getValue() / 100);
                        int height = Math.max(1, bitmap.getHeight() * quality.getValue() / 100);
                        frame[0] = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        // createScaledBitmap can return the source itself when the size is
                        // unchanged, as at HIGH, so the source is recycled only when a new bitmap
                        // was made.
                        if (frame[0] != bitmap) {
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    Logger.error("captureFrame", e);
                } finally {
                    busy.set(false);
                    done.countDown();
                }
            }
        });
        // After the timeout, frame[0] is read as it stands, so a draw still in progress normally
        // gives null; an interrupt while waiting propagates to the caller.
        done.await(FRAME_TIMEOUT, TimeUnit.MILLISECONDS);
        return frame[0];
    }

    /**
     * The activity's window at full size, with the ignored views painted over and the latest map
     * snapshot drawn over its container.
     */
    public static Bitmap capture(Activity activity) {
        if (activity == null) {
            return null;
        }
        View root = AppContext.getActivityView(activity);
        // A view that has not been laid out has zero size, and createBitmap would throw for it, so
        // no frame is made.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The set is copied to an array before the loop, so the loop does not iterate the live
        // collection; views that were collected or are not shown are skipped.
        for (WeakReference<View> reference : UserXManager.getIgnoredViews().toArray(new WeakReference[0])) {
            View view = reference.get();
            if (view != null && view.isShown()) {
                // The bounds are in window coordinates, which match the bitmap because it was
                // drawn from the window's root view.
                canvas.drawRect(bounds(view), paint);
            }
        }
        if (UserXManager.isGoogleMapEnabled()) {
            requestMapSnapshot();
            View container = root.findViewById(UserXManager.getContainerId());
            if (mapSnapshot != null && container != null && container.isShown()) {
                canvas.drawBitmap(mapSnapshot, null, bounds(container), null);
            }
        }
        return bitmap;
    }

    private static Rect bounds(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Asks the map for a snapshot by reflection, at most once per the map's delay.
     */
    private static void requestMapSnapshot() {
        // Example: with a delay of 500 and the last request at 10000, every call before 10500
        // returns at once.
        if (Clock.now() - lastSnapshotTime < UserXManager.getGoogleMapDelay()) {
            return;
        }
        lastSnapshotTime = Clock.now();
        try {
            Object map = UserXManager.getGoogleMap();
            // The callback interface is loaded through the map's own class loader, so the proxy
            // matches the type that the map's snapshot method expects.
            Class<?> callbackClass = Class.forName("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback", true, map.getClass().getClassLoader());
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[]{callbackClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Only onSnapshotReady with a non-null bitmap replaces the stored snapshot, so
                    // a failed snapshot keeps the previous one.
                    if ("onSnapshotReady".equals(method.getName()) && args[0] != null) {
                        mapSnapshot = (Bitmap) args[0];
                    }
                    return null;
                }
            });
            map.getClass().getMethod("snapshot", callbackClass).invoke(map, callback);
        } catch (Exception e) {
            Logger.error("mapSnapshot", e);
        }
    }
}
