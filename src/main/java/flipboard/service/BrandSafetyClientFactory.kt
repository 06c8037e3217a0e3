package flipboard.service

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient

/** Creates a single client to be used for Brand Safety requests. Shares OkHttp plumbing and caches responses. */
object BrandSafetyClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
            FlipboardManager.instance.networkManager.okHttpClient.newBuilder().apply {
                // Mode 0 keeps the cache directory app-private. The disk cache is capped at 10 MiB
                // (10 × 1024 × 1024 bytes).
                cache(Cache(FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE), 10L * 1024 * 1024))
            }.build()
}
