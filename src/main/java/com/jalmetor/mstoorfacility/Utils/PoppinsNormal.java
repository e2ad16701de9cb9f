/*
 * Loads the regular typeface from assets the first time getInstance runs, then hands back the same
 * singleton and the same static typeface on every later call.
 */
package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.graphics.Typeface;

public class PoppinsNormal {

    private static Typeface typeface;
    private static PoppinsNormal instance = null;

    public static PoppinsNormal getInstance(Context context) {
        synchronized (PoppinsNormal.class) {
            if (instance == null) {
                instance = new PoppinsNormal();
                // The typeface is static, so the asset is read once and the Context passed on
                // later calls is ignored.
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/readex.ttf");
            }
            return instance;
        }
    }

    public Typeface getTypeface() {
        return typeface;
    }

}
