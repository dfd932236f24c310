package pro.theboard.utils.extensions

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import retrofit2.HttpException

/**
 * Extension method to process getting gamification data error.
 *
 * @return debug message to display or common network error one.
 */
fun HttpException.parseGamificationError(): String {
    return when (code()) {
        // This is a fixed English text that does not go through Sydalio.
        403 -> "Gamification is not set for customer"
        else -> Sydalio.getString(R.string.dialog_network_troubles, "")
    }
}

/**
 * 404 and 406 get their own messages; every other code falls back to the common network error.
 */
fun HttpException.handleAccessGroupError(): String {
    return when (code()) {
        404 -> Sydalio.getString(R.string.settings_profile_promo_group_not_found, "")
        406 -> Sydalio.getString(R.string.settings_profile_promo_group_already_join_error, "")
        else -> Sydalio.getString(R.string.dialog_network_troubles, "")
    }
}

/**
 * Always returns text; any code not listed here gets the common network error.
 */
fun HttpException.handleAuthError(): String {
    return when (code()) {
        400 -> Sydalio.getString(R.string.login_error_400, "")
        401 -> Sydalio.getString(R.string.login_error_401, "")
        403 -> Sydalio.getString(R.string.login_error_403, "")
        409 -> Sydalio.getString(R.string.login_error_409, "")
        else -> Sydalio.getString(R.string.dialog_network_troubles, "")
    }
}
