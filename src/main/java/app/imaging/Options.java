package app.imaging;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;

public class Options {

    public static RequestOptions ofResource(int resId) {
        return RequestOptions.placeholderOf(resId);
    }

    public static RequestOptions ofTransform(Transformation<Bitmap> transformation) {
        return RequestOptions.bitmapTransform(transformation);
    }
}
