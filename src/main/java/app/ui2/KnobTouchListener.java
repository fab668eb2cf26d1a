/*
 * Turns drags on the HDR knob into center-point choices. A down event arms dragging, and each move
 * snaps the knob to the nearest inner HDRView center point and reports it to the fragment. An up
 * event disarms dragging. The listener also builds the SnapStep and DelayedSnapStep runnables,
 * which read their state back through this listener.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

class KnobTouchListener implements View.OnTouchListener{

    final HdrViewSetup setup;

    final float startX;

    final Runnable snapRunnable;
    final Runnable delayRunnable;

    private float downX;
    private int touchState;

    KnobTouchListener(HdrViewSetup setup){

        this.setup = setup;

        touchState = 0;
        // The knob's X when the listener is made is the rest position SnapStep returns to.
        startX = setup.view.getX();
        snapRunnable = new SnapStep(this);
        delayRunnable = new DelayedSnapStep(this);
    }

    @Override
    public boolean onTouch(View v,
                           MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                downX = event.getX();
                touchState = 1;
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                v.performClick();
                touchState = 0;
                break;

            case MotionEvent.ACTION_MOVE:

                if (touchState == 1) {

                    // The knob center if it followed the finger: with X 100, width 40, down at 10
                    // and current x 30, eventX is 100 + 30 - 10 + 20 = 140.
                    float eventX = (setup.view.getX() + event.getX()) - downX + (setup.view.getWidth() / 2);
                    float closest = -1;
                    float delta = Float.MAX_VALUE;

                    // Snap the knob to the nearest inner center point
                    setup.fragment.centerIndex = -1;
                    for (int i = 0; i < setup.fragment.hdrView.getCenterPoints().size(); i++) {

                        if( i == 0 ||
                                i == setup.fragment.hdrView.getCenterPoints().size() - 1 ){
                            continue;
                        }

                        float point = setup.fragment.hdrView.getCenterPoints().get(i);
                        float offset = eventX - point;

                        // Using <= lets the later of two equally near points win.
                        if (Math.abs(offset) <= delta) {
                            setup.fragment.centerIndex = i;
                            delta = Math.abs(offset);
                            closest = point;
                        }
                    }

                    // closest stays -1 when HDRView has fewer than three points, which leaves
                    // centerIndex at -1 and the knob unmoved.
                    if (closest != -1) {

                        setup.view.setX(closest - (setup.view.getWidth() / 2));
                        setup.fragment.onCenterPointSelected(setup.fragment.centerIndex);
                    }
                }
                break;

            default:
                break;
        }

        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }
}
