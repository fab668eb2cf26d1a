// Stand-in for the phone's camera side under Robolectric (a host, not rebuilt): the back and front
// cameras with their preview frames and JPEG pictures of a scene, the GL thread that gives a
// GLSurfaceView its surface, the MediaRecorder's file, the platform's face finder, and the media
// store that keeps saved files.
package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests using it list its shadows (CameraShadow, GlThreadShadow, RecorderShadow, FaceFinderShadow)
 * in their @Config and call {@link #install} before the app starts. What the cameras see is {@link #scene}: a grey level (0..255) for each point, with x and
 * y from 0 to 1 across the picture.
 */
public class PhoneCamera {
    public interface Scene {
        int luma(double x, double y);
    }

    /** What the lens sees; grey everywhere until a test sets it. */
    public static volatile Scene scene;
    /** Preview frames a second while previewing. */
    private static final int FRAMES_PER_SECOND = 10;

    private static Application app;

    public static void install(Application application) {
        app = application;
        scene = (x, y) -> 128;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            for (int quality : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        10, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        2_000_000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The files the media store keeps under the external storage, e.g. "Pictures/Telvotro". */
    public static File[] files(String relativePath) {
        File[] files = new File(Environment.getExternalStorageDirectory(), relativePath).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * A face of radius r (in picture heights) centred at x, y: a light disc with two dark
     * eyes in a dark room.
     */
    public static Scene face(double x, double y, double r) {
        return (px, py) -> {
            double dx = (px - x) * 4 / 3, dy = (py - y);
            double ex = Math.abs(Math.abs(dx) - r / 2.5), ey = dy + r / 4;
            if (ex * ex + ey * ey < r * r / 36) return 40;
            return dx * dx + dy * dy < r * r ? 220 : 30;
        };
    }

    /** A patterned square of side a (0..1 of the picture height) centred at x, y on a grey wall. */
    public static Scene object(double x, double y, double a) {
        return (px, py) -> {
            double u = (px - x) * 4 / 3 / a + 0.5, v = (py - y) / a + 0.5;
            if (u < 0 || u >= 1 || v < 0 || v >= 1) return 120;
            return ((int) (u * 4) + (int) (v * 4)) % 2 == 0 ? 230 : 20;
        };
    }

    /** Whether the media store shows the file to other apps (its entry is not pending). */
    public static boolean published(File file) {
        for (ContentValues row : MediaStoreProvider.rows.values()) {
            if (file.getAbsolutePath().equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                Integer pending = row.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
                return pending == null || pending == 0;
            }
        }
        return false;
    }

    /** The scene as a grey picture of the given size. */
    static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Scene s = scene;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = Math.max(0, Math.min(255, s.luma((x + 0.5) / width, (y + 0.5) / height)));
                image.setRGB(x, y, (l << 16) | (l << 8) | l);
            }
        }
        return image;
    }

    /** A camera: previewing, it hands frames of the scene (NV21) to the preview callback; pictures are JPEGs of the scene. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        @RealObject
        Camera camera;
        private Handler looper;
        private Camera.PreviewCallback callback;
        private final List<byte[]> buffers = new ArrayList<>();
        private final Runnable frame = this::deliverFrame;

        @Implementation
        protected static Camera open(int id) {
            Camera camera = ShadowCamera.open(id);
            CameraShadow shadow = (CameraShadow) org.robolectric.shadow.api.Shadow.extract(camera);
            // Camera callbacks arrive on the looper of the thread that opened the camera.
            shadow.looper = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            return camera;
        }

        @Override
        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
            super.setPreviewCallbackWithBuffer(cb);
            callback = cb;
            buffers.clear();
        }

        @Override
        @Implementation
        protected void addCallbackBuffer(byte[] buffer) {
            super.addCallbackBuffer(buffer);
            buffers.add(buffer);
        }

        @Override
        @Implementation
        protected void startPreview() {
            super.startPreview();
            looper.removeCallbacks(frame);
            looper.postDelayed(frame, 1000 / FRAMES_PER_SECOND);
        }

        @Override
        @Implementation
        protected void stopPreview() {
            super.stopPreview();
            looper.removeCallbacks(frame);
        }

        @Override
        @Implementation
        protected void release() {
            super.release();
            looper.removeCallbacks(frame);
        }

        private void deliverFrame() {
            if (!isPreviewing() || isReleased()) return;
            // Frames arrive every 100 ms whatever preview frame rate the parameters set, whereas a
            // real camera follows the rate it is given.
            looper.postDelayed(frame, 1000 / FRAMES_PER_SECOND);
            Camera.Size size = getParameters().getPreviewSize();
            int w = size.width, h = size.height;
            if (callback == null || buffers.isEmpty() || buffers.get(0).length < w * h * 3 / 2) return;
            byte[] nv21 = buffers.remove(0);
            BufferedImage image = picture(w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (image.getRGB(x, y) & 0xff);
            }
            // The chroma half of NV21 is filled with 128, so frames carry no colour, unlike a real
            // camera's.
            for (int i = w * h; i < w * h * 3 / 2; i++) nv21[i] = (byte) 128;
            callback.onPreviewFrame(nv21, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            Camera.Size size = getParameters().getPictureSize();
            // Only the shutter and JPEG callbacks fire; raw and postview are never called. Preview
            // also keeps running and sending frames, whereas a real camera stops preview after a
            // picture until startPreview is called again.
            looper.post(() -> {
                if (shutter != null) shutter.onShutter();
                if (jpeg != null) jpeg.onPictureTaken(jpegOf(picture(size.width, size.height)), camera);
            });
        }

        static byte[] jpegOf(BufferedImage image) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The GL thread of a GLSurfaceView: once the view is laid out, the renderer gets its surface
     * (onSurfaceCreated, onSurfaceChanged) on a thread of its own; queued events run there.
     * Nothing is drawn.
     */
    @Implements(GLSurfaceView.class)
    public static class GlThreadShadow extends ShadowGLSurfaceView {
        @RealObject
        GLSurfaceView view;
        private GLSurfaceView.Renderer renderer;
        private Handler gl;
        private int width, height;
        /**
         * Every GL10 call on this proxy does nothing and returns null, unlike the live context a
         * real GLSurfaceView hands its renderer.
         */
        private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class}, (p, m, a) -> null);

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer r) {
            renderer = r;
            // A plain HandlerThread stands in for the render thread the platform's setRenderer
            // starts; no EGL context or surface is made.
            HandlerThread thread = new HandlerThread("GLThread stand-in");
            thread.start();
            gl = new Handler(thread.getLooper());
            view.addOnLayoutChangeListener((v, l, t, right, bottom, ol, ot, or, ob) -> {
                int w = right - l, h = bottom - t;
                if (w <= 0 || h <= 0 || (w == width && h == height)) return;
                boolean created = width > 0;
                width = w;
                height = h;
                gl.post(() -> {
                    // onSurfaceCreated receives a null EGLConfig, where the platform passes the
                    // config it chose.
                    if (!created) renderer.onSurfaceCreated(NO_GL, null);
                    renderer.onSurfaceChanged(NO_GL, w, h);
                });
            });
        }

        @Implementation
        protected void queueEvent(Runnable r) {
            if (gl != null) gl.post(r);
        }

        /**
         * Ignored: the renderer's onDrawFrame is never called, whatever mode is set, while on the
         * platform continuous mode draws frames.
         */
        @Implementation
        protected void setRenderMode(int mode) {
        }

        /**
         * Ignored as well: on the platform this asks the render thread for a frame, but here
         * nothing is drawn.
         */
        @Implementation
        protected void requestRender() {
        }

        @Implementation
        protected void onDetachedFromWindow() {
            if (gl != null) gl.getLooper().quitSafely();
        }
    }

    /** A MediaRecorder: on stop it leaves an MP4 header with the recorded duration in its file. */
    @Implements(MediaRecorder.class)
    public static class RecorderShadow extends ShadowMediaRecorder {
        private long started;

        @Override
        @Implementation
        protected void start() {
            super.start();
            started = System.currentTimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            // Nothing is captured: the file gets only an MP4 header with no tracks, and its
            // duration is the wall-clock time between start and stop.
            super.stop();
            long millis = System.currentTimeMillis() - started;
            // A recorder keeps its own copy of the descriptor it was given: it writes the file behind it.
            FileDescriptor fd = getOutputFileDescriptor();
            Uri uri = fd != null ? MediaStoreProvider.uriOf(fd) : Uri.fromFile(new File(getOutputPath()));
            File file = fd != null ? MediaStoreProvider.fileOf(uri) : new File(getOutputPath());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(mp4(millis));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }

        /** ftyp and moov/mvhd boxes: an MP4 of the given length with no tracks. */
        static byte[] mp4(long millis) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            box(out, "ftyp", bytes("isom", 512, "isom", "mp41"));
            ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
            write(mvhd, 0, 0, 0, 1000, (int) millis, 0x00010000);
            mvhd.write(1);
            mvhd.write(0);
            mvhd.write(new byte[10], 0, 10);
            write(mvhd, 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000);
            write(mvhd, 0, 0, 0, 0, 0, 0, 1);
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            box(moov, "mvhd", prefix(0, mvhd.toByteArray()));
            box(out, "moov", moov.toByteArray());
            return out.toByteArray();
        }

        private static byte[] prefix(int versionAndFlags, byte[] rest) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            write(o, versionAndFlags);
            o.write(rest, 0, rest.length);
            return o.toByteArray();
        }

        private static byte[] bytes(String brand, int version, String... compatible) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(brand.getBytes(), 0, 4);
            write(o, version);
            for (String c : compatible) o.write(c.getBytes(), 0, 4);
            return o.toByteArray();
        }

        private static void box(ByteArrayOutputStream out, String type, byte[] body) {
            write(out, 8 + body.length);
            out.write(type.getBytes(), 0, 4);
            out.write(body, 0, body.length);
        }

        private static void write(ByteArrayOutputStream out, int... values) {
            for (int v : values) {
                out.write(v >>> 24);
                out.write(v >>> 16);
                out.write(v >>> 8);
                out.write(v);
            }
        }
    }

    /**
     * The platform's face finder (native on a phone): finds the light patch in a dark picture as a
     * face, its eyes a third of its width apart around its centre.
     */
    @Implements(FaceDetector.class)
    public static class FaceFinderShadow {
        @RealObject
        FaceDetector detector;

        /**
         * Unlike the native finder, this checks neither the bitmap's size nor its format against
         * the detector's and gives a fixed confidence of 0.6. It finds at most one face: the box
         * around every pixel whose green channel is 160 or more.
         */
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            int left = w, top = h, right = -1, bottom = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((pixels[y * w + x] & 0xff00) >> 8 < 160) continue;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            if (right - left < 4 || bottom - top < 4 || faces.length == 0) return 0;
            FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
            ReflectionHelpers.setField(face, "mConfidence", 0.6f);
            ReflectionHelpers.setField(face, "mMidPointX", (left + right) / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", (top + bottom) / 2f);
            // The eye distance is set to half the box width.
            ReflectionHelpers.setField(face, "mEyesDist", (right - left) / 2f);
            faces[0] = face;
            return 1;
        }
    }

    /**
     * The media store: an insert makes the file RELATIVE_PATH/DISPLAY_NAME under the external
     * storage (a taken name gets " (1)", " (2)"… as on a phone), opening the uri opens that file.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private static final Map<Long, File> files = new ConcurrentHashMap<>();
        private static final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
        private static final Map<FileDescriptor, Uri> opened = new ConcurrentHashMap<>();
        private static long nextId = 1;

        static Uri uriOf(FileDescriptor fd) {
            return opened.get(fd);
        }

        static File fileOf(Uri uri) {
            return files.get(Long.parseLong(uri.getLastPathSegment()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File dir = relative != null ? new File(Environment.getExternalStorageDirectory(), relative)
                    : new File(values.getAsString(MediaStore.MediaColumns.DATA)).getParentFile();
            dir.mkdirs();
            File file = new File(dir, name);
            int dot = name.lastIndexOf('.');
            for (int n = 1; relative != null && file.exists(); n++) {
                file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
            long id = nextId++;
            files.put(id, file);
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.MediaColumns._ID, id);
            rows.put(id, row);
            return uri.buildUpon().appendPath(String.valueOf(id)).build();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            File file = files.get(Long.parseLong(uri.getLastPathSegment()));
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
                opened.put(pfd.getFileDescriptor(), uri);
                return pfd;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            ContentValues row = rows.get(Long.parseLong(uri.getLastPathSegment()));
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        /** The row of one uri, with the columns asked for (all when null). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection, selection arguments and sort order are ignored, while the platform media
            // store filters and sorts by them; only the id at the end of the uri picks the row.
            ContentValues row = rows.get(Long.parseLong(uri.getLastPathSegment()));
            List<String> columns = new ArrayList<>();
            if (projection != null) java.util.Collections.addAll(columns, projection);
            else if (row != null) columns.addAll(row.keySet());
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            if (row != null) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) values[i] = row.get(columns.get(i));
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes nothing and reports no rows, where the platform media store removes the row
            // and its file.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(Long.parseLong(uri.getLastPathSegment()));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
    }
}
