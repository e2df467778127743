/*
 * Smooths and resizes bitmaps. filtering copies every pixel into an int array, writes each
 * channel's neighbourhood mean into a second array so that results never feed later pixels, and
 * puts them into a new ARGB_8888 bitmap; scale hands the work to Bitmap.createScaledBitmap with
 * bilinear filtering on.
 */
package com.telvatix.xtherm.hti103.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapHelper {
    /**
     * Returns a new bitmap in which each pixel is the mean of its 3x3 neighbourhood; at the edges
     * only the neighbours inside the bitmap count.
     */
    public static Bitmap filtering(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] src = new int[width * height];
        int[] dst = new int[width * height];
        bitmap.getPixels(src, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The bounds shrink at the border, so n is 9 inside, 6 on an edge and 4 in a
                // corner, and border pixels are not darkened by missing neighbours.
                for (int j = Math.max(0, y - 1); j <= Math.min(height - 1, y + 1); j++) {
                    for (int i = Math.max(0, x - 1); i <= Math.min(width - 1, x + 1); i++) {
                        int c = src[j * width + i];
                        a += Color.alpha(c);
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                // Integer division truncates: red channels 255, 255 and 0 give 510 / 3 = 170.
                dst[y * width + x] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        Bitmap filtered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        filtered.setPixels(dst, 0, width, 0, 0, width, height);
        return filtered;
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
