/*
 * A session header with a random UUID id and a start time from Clock, both set by create();
 * Storage writes it as session.json and sorts sessions by startTime.
 */
package pro.userx.server.model.request;

import java.util.UUID;

import pro.userx.utils.Clock;

/**
 * One recorded session.
 */
public class ActivityRequest {

    private String id;
    private long startTime;
    /**
     * Stays false unless setManualMode is called.
     */
    private boolean manualMode;

    public static ActivityRequest create() {
        ActivityRequest request = new ActivityRequest();
        request.id = UUID.randomUUID().toString();
        request.startTime = Clock.now();
        return request;
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }
}
