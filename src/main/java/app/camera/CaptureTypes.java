/*
 * Holds the enum naming the three camera capture kinds.
 */
package app.camera;

public interface CaptureTypes {
    public enum CaptureType {
        PREVIEW, PICTURE_SNAPSHOT, VIDEO_SNAPSHOT
    }
}
