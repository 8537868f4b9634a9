/*
 * Gives Fresco cache keys built from image URIs rewritten by getCacheKeySourceUri, so the same
 * file path fetched from different .com hosts or schemes shares one memory and disk cache entry.
 * Bitmap keys also carry resize, rotation and decode options, and postprocessed keys add the
 * postprocessor's key and class name. Encoded keys use the rewritten URI alone, so all sizes share
 * one encoded entry.
 */
package beauty.anime.girls.comic.wallpapers;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey;
import com.facebook.imagepipeline.cache.CacheKeyFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;

public class MyFrecoCacheKey implements CacheKeyFactory {
    private static MyFrecoCacheKey sInstance = null;
    private String mPackageName = "";
    protected MyFrecoCacheKey(String packageName) {
        mPackageName = packageName;
    }

    /**
     * Keeps the package name from the first call; later arguments are ignored.
     */
    public static synchronized MyFrecoCacheKey getInstance(String packageName) {
        if (null == sInstance) {
            sInstance = new MyFrecoCacheKey(packageName);
        }

        return sInstance;
    }

    @Override
    public CacheKey getBitmapCacheKey(ImageRequest request, Object callerContext) {
        return new BitmapMemoryCacheKey(getCacheKeySourceUri(request.getSourceUri()),
                request.getResizeOptions(), request.getRotationOptions(), request.getImageDecodeOptions(),
                null, null, callerContext);
    }

    @Override
    public CacheKey getPostprocessedBitmapCacheKey(ImageRequest request, Object callerContext) {
        Postprocessor postprocessor = request.getPostprocessor();
        String postprocessorName = null;
        CacheKey postprocessorKey = null;
        if (null != postprocessor) {
            postprocessorKey = postprocessor.getPostprocessorCacheKey();
            postprocessorName = postprocessor.getClass().getName();
        }
        return new BitmapMemoryCacheKey(getCacheKeySourceUri(request.getSourceUri()),request.getResizeOptions(),
                request.getRotationOptions(), request.getImageDecodeOptions(),
                postprocessorKey, postprocessorName,callerContext);
    }

    @Override
    public CacheKey getEncodedCacheKey(ImageRequest request, @Nullable Object callerContext) {
        return getEncodedCacheKey(request, request.getSourceUri(), callerContext);
    }

    @Override
    public CacheKey getEncodedCacheKey(ImageRequest request, Uri sourceUri, @Nullable Object callerContext) {
        return new SimpleCacheKey(getCacheKeySourceUri(sourceUri));
    }

    protected String getCacheKeySourceUri(Uri sourceUri) {
        String strUri = sourceUri.toString();
        int indexCom = strUri.indexOf(".com/");
        if (indexCom != -1) {
            strUri = "http://" + mPackageName + strUri.substring(indexCom + 4);
        }

        return strUri;
    }
}
