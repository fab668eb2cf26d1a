/*
 * Runs on the handler every 10 ms after a release, moving the view a third of its remaining X
 * distance toward startX until it is under 1 px away.
 */
package app.capture;

// Eases the joystick back to its start X position.
class ResetXRunnable implements Runnable {

    final JoystickTouchListener listener;

    ResetXRunnable(JoystickTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        float dx = Math.abs(listener.task.view.getX() - listener.startX);
        if (listener.task.view.getX() > listener.startX) {
            listener.task.view.setX(listener.task.view.getX() - dx / 3.0f);
        } else if (listener.task.view.getX() < listener.startX) {
            listener.task.view.setX(listener.task.view.getX() + dx / 3.0f);
        }
        // Example: 30 px away steps to 20, then about 13.3; once under 1 px, it snaps to startX
        // and stops reposting.
        if (dx < 1.0f) {
            listener.task.view.setX(listener.startX);
            listener.task.handler.removeCallbacks(listener.resetXTask);
        } else {
            listener.task.handler.postDelayed(listener.resetXTask, 10);
        }
    }

}
