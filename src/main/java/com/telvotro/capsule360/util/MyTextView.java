/*
 * A text view whose typeface is picked by an integer attribute from the MyTextView styleable.
 * Values 1 to 4 select one of four typefaces held on the MyApp instance. Any other value,
 * including -1 when the attribute is absent, logs an error and leaves the default typeface.
 */
package com.telvotro.capsule360.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.telvotro.capsule360.MyApp;

import com.telvotro.capsule360.R;

public class MyTextView extends AppCompatTextView {

    private static final String TAG = MyTextView.class.getSimpleName();

    public MyTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.MyTextView );
        // Index 0 is the first attribute declared in the styleable.
        int fontId   = a.getInt( 0, -1 );
        a.recycle();

        if( fontId == 1 ) {
            setTypeface( MyApp.getInstance().gothamBookFont );
        }
        else if( fontId == 2 ) {
            setTypeface( MyApp.getInstance().robotoLightFont );
        }
        else if( fontId == 3 ) {
            setTypeface( MyApp.getInstance().robotoRegularFont );
        }
        else if( fontId == 4 ) {
            setTypeface( MyApp.getInstance().robotoBoldFont );
        }
        else {
            Log.e( TAG, "undefined fontId:" + fontId );
        }
    }
}
