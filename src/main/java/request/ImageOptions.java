package request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options that keep every loaded image in the disk cache.
 */
public class ImageOptions extends RequestOptions {

    public ImageOptions prepare() {
        diskCacheStrategy(DiskCacheStrategy.ALL);
        return this;
    }
}
