package app.capture;

// Keeps reposting itself every 25 ms until the touch ends and it is removed.
class DelayedResetRunnable implements Runnable {

    final JoystickTouchListener listener;

    DelayedResetRunnable(JoystickTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Does no other work. A second ACTION_DOWN before a release queues another copy, and a
        // single removal clears both.
        listener.task.handler.postDelayed(listener.delayedResetTask, 25);
    }

}
