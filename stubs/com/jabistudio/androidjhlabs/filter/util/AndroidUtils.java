// Stand-in for the Android port of the JH Labs image filters (com.jabistudio.androidjhlabs),
// which no registry serves: a small working replacement. Bitmap to ARGB pixels.
package com.jabistudio.androidjhlabs.filter.util;

import android.graphics.Bitmap;

public class AndroidUtils {
    // ARGB pixels, row by row, length width * height.
    public static int[] bitmapToIntArray(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }
}
