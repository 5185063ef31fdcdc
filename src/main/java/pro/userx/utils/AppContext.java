/*
 * Reaches the app's current UI without being handed an Activity: it finds the resumed activity by
 * reflection, gets its window's root view, and builds a DeviceState from the current orientation.
 */
package pro.userx.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Map;

import pro.userx.server.model.request.DeviceState;

public class AppContext {

    /**
     * The app's resumed activity, read from ActivityThread's activity records by reflection, or
     * null when none is resumed.
     */
    public static Activity getCurrentActivity() {
        try {
            // Each reflective step names a framework member that is not public; if any of them is
            // absent, the catch returns null, just as when no activity is resumed.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Field resumedField = Activity.class.getDeclaredField("mResumed");
            resumedField.setAccessible(true);
            for (Object record : ((Map<?, ?>) activitiesField.get(activityThread)).values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                // The first record whose activity is set and resumed is returned; when several
                // qualify, the map's iteration order decides.
                if (activity != null && resumedField.getBoolean(activity)) {
                    return activity;
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    public static View getActivityView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static DeviceState getDeviceState(Context context) {
        return new DeviceState(context.getResources().getConfiguration().orientation);
    }
}
