/*
 * Draws a horizontal scale of 41 ticks over a gray base strip, with an orange band joining two of
 * them. onDraw lays the ticks out from the view width, saving each tick's x in values and the 11
 * major x positions in centerPoints, then runs the knob callback. update turns a center, an ev
 * step and a frame count into end tick indices, then reads values from the latest draw to get the
 * band's pixel edges.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telvotro.capsule360.R;

import java.util.ArrayList;

public class HDRView extends View {

    private int  highIndex, lowIndex, centerIndex = 0, frameIndex = 0, evIndex = 0;
    private final Rect	rect = new Rect();
    private final ArrayList<Float> centerPoints = new ArrayList<>();
    private Runnable knobRunnable;

    /**
     * Holds the x of each tick from the last draw: index 4i is a major tick, 4i+2 is the midpoint
     * after it, and 4i+1 and 4i+3 are the minor ticks beside that midpoint.
     */
    private final float[] values = new float[ 41 ];

    private final Paint paint;

    public HDRView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        paint = new Paint();
        paint.setAntiAlias( true );
        paint.setFlags( Paint.ANTI_ALIAS_FLAG );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( 10f );
    }

    private void applyColor( int index ){
        if( index == highIndex ||  index == lowIndex ) paint.setColor( getResources().getColor( R.color.orange1 ) );
        else paint.setColor( Color.rgb( 67, 66, 71 ) );
    }

    public void update( int centerIndex, int evIndex, int frameIndex ) {

        this.centerIndex = centerIndex;
        this.evIndex = evIndex;
        this.frameIndex = frameIndex;

        // The major tick after centerIndex is the band's middle; for example, centerIndex 4 gives
        // 20.
        int didx = ( centerIndex + 1 ) * 4;

        // val is 2 to the power evIndex for evIndex 0..3, times frameIndex+1 for frameIndex 0..2,
        // and 0 outside those ranges. evIndex 2 and frameIndex 1 give 4*2=8, so with didx 20 the
        // band runs from tick 12 to tick 28.
        int val = evIndex == 3 ? 8 : evIndex == 2 ? 4 : evIndex == 1 ? 2 : evIndex == 0 ? 1 : 0;
        val *= frameIndex == 2 ? 3 : frameIndex == 1 ? 2 : frameIndex == 0 ? 1 : 0;

        int nlow = didx - val;
        int nhigh = didx + val;
        lowIndex = nlow;
        highIndex = nhigh;

        // An end that falls outside the 41 entries is clamped to the end of the scale.
        if( nlow < 0 ) lowIndex  = 0;
        if( nhigh > values.length - 1 ) highIndex = values.length - 1;

        float lowXDist  = values[ lowIndex ];
        float highXDist = values[ highIndex ];

        // The 5-pixel pad on each side is half the 10-pixel tick stroke, so the band covers both
        // end ticks fully.
        rect.left	= (int) ( lowXDist - 5 );
        rect.right	= (int) ( highXDist + 5 );
        invalidate();
    }

    public int getCenterIndex() {
        return centerIndex;
    }

    public ArrayList<Float> getCenterPoints() {
        return centerPoints;
    }

    public int getEvIndex() {
        return evIndex;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );

        centerPoints.clear();

        final float w = getWidth();
        final float h = getHeight();
        float roh = 20;

        float dis = ( w / 20 );

        paint.setColor( Color.rgb( 67, 66, 71 ) );
        paint.setStyle( Paint.Style.FILL );

        canvas.drawRect( 0, h - roh, w, h, paint );

        float interval = ( w / 10 );

        paint.setStyle( Paint.Style.STROKE );
        for( int i = 0; i < 11; i++ ) {
            final float lefX = interval * i;
            centerPoints.add( lefX );
            int index  = i * 4;
            values[ index ] = lefX;
            applyColor( index );
            canvas.drawLine( lefX, h - roh, lefX, h - roh - 100, paint );
        }

        int size = 10;

        for( int i = 0; i < size; i++ ) {
            final float N = i * ( 2 * dis ) + dis;
            int index = i * 4 + 2;
            applyColor( index );
            canvas.drawLine( N, h - roh, N, h - roh - 50, paint );
            values[ index ] = N;
            // dis - 2*dis/3 is a third of dis. With w=600, dis is 30, and the first midpoint at 30
            // gets minor ticks at 20 and 40.
            float left = N - ( dis - 2 * dis / 3 );
            float right = N + ( dis - 2 * dis / 3 );
            values[ index - 1] = left;
            values[ index + 1] = right;
            applyColor( index - 1 );
            canvas.drawLine( left, h - roh, left, h - roh - 25, paint );
            applyColor( index + 1 );
            canvas.drawLine( right, h - roh, right, h - roh - 25, paint );
        }

        paint.setColor( getResources().getColor( R.color.orange1 ) );
        paint.setStyle( Paint.Style.FILL );

        canvas.drawRect( rect, paint );
        rect.top	= (int) ( h - roh );
        rect.bottom	= (int) h;
        // Runs on every draw with no null check, so setKnobRunnable must be called before the view
        // first draws.
        knobRunnable.run();
    }

    public void setKnobRunnable( Runnable runnable ) {
        knobRunnable = runnable;
    }
}
