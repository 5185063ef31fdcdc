/*
 * Holds one recorded user interaction: the activity request it belongs to, its kind, start and end
 * times, optional press and release touch events, an info string pair and whether the keyboard was
 * shown. Three constructors fill successively more fields and leave the rest at their defaults. No
 * field changes after construction.
 */
package pro.userx;

import android.view.MotionEvent;

import pro.userx.server.model.request.ActivityRequest;

public class InteractionEvent {

    private ActivityRequest request;

    private EventType type;

    private long startTime;

    private long endTime;

    /**
     * May not always be available;
     * */
    private MotionEvent downEvent, upEvent;

    private boolean keyboardShown;

    /**
     * Starts as a pair of empty strings so the first constructor leaves it non-null; the other
     * constructors replace it with whatever is passed, null included.
     */
    private StringPair info = new StringPair("", "");

    /**
     * Leaves both touch events null and endTime at 0.
     */
    public InteractionEvent(ActivityRequest request, EventType type, long startTime, boolean keyboardShown) {

        this.request = request;
        this.type = type;
        this.startTime = startTime;
        this.keyboardShown = keyboardShown;
    }

    /**
     * Records only the press: upEvent stays null and endTime stays 0, so getEndTime reports 0.
     */
    public InteractionEvent(ActivityRequest request, EventType type, MotionEvent downEvent, long startTime, StringPair info, boolean keyboardShown) {

        this.request = request;
        this.type = type;
        this.downEvent = downEvent;
        this.startTime = startTime;
        this.info = info;
        this.keyboardShown = keyboardShown;
    }

    /**
     * Fills every field except that the default info pair is replaced by the argument.
     */
    public InteractionEvent(ActivityRequest request, EventType type, MotionEvent downEvent, MotionEvent upEvent, long startTime, long endTime, StringPair info, boolean keyboardShown) {

        this.request = request;
        this.type = type;
        this.downEvent = downEvent;
        this.upEvent = upEvent;
        this.startTime = startTime;
        this.endTime = endTime;
        this.info = info;
        this.keyboardShown = keyboardShown;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public MotionEvent getDownEvent() {
        return downEvent;
    }

    public MotionEvent getUpEvent() {
        return upEvent;
    }

    public EventType getType() {
        return type;
    }

    public StringPair getInfo() {
        return info;
    }

    public ActivityRequest getRequest() {
        return request;
    }
}
