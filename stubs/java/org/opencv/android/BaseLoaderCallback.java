// Stand-in for OpenCV's Android BaseLoaderCallback: the default handling of an initialization status (a failure is logged).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // This only logs a failure; OpenCV's class also shows dialogs and finishes the activity
        // for some statuses.
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
        }
    }
}
