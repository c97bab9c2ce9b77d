/*
 * Glide bitmap transformation that centre-crops to the requested size, then paints that crop
 * through a clamped BitmapShader into a rounded rectangle, inset by the margin, on a new ARGB_8888
 * bitmap from the pool. The only state is radius and margin. equals, hashCode and
 * updateDiskCacheKey are all derived from them, so Glide's memory and disk caches keep results
 * with different settings apart.
 */
package transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Centre-crops the image and rounds its corners with the given radius, leaving a transparent
 * margin around it. A radius of half the side or more gives a circle.
 */
public class CircleTransform extends BitmapTransformation {
    private static final String ID = "transform.CircleTransform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int radius;
    private final int margin;

    public CircleTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap source = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // Nothing is drawn outside the rounded rectangle, so the bitmap must carry alpha for the
        // corners and margin to show as transparent.
        result.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(result);
        // Example: a 100 x 100 crop with margin 4 gives the rectangle from 4,4 to 96,96, a
        // 92-pixel square.
        RectF rect = new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Detaches the canvas from result before the bitmap is handed back to Glide.
        canvas.setBitmap(null);
        // centerCrop can return the input itself. Only a separately made crop goes back to the
        // pool, because the input is still held by Glide.
        if (source != toTransform) {
            pool.put(source);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircleTransform)) return false;
        CircleTransform other = (CircleTransform) o;
        return other.radius == radius && other.margin == margin;
    }

    @Override
    public int hashCode() {
        // Example: radius 12 and margin 0 give ID.hashCode() + 12000.
        return ID.hashCode() + radius * 1000 + margin * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Eight bytes after the ID, radius then margin, in ByteBuffer's default big-endian order;
        // these match the fields that equals compares.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(margin).array());
    }
}
