/*
 * Picks a power-of-two sample size for BitmapFactory so a decoded image is shrunk toward a
 * requested height and width.
 */
package droid.bitmap;

import android.graphics.BitmapFactory;

public abstract class SampleSizeCalculator {

    public SampleSizeCalculator() {
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        int height;
        int width;
        int inSampleSize;
        int halfHeight;
        height = options.outHeight;
        width = options.outWidth;
        inSampleSize = 1;
        // An image already within both bounds keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            halfHeight = height / 2;
            // Doubles inSampleSize while half the height and half the width, each divided by it,
            // still exceed the request; for a 3000 x 4000 image against 500 x 500 it goes 1, 2, 4
            // and stops because 1500 / 4 = 375. Height is the second argument, before width.
            for (int halfWidth = width / 2; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) ;
        }
        return inSampleSize;
    }
}
