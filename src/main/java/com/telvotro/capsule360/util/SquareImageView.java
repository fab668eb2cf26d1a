/*
 * An image view that measures square. After normal measuring, it copies the measured width into
 * the height when widthBased is set, or the height into the width otherwise. widthBased comes from
 * the first attribute of its styleable and is false when absent.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.telvotro.capsule360.R;

public class SquareImageView extends AppCompatImageView {
    private boolean widthBased;

    public SquareImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SquareImageView );
        widthBased   = a.getBoolean( 0, false );
        a.recycle();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        if( widthBased ) {
            final int size = this.getMeasuredWidth();
            setMeasuredDimension( size, size );
        }
        else {
            final int size = this.getMeasuredHeight();
            setMeasuredDimension( size, size );
        }
    }

    public void setWidthBased( boolean isWidthBased ) {
        this.widthBased = isWidthBased;
        invalidate();
        // requestLayout is needed because the flag changes the measured size; invalidate alone
        // only redraws.
        requestLayout();
    }
}
