/*
 * Holds the fields shared by the click, swipe, image and event records, which Storage writes out
 * with Gson from these private fields; only the session id can change after construction.
 */
package pro.userx.server.model.request;

/**
 * What the records of a session share: its id, the record's time, the device state and the
 * battery level.
 */
public abstract class BaseRequest {

    private String activityId;
    private long time;
    private DeviceState deviceState;
    private int battery;

    protected BaseRequest(DeviceState deviceState, int battery, String activityId, long time) {
        this.deviceState = deviceState;
        this.battery = battery;
        this.activityId = activityId;
        this.time = time;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
