package app.cache;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class CacheStrategies {
    public static final DiskCacheStrategy ART_CACHE = DiskCacheStrategy.ALL;
}
