/*
 * Draws a half-transparent green box over the largest face in the list last passed to setFaces.
 * The face's bounds are scaled from the tracker frame size in FaceTrackingFragment.frameSize to
 * this view's size, and mirrored horizontally when flip is set. setFaces stores the list and
 * schedules a redraw. Each draw that gets past the frame-size check picks maxFace again, and
 * getMaxFace then returns it.
 */
package com.telvotro.capsule360.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import app.face.Face;

import app.capture.FaceTrackingFragment;

public class MyFaceOverlayView extends View {
    private Paint   paint;
    private List<Face> faces;
    private final Rect rect = new Rect();
    private boolean flip = false;
    /**
     * Reset and chosen only inside onDraw; when frameSize is null, the early return comes before
     * the reset, so the previous choice stays.
     */
    private Face maxFace;

    public MyFaceOverlayView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias( true );
        paint.setDither( true );
        paint.setColor( Color.GREEN );
        // Alpha is set after the color because setColor replaces the alpha too, and GREEN is
        // opaque.
        paint.setAlpha( 128 );
        paint.setStyle( Paint.Style.FILL_AND_STROKE );
    }

    public Face getMaxFace() {
        return maxFace;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        if( FaceTrackingFragment.frameSize == null ) return;
        maxFace = null;
        if( faces != null && faces.size() > 0 ) {
            canvas.save();
            int area = -1;
            // pick the face with the largest bounding box; starting below 0, a face whose bounds
            // are empty is still picked when no other face is larger
            for( Face face : faces ) {
                int faceArea = face.getBounds().width() * face.getBounds().height();
                if( faceArea > area ) {
                    area    = faceArea;
                    maxFace = face;
                }
            }

            // Face bounds are in frame pixels and are scaled by view size over frame size. With
            // W=640 and a view 1080 wide, left=100 becomes 1080*100/640=168.75, cut to 168 by the
            // int cast.
            final float	width	= getWidth();
            final float	height	= getHeight();
            final float W	= FaceTrackingFragment.frameSize.getWidth();
            final float H	= FaceTrackingFragment.frameSize.getHeight();
            if( flip ) {
                // Mirrors x as W - x, so the mirrored right edge is the new left. With W=640, view
                // width 1080, left=100 and right=300, this gives 573 and 911.
                rect.set((int) ( width * ( W - maxFace.getBounds().right ) / W ),
                        (int) ( height * maxFace.getBounds().top / H ),
                        (int) ( width * ( W - maxFace.getBounds().left ) / W ),
                        (int) ( height * maxFace.getBounds().bottom / H ) );
            }
            else {
                rect.set((int) ( width * maxFace.getBounds().left / W ),
                        (int) ( height * maxFace.getBounds().top / H ),
                        (int) ( width * maxFace.getBounds().right / W ),
                        (int) ( height * maxFace.getBounds().bottom / H ) );
            }
            canvas.drawRect( rect, paint );
            canvas.restore();
        }
    }

    public void setFaces( List<Face> faces ) {
        this.faces = faces;
        invalidate();
    }

    /**
     * No invalidate here, so a changed flip shows on the next draw.
     */
    public void setFlip( boolean flip ){
        this.flip = flip;
    }

}
