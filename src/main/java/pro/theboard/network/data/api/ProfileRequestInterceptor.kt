/*
 * Adds a fixed JSON content type, an app version header and an app id header to every request
 * before passing it down the chain.
 */
package pro.theboard.network.data.api

import okhttp3.Interceptor
import okhttp3.Response
import pro.theboard.utils.ApplicationUtil

internal object ProfileRequestInterceptor: Interceptor{
    /**
     * The header method replaces any existing value, so a Content-Type passed by ProfileApiService
     * is overwritten with the same value.
     */
    override fun intercept(chain: Interceptor.Chain): Response  = chain.request().let {
        chain.proceed(
            it.newBuilder()
                .header("Content-Type", "application/json")
                .header("x-board-appversion", "2.8.1")
                .header("x-board-appid",  ApplicationUtil.getApiKEY())
                .method(it.method(), it.body())
                .build()
        )
    }
}
