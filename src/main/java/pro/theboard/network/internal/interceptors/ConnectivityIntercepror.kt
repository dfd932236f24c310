/*
 * An OkHttp interceptor type with no members of its own; implementations supply intercept.
 */
package pro.theboard.network.internal.interceptors

import okhttp3.Interceptor

interface ConnectivityIntercepror: Interceptor
