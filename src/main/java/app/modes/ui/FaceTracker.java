/*
 * Turns each camera frame's luminance into a downscaled grey bitmap, runs the platform face
 * detector on it, and scales the found faces back to frame pixels for the overlay. The detector is
 * built lazily and rebuilt only when the downscaled size changes. processFrame and release share a
 * lock, and the released flag is checked again on the main thread, so faces found before release
 * are never shown after it.
 */
package app.modes.ui;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Looper;

import app.face.Face;

import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;
import com.telvotro.capsule360.custom.MyFaceOverlayView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces in camera frames with android.media.FaceDetector and hands them to the overlay.
 * Runs on the frame processor thread; the overlay is updated on the main thread.
 */
public class FaceTracker {
    private static final int MAX_FACES = 5;
    /**
     * Frames are scaled down by a whole factor to at most about this width before detection, which
     * keeps each pass short. Example: 1280 px wide frames are read every 4th pixel (320 px).
     */
    private static final int DETECT_WIDTH = 320;

    private final MyFaceOverlayView overlay;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Sized for one bitmap size; detectorWidth and detectorHeight record which size.
     */
    private FaceDetector detector;
    private int detectorWidth;
    private int detectorHeight;
    /**
     * volatile because the main-thread post reads it outside the lock.
     */
    private volatile boolean released = false;

    public FaceTracker(MyFaceOverlayView overlay) {
        this.overlay = overlay;
    }

    /**
     * Detects faces in the frame's NV21 data (the default engine's frames) from its luminance
     * plane. Frames of any other kind are skipped.
     */
    public synchronized void processFrame(Frame frame) {
        if (released || frame.getDataClass() != byte[].class)
            return;
        byte[] nv21 = frame.getData();
        Size size = frame.getSize();
        int frameWidth = size.getWidth();
        // Example: 1920 / 320 = 6, so 1920 x 1080 frames become 320 x 180; frames narrower than
        // 640 px keep step 1.
        int step = Math.max(1, frameWidth / DETECT_WIDTH);
        // FaceDetector needs an even width
        int width = (frameWidth / step) & ~1;
        int height = size.getHeight() / step;
        // NV21 starts with a full-size luminance plane of width times height bytes; shorter
        // buffers are skipped.
        if (width < 2 || height < 1 || nv21.length < frameWidth * size.getHeight())
            return;

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Start of the sampled source row; only luminance bytes are read.
            int row = y * step * frameWidth;
            for (int x = 0; x < width; x++) {
                int luma = nv21[row + x * step] & 0xff;
                // A grey pixel: the luminance is copied into red, green and blue, fully opaque.
                pixels[y * width + x] = 0xff000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        // FaceDetector reads only RGB_565 bitmaps
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);

        if (detector == null || detectorWidth != width || detectorHeight != height) {
            detector = new FaceDetector(width, height, MAX_FACES);
            detectorWidth = width;
            detectorHeight = height;
        }
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = detector.findFaces(bitmap, found);
        // The bitmap is needed only for findFaces.
        bitmap.recycle();

        // A face box is two eye distances wide and high around the point between the eyes,
        // scaled back to frame pixels.
        List<Face> faces = new ArrayList<>();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            // Faces below the detector's confidence threshold are dropped.
            if (found[i] == null || found[i].confidence() < FaceDetector.Face.CONFIDENCE_THRESHOLD)
                continue;
            found[i].getMidPoint(mid);
            // Example: midpoint (100, 80), eye distance 20 and step 6 give Rect(480, 360, 720,
            // 600).
            float eyes = found[i].eyesDistance();
            faces.add(new Face(new Rect(
                    (int) ((mid.x - eyes) * step),
                    (int) ((mid.y - eyes) * step),
                    (int) ((mid.x + eyes) * step),
                    (int) ((mid.y + eyes) * step))));
        }
        mainHandler.post(() -> {
            // Checked again here, since release may run between the post and its execution.
            if (!released)
                overlay.setFaces(faces);
        });
    }

    /**
     * Stops detection; frames that still arrive are ignored.
     */
    public synchronized void release() {
        released = true;
        // Releases the detector reference; processFrame returns early from now on, so the detector
        // is not rebuilt.
        detector = null;
    }
}
