package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks every ad-server request as JSON-accepting and passes it on.
 */
object AdClientInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
