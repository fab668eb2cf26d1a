/*
 * Draws a knob drawable that moves along the vertical or the horizontal line through the center,
 * chosen by which central band the touch falls in, and is held within maxRadius of the center.
 * When a listener is set, touch down starts a background thread that posts onMove(power,
 * direction) to the UI thread every intervalMillis. Release or cancel recenters the knob,
 * interrupts that thread and sends a last reading. onSizeChanged sets the knob size and travel,
 * while onDraw sets the center that touch handling reads.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvotro.capsule360.R;

/**
 * Joystick view class
 */
public class JoystickDPad extends View implements Runnable {

    private JoystickListener	listener;
    /**
     * Milliseconds between repeated onMove calls; changed only through setListener.
     */
    private long intervalMillis = 50;
    /**
     * Replaced by a fresh thread on each touch down and interrupted on release or cancel; the
     * thread built here is only interrupted or replaced, never started.
     */
    private Thread	        thread = new Thread( this );

    private int	knobRadius, maxRadius;
    private int	knobX = 0, knobY = 0;
    private double	centerX = 0, centerY = 0;
    private Drawable knobDrawable;
    private Paint paint;
    private boolean verticalEnabled = true, horizontalEnabled = true;

    public JoystickDPad( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initView();
    }

    private int measureSize( int primaryMeasureSpec ) {
        int	result;
        int	mode = MeasureSpec.getMode( primaryMeasureSpec );
        int	size = MeasureSpec.getSize( primaryMeasureSpec );

        // UNSPECIFIED gets 200 pixels; EXACTLY and AT_MOST both take the full spec size.
        if( mode == MeasureSpec.UNSPECIFIED ) {
            result = 200;
        }
        else {
            result = size;
        }
        return result;
    }

    /**
     * 	Joystick direction
     */
    private int getDirection() {

        // The horizontal offset is tested first. The codes are 4 for right, 3 for left, 1 for up
        // (smaller y), 2 for down and 0 at the center.
        if( knobX > centerX ) return 4;
        if( knobX < centerX ) return 3;
        if( knobY < centerY ) return 1;
        if( knobY > centerY ) return 2;

        return 0;
    }

    /**
     * 	Joystick power, as a percentage of the maximum knob travel
     */
    private int getPower() {
        // With maxRadius 70, a knob 35 pixels from the center gives 100*35/70 = 50.
        return (int) ( 100 * Math.sqrt( ( knobX - centerX ) * ( knobX - centerX ) + ( knobY - centerY ) * ( knobY - centerY ) ) / maxRadius );
    }

    public void disableVertical() {
        verticalEnabled = false;
    }

    public void disableHorizontal() {
        horizontalEnabled = false;
    }

    protected void initView() {
        paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( getResources().getColor( R.color.orange1 ) );
        paint.setStyle( Paint.Style.FILL );
        knobDrawable = getResources().getDrawable( R.drawable.joystick );
    }

    public void setListener( JoystickListener joystickListener, long intervalMills ) {
        listener			= joystickListener;
        intervalMillis		= intervalMills;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        // Integer division happens before widening, so a 201-pixel width gives centerX 100.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        knobDrawable.setBounds( knobX - knobRadius, knobY - knobRadius, knobX + knobRadius, knobY + knobRadius );
        knobDrawable.draw( canvas );

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

        int	w = measureSize( widthMeasureSpec );
        int	h = measureSize( heightMeasureSpec );

        setMeasuredDimension( w, h );
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );

        knobX 	= getWidth() / 2;
        knobY 	= getHeight() / 2;
        // With a 200-pixel width, radius 100 gives knobRadius 25 and maxRadius 70; only the width
        // is used, so both sizes ignore the height.
        double radius	= w / 2;
        knobRadius = (int) ( radius * 0.25 );
        maxRadius = (int) ( radius * 0.7 );
    }

    int touchX = 0, touchY = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        touchX = (int)event.getX();
        touchY = (int)event.getY();
        // A touch inside the vertical band around centerX moves the knob along y only. This branch
        // requires horizontalEnabled.
        if( touchX > centerX - knobRadius && touchX < centerX + knobRadius && horizontalEnabled ) {
            knobX = (int) event.getX();
            knobY = (int) event.getY();
            knobX = (int) centerX;
        }
        else if( touchY > centerY - knobRadius && touchY < centerY + knobRadius && verticalEnabled ) {
            knobX = (int) event.getX();
            knobY = (int) event.getY();
            knobY = (int) centerY;
        }
        else {
            // A move outside both bands is ignored and the knob stays where it was; a down or up
            // there recenters it.
            if( event.getAction() == MotionEvent.ACTION_MOVE ) return true;
            knobX = (int) centerX;
            knobY = (int) centerY;
        }

        // Pulls the knob back onto the maxRadius circle along its offset. With maxRadius 70, an
        // offset of (0, 140) gives a=140 and becomes (0, 70).
        double a = Math.sqrt( ( knobX - centerX ) * ( knobX - centerX ) + ( knobY - centerY ) * ( knobY - centerY ) );
        if( a > maxRadius ) {
            knobX = (int) ( ( knobX - centerX ) * maxRadius / a + centerX );
            knobY = (int) ( ( knobY - centerY ) * maxRadius / a + centerY );
        }

        // invalidate only schedules a redraw, so the recentering below still shows on it.
        invalidate();
        // On release or cancel, the knob is recentered and the repeater is stopped. One final onMove
        // then reports power 0 and direction 0.
        if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
            knobX = (int) centerX;
            knobY = (int) centerY;

            thread.interrupt();
            if( listener != null ) {
                listener.onMove( getPower(), getDirection() );
            }
        }

        // Any earlier repeater is interrupted so its loop stops, and a new one starts. An
        // immediate reading goes out without waiting for the first interval.
        if( listener != null && event.getAction() == MotionEvent.ACTION_DOWN ) {
            if( thread != null && thread.isAlive() ) {
                thread.interrupt();
            }

            thread	= new Thread( this );
            thread.start();

            if( listener != null ) {
                listener.onMove( getPower(), getDirection() );
            }
        }
        return true;
    }

    @Override
    public void run() {
        // The loop ends when the interrupt flag is seen at the top or when sleep throws. Each
        // posted callback reads the knob position at the moment it runs on the UI thread.
        while( !Thread.interrupted() ) {
            post( new Runnable() {
                public void run() {
                    if( listener != null ) {
                        listener.onMove( getPower(), getDirection() );
                    }
                }
            } );
            try {
                Thread.sleep( intervalMillis );
            } catch( InterruptedException e ) {
                break;
            }
        }
    }

    public interface JoystickListener
    {
        public void onMove( int power, int direction );
    }
}
