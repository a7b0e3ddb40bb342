/*
 * Starts DiagnosticLog when the app is created. Also supplies the app-wide Coil ImageLoader, which
 * sends InoriImage values to CachedImageFactory, keeps no disk cache and caps memory at 32 MiB.
 */
package chat.inorivoice.android

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.memory.MemoryCache

class InoriApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.initialize(this)
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            add(CachedImageFactory(this@InoriApp), InoriImage::class.java)
            // ImageDecoderDecoder needs API 28, so older devices use GifDecoder.
            if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }
        .diskCache(null)
        .memoryCache { MemoryCache.Builder(this).maxSizeBytes(32 * 1024 * 1024).build() }
        .build()
}
