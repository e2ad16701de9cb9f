/*
 * Editable text field whose three constructors each replace the typeface with the one from
 * PoppinsNormal after the superclass has applied its attributes.
 */
package com.jalmetor.mstoorfacility.Elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.jalmetor.mstoorfacility.Utils.PoppinsNormal;

public class PoppinsEditText extends AppCompatEditText {

    public PoppinsEditText(Context context) {
        super(context);
        Typeface tf = PoppinsNormal.getInstance(context).getTypeface();
        setTypeface(tf);
    }

    public PoppinsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = PoppinsNormal.getInstance(context).getTypeface();
        setTypeface(tf);
    }

    /**
     * Setting the typeface after super means it overrides any typeface or font family given in the
     * layout or style.
     */
    public PoppinsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface tf = PoppinsNormal.getInstance(context).getTypeface();
        setTypeface(tf);
    }
}
