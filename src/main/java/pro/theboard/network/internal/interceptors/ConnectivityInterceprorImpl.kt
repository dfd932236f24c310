/*
 * Stops each outgoing OkHttp request with NoConnectivityException while the device is offline.
 * Otherwise it passes the request on unchanged.
 */
package pro.theboard.network.internal.interceptors

import android.content.Context

import okhttp3.Interceptor
import okhttp3.Response

import pro.theboard.network.internal.NoConnectivityException
import pro.theboard.utils.extensions.isOnline

class ConnectivityInterceprorImpl(context: Context) : ConnectivityIntercepror {

    private val context: Context

    init {
        // Keeps only the application context, so holding this interceptor never retains an
        // Activity.
        this.context = context.applicationContext
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!context.isOnline()) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request())
    }
}
