/*
 * Loads the bold typeface from assets the first time getInstance runs, then hands back the same
 * singleton and the same static typeface on every later call.
 */
package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.graphics.Typeface;

public class PoppinsBold {

    private static Typeface typeface;
    private static PoppinsBold instance = null;
    public static PoppinsBold getInstance(Context context) {
        synchronized (PoppinsBold.class) {
            if (instance == null) {
                instance = new PoppinsBold();
                // Only the first caller's Context is used to read the asset, and later Contexts
                // are ignored.
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/readexb.ttf");
            }

            return instance;
        }
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
