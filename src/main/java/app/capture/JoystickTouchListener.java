/*
 * Drags a joystick view with the finger inside fixed bounds and copies its displacement from the
 * start position into the fragment's offset fields for the chosen axis. A down cancels any return
 * animation and starts the DelayedResetRunnable loop; a release zeroes the offsets, stops that
 * loop and posts ResetXRunnable and ResetYRunnable to ease the view home.
 */
package app.capture;

import android.view.MotionEvent;
import android.view.View;

import com.telvotro.capsule360.CapsuleCommands;

class JoystickTouchListener implements View.OnTouchListener {

    final JoystickSetupTask task;

    final float maxX;
    final float minX;
    final float maxY;
    final float minY;

    private int touchState;
    private float touchDownX;
    private float touchDownY;

    /**
     * Position when the listener was built, which is after layout; the offsets and the reset
     * targets are measured from it.
     */
    final float startX;
    final float startY;

    final Runnable resetXTask;
    final Runnable resetYTask;
    final Runnable delayedResetTask;

    JoystickTouchListener(JoystickSetupTask task, float maxX, float minX, float maxY, float minY) {
        this.task = task;
        this.maxX = maxX;
        this.minX = minX;
        this.maxY = maxY;
        this.minY = minY;
        touchState = 0;
        startX = task.view.getX();
        startY = task.view.getY();
        resetXTask = new ResetXRunnable(this);
        resetYTask = new ResetYRunnable(this);
        delayedResetTask = new DelayedResetRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                task.handler.removeCallbacks(resetXTask);
                task.handler.removeCallbacks(resetYTask);
                task.handler.post(delayedResetTask);
                // Event coordinates are relative to the view, so this is the grab point inside it.
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchState = 1;
                break;
            }
            // Lifting any pointer, or the gesture being cancelled, counts as a release.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                v.performClick();
                touchState = 0;
                // All six offsets are cleared, not just this axis's, so the fragment's step loop
                // sees zero on every axis and sends its default command.
                task.fragment.panOffsetX = 0.0f;
                task.fragment.panOffsetY = 0.0f;
                task.fragment.tiltOffsetX = 0.0f;
                task.fragment.tiltOffsetY = 0.0f;
                task.fragment.slideOffsetX = 0.0f;
                task.fragment.slideOffsetY = 0.0f;
                task.handler.removeCallbacks(delayedResetTask);
                task.handler.post(resetXTask);
                task.handler.post(resetYTask);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchState == 1) {
                    if (task.axis == CapsuleCommands.MotionAxis.PAN) {
                        // Offsets are taken from the view's position before this event's move is
                        // applied, so they trail the finger by one event.
                        task.fragment.panOffsetX = task.view.getX() - startX;
                        task.fragment.panOffsetY = task.view.getY() - startY;
                    } else if (task.axis == CapsuleCommands.MotionAxis.TILT) {
                        task.fragment.tiltOffsetX = task.view.getX() - startX;
                        task.fragment.tiltOffsetY = task.view.getY() - startY;
                    } else if (task.axis == CapsuleCommands.MotionAxis.SLIDE) {
                        task.fragment.slideOffsetX = task.view.getX() - startX;
                        task.fragment.slideOffsetY = task.view.getY() - startY;
                    }
                    // Adding the finger's shift from the grab point keeps that point under the
                    // finger: view at 100, grabbed at 20, finger now at 30 gives 110, which is
                    // then clamped to the bounds.
                    float x = task.view.getX() + event.getX() - touchDownX;
                    float y = task.view.getY() + event.getY() - touchDownY;
                    if (task.enableX) {
                        if (x > maxX) task.view.setX(maxX);
                        else if (x < minX) task.view.setX(minX);
                        else task.view.setX(x);
                    }
                    if (task.enableY) {
                        if (y > maxY) task.view.setY(maxY);
                        else if (y < minY) task.view.setY(minY);
                        else task.view.setY(y);
                    }
                }
                break;
            }
        }
        // Consuming every event keeps the move and up events of this gesture coming to this
        // listener.
        return true;
    }
}
