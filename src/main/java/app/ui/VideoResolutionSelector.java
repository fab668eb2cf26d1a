/*
 * Turns a resolution setting into a CameraView size selector that prefers 16:9 sizes within a cap.
 * Setting 0 caps at 3840x2160, 1 at 1920x1080, 2 at 1280x720, and any other value at 640x360.
 */
package app.ui;

public class VideoResolutionSelector {
    public static com.otaliastudios.cameraview.size.SizeSelector getVideoSize(int videoResolutionConfig) {

        // An aspect-ratio delta of 0 accepts only sizes that are exactly 16:9.
        com.otaliastudios.cameraview.size.SizeSelector videoScale =
                com.otaliastudios.cameraview.size.SizeSelectors.aspectRatio(com.otaliastudios.cameraview.size.AspectRatio.of(16, 9), 0);

        int width;
        int height;
        if (videoResolutionConfig == 0) {
            width = 3840;
            height = 2160;
        } else if (videoResolutionConfig == 1) {
            width = 1920;
            height = 1080;
        } else if (videoResolutionConfig == 2) {
            width = 1280;
            height = 720;
        } else {
            width = 640;
            height = 360;
        }
        // The alternatives are tried in order until one yields sizes. First comes the biggest 16:9
        // size within the cap, then the biggest 16:9 size of any resolution, then the biggest size
        // of any shape.
        return com.otaliastudios.cameraview.size.SizeSelectors.or(
                        com.otaliastudios.cameraview.size.SizeSelectors.and(
                                videoScale,
                                com.otaliastudios.cameraview.size.SizeSelectors.and(com.otaliastudios.cameraview.size.SizeSelectors.maxWidth(width), com.otaliastudios.cameraview.size.SizeSelectors.maxHeight(height)),
                                com.otaliastudios.cameraview.size.SizeSelectors.biggest()),
                        com.otaliastudios.cameraview.size.SizeSelectors.and(videoScale, com.otaliastudios.cameraview.size.SizeSelectors.biggest()),
                        com.otaliastudios.cameraview.size.SizeSelectors.biggest());
    }
}
