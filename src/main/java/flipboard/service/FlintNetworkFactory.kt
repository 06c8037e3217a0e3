package flipboard.service

/**
 * Creates a single client to be used network requests going to the ad server. Shares OkHttp plumbing.
 */
object FlintNetworkFactory : () -> FlintNetwork {
    override fun invoke(): FlintNetwork = FlipboardManager.instance.networkManager.okHttpClient
            .newBuilder()
            .apply {
                // These are added to a copy of the shared client, which stays unchanged. The
                // request interceptor runs before the client interceptor.
                with(interceptors()) {
                    add(AdClientManager.requestInterceptor)
                    add(AdClientManager.clientInterceptor)
                }
            }
            .build().let {
                AdClientManager.adRetrofitBuilder(it)
            }
            .build()
            .create(FlintNetwork::class.java)
}
