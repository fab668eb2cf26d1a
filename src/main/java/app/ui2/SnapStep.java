/*
 * Eases the knob back to the listener's startX, moving it a third of the remaining distance per
 * run and reposting itself every 10 ms. Once the distance measured before the move is under 1 px,
 * it places the knob exactly and stops. For 30 px, successive runs leave 20, then about 13.3.
 */
package app.ui2;

class SnapStep implements Runnable {

    final KnobTouchListener listener;

    SnapStep(KnobTouchListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {

        float snapDelta = Math.abs(listener.setup.view.getX() - listener.startX);

        if( listener.setup.view.getX() > listener.startX ){

            listener.setup.view.setX(listener.setup.view.getX() - (snapDelta / 3f));

        } else if( listener.setup.view.getX() < listener.startX ){

            listener.setup.view.setX(listener.setup.view.getX() + (snapDelta / 3f));
        }

        if (snapDelta < 1.0f) {
            listener.setup.view.setX( listener.startX );
            listener.setup.handler.removeCallbacks(listener.snapRunnable);
        } else {
            listener.setup.handler.postDelayed(listener.snapRunnable, 10);
        }
    }
}
