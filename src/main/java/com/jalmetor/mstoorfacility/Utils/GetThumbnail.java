package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picked picture through the content resolver, scaled down to thumbnail size.
 */
public class GetThumbnail {

    private static final int THUMBNAIL_SIZE = 512;

    private final Context context;

    public GetThumbnail(Context context) {
        this.context = context;
    }

    /**
     * Decodes the bounds first, then the picture sampled down by a power of two so that its longer
     * side comes near THUMBNAIL_SIZE. Null when the data is not a picture.
     */
    public Bitmap getThumbnail(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int longerSide = Math.max(options.outWidth, options.outHeight);
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        sampled.inSampleSize = Math.max(1, Integer.highestOneBit(longerSide / THUMBNAIL_SIZE));
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, sampled);
        }
    }
}
