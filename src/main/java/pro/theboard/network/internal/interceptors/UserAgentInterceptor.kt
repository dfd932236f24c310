package pro.theboard.network.internal.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Sends the app's User-Agent with every request and logs the traffic at [level].
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {

    private val logging = HttpLoggingInterceptor()

    var level: HttpLoggingInterceptor.Level
        get() = logging.level
        set(value) {
            logging.level = value
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", userAgent).build()
        return logging.intercept(ProceedWith(chain, request))
    }

    /** Hands the logger the request with the User-Agent set. */
    private class ProceedWith(private val chain: Interceptor.Chain, private val request: okhttp3.Request)
        : Interceptor.Chain by chain {
        override fun request() = request
    }
}
