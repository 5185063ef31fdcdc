/*
 * An image record. UploadService reads its name to post the frame file, and deleteSession reads it
 * to delete that file.
 */
package pro.userx.server.model.request;

/**
 * A stored frame: its name under the screenshots folder and its size in bytes.
 */
public class SingleImageRequest extends BaseRequest {

    private String name;
    private long size;

    public SingleImageRequest(DeviceState deviceState, int battery, String activityId, String name, long time, long size) {
        super(deviceState, battery, activityId, time);
        this.name = name;
        this.size = size;
    }
}
