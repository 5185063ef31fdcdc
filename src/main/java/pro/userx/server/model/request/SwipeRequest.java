/*
 * A swipe record whose base time is the start time, with endTime kept beside it; for example, a
 * start of 1000 and an end of 1350 span 350.
 */
package pro.userx.server.model.request;

/**
 * A swipe from its start point and time to its end point and time.
 */
public class SwipeRequest extends BaseRequest {

    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private long endTime;

    public SwipeRequest(DeviceState deviceState, int battery, String activityId, float startX, float startY, float endX, float endY, long startTime, long endTime) {
        super(deviceState, battery, activityId, startTime);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.endTime = endTime;
    }
}
