/*
 * Static setters that each write one field of a caller-supplied BitmapFactory.Options, so a later
 * decode using that object sees the value; this class stores nothing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

/**
 * Setters for {@link BitmapFactory.Options} fields.
 */
public final class BitmapOptionsHelper {
    /**
     * Sets {@link BitmapFactory.Options#outConfig}.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        // The options object is changed in place and nothing is returned.
        options.outConfig = config;
    }

    /**
     * Sets {@link BitmapFactory.Options#inPreferredColorSpace}.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options,
                                                ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void doNothing() {}

    /**
     * Sets {@link BitmapFactory.Options#outColorSpace}.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
