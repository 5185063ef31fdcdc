/*
 * A screen record stamped with Clock.now() when it is created. The classes are kept as their fully
 * qualified names, so Gson writes them as plain strings.
 */
package pro.userx.server.model.request;

import pro.userx.utils.Clock;

/**
 * A screen shown in a session, kept as class names and titles.
 */
public class ScreenNameRequest {

    private String activityId;
    private String screen;
    private String screenTitle;
    private String activity;
    private String activityTitle;
    private long time = Clock.now();

    public ScreenNameRequest(String activityId, Class screen, Class activity) {
        // The shorter constructor leaves both titles null.
        this(activityId, screen, null, activity, null);
    }

    public ScreenNameRequest(String activityId, Class screen, String screenTitle, Class activity, String activityTitle) {
        this.activityId = activityId;
        // A null class is kept as null rather than failing, so either the screen or the activity
        // may be left out.
        this.screen = screen == null ? null : screen.getName();
        this.screenTitle = screenTitle;
        this.activity = activity == null ? null : activity.getName();
        this.activityTitle = activityTitle;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
