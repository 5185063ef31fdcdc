/*
 * Three frame scales, each a percentage that captureFrame multiplies the screen's width and height
 * by.
 */
package pro.userx.server.model.response;

public enum VideoQuality {

    LOW(25), MEDIUM(50), HIGH(100);

    /**
     * Percent of the screen's size that a frame is scaled to.
     */
    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
