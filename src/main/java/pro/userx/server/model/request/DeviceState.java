/*
 * Wraps the screen orientation at the time of a record; Gson writes it as a nested object inside
 * each record.
 */
package pro.userx.server.model.request;

/**
 * The device's state when a record is made.
 */
public class DeviceState {

    /**
     * One of Configuration's ORIENTATION_ values.
     */
    private final int orientation;

    public DeviceState(int orientation) {
        this.orientation = orientation;
    }
}
