/*
 * Text view whose three constructors each replace the typeface with the one from PoppinsBold after
 * the superclass has applied its attributes.
 */
package com.jalmetor.mstoorfacility.Elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalmetor.mstoorfacility.Utils.PoppinsBold;

public class PoppinsTextBold extends AppCompatTextView {

    public PoppinsTextBold(Context context) {
        super(context);
        Typeface tf = PoppinsBold.getInstance(context).getTypeface();
        setTypeface(tf);
    }

    public PoppinsTextBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = PoppinsBold.getInstance(context).getTypeface();
        setTypeface(tf);
    }

    /**
     * Setting the typeface after super means it overrides any typeface or font family given in the
     * layout or style.
     */
    public PoppinsTextBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface tf = PoppinsBold.getInstance(context).getTypeface();
        setTypeface(tf);
    }
}
