/*
 * An IOException for missing connectivity; its localized message is looked up from a string
 * resource on each call rather than passed in.
 */
package pro.theboard.network.internal

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.io.IOException

class NoConnectivityException : IOException() {

    companion object {
        const val IS_NETWORK_AVAILABLE = "is_network_broken"
    }

    override fun getLocalizedMessage(): String =
        Sydalio.getString(R.string.toast_no_internet_connection, "")
}
