/*
 * Checks runtime permissions and asks for missing ones through the activity. A false result means
 * a request was started, and its outcome arrives later in the activity's permission result
 * callback under the given request code.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        final int status = ContextCompat.checkSelfPermission(context, permission);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when already granted. Otherwise it hands the permission and requestCode to ActivityCompat.requestPermissions
     * and returns false.
     */
    public static boolean ensurePermission(Activity activity, String permission, int requestCode) {
        if(!hasPermission(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    public static boolean ensureCameraPermission(Activity activity) {
        // The fixed request codes, 1234 for camera and 1235 for storage, let the result callback
        // tell the two requests apart.
        return ensurePermission(activity, Manifest.permission.CAMERA, 1234);
    }

    public static boolean ensureStoragePermission(Activity activity) {
        return ensurePermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1235);
    }
}
