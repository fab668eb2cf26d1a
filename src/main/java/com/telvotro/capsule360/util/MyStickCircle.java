/*
 * Draws dashCount radial ticks around the edge of a square view, starting at the top and stepping
 * clockwise by 360/dashCount degrees. Each tick is colored orange or gray according to current and
 * the direction flag. setCurrent and setDashSize redraw, while setCW takes effect on the next
 * draw.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telvotro.capsule360.R;

public class MyStickCircle extends View {

    private int	dashCount	= 100, current = 0;
    private float smallAngle = 0;
    private boolean clockwise = true;
    private final Paint paint;

    public MyStickCircle( Context context, AttributeSet attrs ) {
        super( context, attrs );
        paint = new Paint();
        paint.setAntiAlias( true );
        paint.setStrokeWidth( 10f );
    }

    public int getCurrent() {
        return current;
    }

    public int getDashSize() {
        return dashCount;
    }

    public float getSmallAngle() {
        return smallAngle;
    }

    @Override
    public void onDraw( Canvas canvas ) {
        super.onDraw( canvas );

        final float	size	= getWidth();
        final float	radius	= size / 2.0f;
        final float height	= size / 18;
        // In screen coordinates y grows downward, so 270 degrees puts the first tick at the top
        // center.
        float degree		= 270;
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;

        // Set on each draw, so getSmallAngle returns 0 until the first draw.
        smallAngle        = 360.0f / dashCount;
        int eachColor = Color.GRAY;
        for( float i = 0; i < dashCount; i++ ) {

            x0	= (float) ( radius * Math.cos( Math.toRadians( degree ) ) );
            y0	= (float) ( radius * Math.sin( Math.toRadians( degree ) ) );
            // Each tick runs inward from the edge by size/18 along its radius; adding radius then
            // moves the origin to the view center.
            x1	= x0 - (float) ( height * Math.cos( Math.toRadians( degree ) ) );
            y1	= y0 - (float) ( height * Math.sin( Math.toRadians( degree ) ) );
            x0	+= radius;
            y0	+= radius;
            x1	+= radius;
            y1	+= radius;

            if( clockwise ) {
                // In clockwise mode, ticks below current are gray; current 3 grays ticks 0, 1 and
                // 2.
                if( !( current > i ) ) {
                    eachColor = getResources().getColor( R.color.orange1 );
                } else {
                    eachColor = Color.GRAY;
                }
            } else {
                // In counterclockwise mode, with current at least 1, tick 0 and the ticks from
                // dashCount-current+1 up are gray. dashCount 100 and current 3 gray ticks 0, 98
                // and 99, filling from the top the other way.
                if( ((current < 1 || i != 0) && !( current >= dashCount - i + 1 ) ) ) {
                    eachColor = getResources().getColor( R.color.orange1 );
                } else {
                    eachColor = Color.GRAY;
                }
            }
            paint.setColor( eachColor );
            canvas.drawLine( x0, y0, x1, y1, paint );

            degree	+= smallAngle;
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        final int	size = this.getMeasuredWidth();
        setMeasuredDimension( size, size );
    }

    public void setCW( boolean cw ) {
        clockwise = cw;
    }

    public void setCurrent( int current ) {
        if( dashCount > 0 ) this.current    = current;
        invalidate();
    }

    public void setDashSize( int dashSize ) {
        dashCount 	= dashSize;
        invalidate();
    }
}
