// Stand-in for the phone's display under Robolectric (a host, not rebuilt): like the screen on each
// frame, it draws the app's windows that have changed, so views' onDraw runs as on a phone.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

public class PhoneScreen {
    /** Frames a second the screen draws. */
    public static final int FRAMES_PER_SECOND = 20;

    /** Starts drawing on the main looper; it stops with the looper at the end of a test. */
    public static void start() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            private Bitmap surface;

            @Override
            public void run() {
                for (View window : windows()) {
                    if (!window.isDirty() || window.getWidth() <= 0 || window.getHeight() <= 0) continue;
                    if (surface == null || surface.getWidth() != window.getWidth() || surface.getHeight() != window.getHeight()) {
                        surface = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    // Each tick only draws the root view onto an offscreen bitmap and measures or
                    // lays out nothing; on a phone each frame's traversal also measures and lays
                    // out, paced by the display's vsync rather than a fixed 50 ms.
                    window.draw(new Canvas(surface));
                }
                main.postDelayed(this, 1000 / FRAMES_PER_SECOND);
            }
        });
    }

    /** The root views of the app's windows, from the window manager. */
    private static List<View> windows() {
        try {
            Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
            return new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
