/*
 * Posts the listener's own DelayedSnapStep back onto the setup handler after 25 ms, so each run
 * schedules another.
 */
package app.ui2;

class DelayedSnapStep implements Runnable {

    final KnobTouchListener listener;

    DelayedSnapStep(KnobTouchListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.setup.handler.postDelayed(listener.delayRunnable, 25);
    }
}
