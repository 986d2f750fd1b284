/*
 * Scales a bitmap to exact pixel dimensions with bilinear filtering on, stretching it when the
 * aspect ratio differs.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;

public class ScalingPhotos {

    /**
     * Returns the bitmap scaled to exactly width x height pixels.
     */
    public static Bitmap scaleBitmapToDimension(Context context, Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
