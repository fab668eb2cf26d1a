/*
 * After a release it reposts itself every 10 ms, each time closing a third of the remaining Y gap
 * to startY until that gap is under 1 px.
 */
package app.capture;

// Eases the joystick back to its start Y position.
class ResetYRunnable implements Runnable {

    final JoystickTouchListener listener;

    ResetYRunnable(JoystickTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        float dy = Math.abs(listener.task.view.getY() - listener.startY);
        if (listener.task.view.getY() > listener.startY) {
            listener.task.view.setY(listener.task.view.getY() - dy / 3.0f);
        } else if (listener.task.view.getY() < listener.startY) {
            listener.task.view.setY(listener.task.view.getY() + dy / 3.0f);
        }
        // Example: a 9 px gap shrinks to 6, then 4; once under 1 px, the view is set exactly to
        // startY and the loop ends.
        if (dy < 1.0f) {
            listener.task.view.setY(listener.startY);
            listener.task.handler.removeCallbacks(listener.resetYTask);
        } else {
            listener.task.handler.postDelayed(listener.resetYTask, 10);
        }
    }

}
