/*
 * Runs once per process, before any screen. It builds Fresco's image pipeline so that every cache
 * key comes from MyFrecoCacheKey for this package, pooled memory uses Java byte buffers, and
 * native code is disabled. Then it initialises Fresco with that config. The drawee views used
 * elsewhere depend on this call having run first.
 */
package beauty.anime.girls.comic.wallpapers;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The app's start: Fresco is initialised once, with MyFrecoCacheKey as the pipeline's key factory
 * (ActivityImage looks the disk cache up through the same factory) and with Java memory and
 * codecs in place of Fresco's native libraries.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader, which Fresco starts, needs a native library folder; a host without one
        // (Robolectric) gets the data folder.
        if (getApplicationInfo().nativeLibraryDir == null) {
            getApplicationInfo().nativeLibraryDir = getApplicationInfo().dataDir;
        }
        // Buffer memory and disabled native code keep the pipeline off native memory chunks and
        // native decoders, which fits hosts where the native library folder had to be filled in
        // above.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setCacheKeyFactory(MyFrecoCacheKey.getInstance(getPackageName()))
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);
    }
}
