/*
 * Draws one green outlined rectangle, 3 pixels wide, whose edges come from setRect. setColor
 * changes the stroke color, and the getters report the rectangle's size.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 *	Rectangle view
 */
public class MyRectView extends View {
    private Paint paint;
    private final Rect rect = new Rect();

    public MyRectView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor( Color.GREEN );
        paint.setStrokeWidth( 3f );
        paint.setStyle( Paint.Style.STROKE );
    }

    public void setRect( int left, int top, int right, int bottom ) {
        rect.set( left, top, right, bottom);
        invalidate();
    }

    public float getRectHeight(){
        // Rect.height is bottom minus top with no ordering check, so reversed edges give a
        // negative value.
        return rect.height();
    }

    public float getRectWidth(){
        return rect.width();
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        canvas.drawRect( rect, paint );
    }

    public void setColor( int color ) {
        // No invalidate here, so the new color shows on the next redraw, such as after setRect.
        paint.setColor( color );
    }

}
