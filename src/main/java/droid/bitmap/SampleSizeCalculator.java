package droid.bitmap;

import android.graphics.BitmapFactory;

public abstract class SampleSizeCalculator {

    public SampleSizeCalculator() {
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int i, int j) {
        int k;
        int l;
        int i1;
        int j1;
        k = options.outHeight;
        l = options.outWidth;
        i1 = 1;
        if (k > i || l > j) {
            j1 = k / 2;
            for (int k1 = l / 2; j1 / i1 > i && k1 / i1 > j; i1 *= 2) ;
        }
        return i1;
    }
}
