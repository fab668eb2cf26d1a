// Stand-in for OpenCV's Android loader: initDebug loads the desktop OpenCV natives shipped in the org.openpnp jar.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCV/StaticHelper";

    /** Loads the OpenCV native library; returns true when it is loaded. */
    public static boolean initDebug() {
        try {
            // This loads the desktop build packed in the jar, not the app's bundled opencv_java
            // library that OpenCV's initDebug loads.
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.e(TAG, "OpenCV native library could not be loaded", e);
            return false;
        }
    }
}
