/*
 * A tap record that takes its time from the caller rather than from the clock, so the stored time
 * can be the moment of the touch rather than of construction.
 */
package pro.userx.server.model.request;

/**
 * A tap: where and when, the screen name that was set, and the touched view's class and label.
 */
public class SingleClickRequest extends BaseRequest {

    private float x;
    private float y;
    private String screenName;
    private String viewName;
    private String viewLabel;

    public SingleClickRequest(DeviceState deviceState, int battery, String activityId, float x, float y, String screenName, long time, String viewName, String viewLabel) {
        super(deviceState, battery, activityId, time);
        this.x = x;
        this.y = y;
        this.screenName = screenName;
        this.viewName = viewName;
        this.viewLabel = viewLabel;
    }
}
