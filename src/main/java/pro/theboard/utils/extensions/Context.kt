/*
 * True only when a ConnectivityManager exists and its active network reports connected; otherwise
 * false.
 */
package pro.theboard.utils.extensions

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
fun Context.isOnline(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return manager?.activeNetworkInfo?.isConnected == true
}
