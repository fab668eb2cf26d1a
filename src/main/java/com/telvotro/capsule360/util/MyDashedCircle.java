/*
 * Draws a ring of dashCount arcs in a square view, each spanning 360/dashCount degrees less
 * gapSize. Arcs whose index is at least currentIndex are orange and the rest are gray, so
 * currentIndex 0 leaves all of them orange. setCurrent and setDashSize rebuild the stroke width,
 * bounds and angle step, then redraw.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telvotro.capsule360.R;

public class MyDashedCircle extends View {

    private int dashCount = 4, gapSize = 3, currentIndex = 0;
    private float angleStep;

    private RectF bounds;
    private final Paint paint;

    public MyDashedCircle( Context context, AttributeSet attrs ) {
        super( context, attrs );
        paint = new Paint();
        paint.setAntiAlias( true );
        paint.setFlags( Paint.ANTI_ALIAS_FLAG );
        paint.setStyle( Paint.Style.STROKE );
        updateGeometry();
    }

    private void updateGeometry() {
        float lineWidth = 50;
        paint.setStrokeWidth( lineWidth );
        // Left and top stay at 50, and onDraw sets right and bottom from the height each pass, so
        // the oval is inset 50 pixels on every side of the square view.
        bounds = new RectF( 50, 50, 50, 50 );
        angleStep = 360.0f / dashCount;
        invalidate();
    }

    public int getDashSize() {
        return dashCount;
    }

    public int getGapSize() {
        return gapSize;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );

        bounds.right = getHeight() - 50;
        bounds.bottom = getHeight() - 50;

        int eachColor;
        for( int i = 0; i < dashCount; i++ ) {
            if( currentIndex <= i ) {
                eachColor = getResources().getColor( R.color.orange1 );
            } else {
                eachColor = Color.GRAY;
            }
            paint.setColor( eachColor );
            // Canvas angles start at 3 o'clock and run clockwise. With 4 dashes and gapSize 3, arc
            // 1 starts at 90 degrees and sweeps 87.
            canvas.drawArc( bounds, ( i * angleStep ), ( angleStep - gapSize ), false, paint );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        // The height is forced to the measured width so the ring, which is sized from the height,
        // fits the width.
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size );
    }

    public void setCurrent( int current ) {
        if( dashCount <= 0 ) return;
        currentIndex = current;
        updateGeometry();
    }

    public void setDashSize( int dashSize ) {
        dashCount = dashSize;
        updateGeometry();
    }

    public void setGapSize( int gapSize ) {
        this.gapSize = gapSize;
    }
}
