/*
 * Glide transformation that copies the bitmap's pixels into an int array and runs three box blur
 * passes, each horizontal then vertical, using a running sum. It writes the result into a pool
 * bitmap of the same size. The requested output size is ignored. The radius alone decides the
 * result, and through equals, hashCode and updateDiskCacheKey it also decides the cache keys.
 */
package util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs the image with the given radius (the seek bar value, 1 to 25): three box blur passes in
 * each direction, close to a gaussian blur.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "util.BlurTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int radius;

    public BlurTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int[] pixels = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        // A radius of 0 or less returns an unblurred copy of the pixels.
        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < 3; pass++) {
                // Each pass blurs rows from pixels into buffer, then columns from buffer back into
                // pixels, so after the loop the blurred image is in pixels.
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
        }
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, with a running sum over the window
     * [i - r, i + r], edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        // Example with r = 1, a window of 3: the row 0, 30, 60 starts with the sum of indices 0,
        // 0, 1, which is 30, giving 10. The next sums are 90, giving 30, then 150, giving 50.
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int k = -r; k <= r; k++) {
                int p = in[start + clamp(k, length) * step];
                // Unsigned shift, so alpha 255 adds 255 rather than a negative value. Each channel
                // sum stays below 256 times the window, far inside int range.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each channel average.
                out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                // Slides the window one step: it removes the pixel at i - r and adds the one at i
                // + r + 1, both clamped to the ends of the line.
                int pOut = in[start + clamp(i - r, length) * step];
                int pIn = in[start + clamp(i + r + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                blue += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        // Example: radius 10 gives ID.hashCode() + 10000.
        return ID.hashCode() + radius * 1000;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Four bytes of radius after the ID bytes, the same field that equals compares.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }
}
