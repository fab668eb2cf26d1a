/*
 * Refreshes the device status rows inside one screen's view tree by handing that root to
 * MainActivity.showDeviceStatus.
 */
package app.modes.ui;

import android.view.View;

import com.telvotro.capsule360.MainActivity;
import com.telvotro.capsule360.R;

/**
 * Keeps the connection and battery rows inside one screen's layout up to date; the activity paints
 * them.
 */
public class StatusController {

    private final MainActivity source;
    private final View root;

    public StatusController(MainActivity source, View root) {
        this.source = source;
        this.root = root;
    }

    /**
     * A layout without the status rows is skipped, as MainActivity.updateConnectionStatus skips a
     * missing view.
     */
    public void update() {
        // The pan row's id is the marker for whether this layout contains the status rows at all.
        if (root.findViewById(R.id.ll_pan) == null) return;
        source.showDeviceStatus(root);
    }
}
