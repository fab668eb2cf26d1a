/*
 * Holds one joystick's view, range, axis and enabled directions; when run after layout it turns
 * the view's current position into bounds of start ± range and installs a JoystickTouchListener
 * that drags the view within them.
 */
package app.capture;

import android.os.Handler;
import android.view.View;

import com.telvotro.capsule360.CapsuleCommands;

class JoystickSetupTask implements Runnable {

    final RemoteControlFragment fragment;
    final View view;
    final int range;
    final Handler handler;
    final CapsuleCommands.MotionAxis axis;
    final boolean enableX;
    final boolean enableY;

    JoystickSetupTask(RemoteControlFragment fragment, View view, int range, Handler handler,
                             CapsuleCommands.MotionAxis axis, boolean enableX, boolean enableY) {
        this.fragment = fragment;
        this.view = view;
        this.range = range;
        this.handler = handler;
        this.axis = axis;
        this.enableX = enableX;
        this.enableY = enableY;
    }

    @Override
    public void run() {
        // Example: a view at x 100 with range 50 gives bounds 50 to 150.
        final float minX = view.getX() - range;
        final float maxX = view.getX() + range;
        final float minY = view.getY() - range;
        final float maxY = view.getY() + range;
        view.setOnTouchListener(new JoystickTouchListener(this, maxX, minX, maxY, minY));
    }
}
