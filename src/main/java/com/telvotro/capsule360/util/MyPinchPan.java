/*
 * Turns touches on this view into listener calls: onDown at the first finger, onDrag with each
 * step's delta and the offset from the start, onUp on release, and onScale with the pinch scale
 * factor. Every event goes to the ScaleGestureDetector first, and drags are withheld while it
 * reports a scale in progress. isTracking reports whether a pointer is held or a scale is running.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class MyPinchPan extends View {

    private float lastX,        lastY,
                  startX,       startY;
    /**
     * -1 means no pointer is tracked; it is set on down and cleared on up or cancel.
     */
    private int   activePointerId = -1;
    private PinchPanListener listener;

    private final ScaleGestureDetector scaleDetector;

    public MyPinchPan( Context context, AttributeSet attrs ) {
        super( context, attrs );
        scaleDetector = new ScaleGestureDetector( context, new ScaleListener() );
    }

    public boolean isTracking(){
        return activePointerId != -1 || scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Fed first so that isInProgress already reflects this event when the move case checks it.
        scaleDetector.onTouchEvent( event );

        final int action = event.getAction();
        switch( action & MotionEvent.ACTION_MASK ) {
        case MotionEvent.ACTION_DOWN: {
            final float	x = event.getX();
            final float	y = event.getY();
            // Remember where we started
            lastX           = startX = x;
            lastY           = startY = y;
            activePointerId = event.getPointerId( 0 );
            if( listener != null ) {
                this.listener.onDown( x, y );
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {

            // Find the index of the active pointer and fetch its position
            final int	pointerIndex	= event.findPointerIndex( activePointerId );
            final float	x            	= event.getX( pointerIndex );
            final float	y            	= event.getY( pointerIndex );
            // Only move if the ScaleGestureDetector isn't processing a gesture.
            if( !scaleDetector.isInProgress() ) {
                final float changeX 	= x - lastX;
                final float changeY 	= y - lastY;
                if( this.listener != null ) {
                    this.listener.onDrag( changeX, changeY, x - startX, y - startY );
                }
            }
            // Updated even during a scale, so the first drag after it measures from the current
            // position rather than jumping.
            lastX = x;
            lastY = y;
            break;
        }

        case MotionEvent.ACTION_UP: {
            activePointerId = -1;
            if( this.listener != null ) {
                this.listener.onUp();
            }
            return true;
        }

        // Cancel drops tracking without calling onUp.
        case MotionEvent.ACTION_CANCEL: {
            activePointerId = -1;
            return true;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            final int pointerIndex	= ( action & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId  	= event.getPointerId( pointerIndex );
            if( pointerId == activePointerId ) {
                // When the tracked finger lifts, tracking moves to the other of the first two
                // pointers, and lastX/lastY reset to its position so the next delta has no jump.
                // startX/startY keep the first down point.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                lastX           = event.getX( newPointerIndex );
                lastY           = event.getY( newPointerIndex );
                activePointerId = event.getPointerId( newPointerIndex );
            }
            break;
        }
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
            if( listener != null ) {
                // The factor is relative to the previous scale event, so successive values
                // multiply: 1.1 then 1.1 is about 1.21 overall.
                listener.onScale( detector.getScaleFactor() );
            }
            return true;
        }
    }

    public void setPinchPanListener( PinchPanListener listener ) {
        this.listener = listener;
    }

    public interface PinchPanListener {

        void onDrag( float moveX, float moveY, float px, float py );

        void onDown( float px, float py );

        void onUp();

        void onScale( float percent );
    }
}
