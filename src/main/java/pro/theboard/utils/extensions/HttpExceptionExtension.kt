/*
 * Maps HTTP status codes from login and sign-up requests to localized messages from Sydalio. Any
 * other code returns null so the caller can choose its own message.
 */
package pro.theboard.utils.extensions

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import retrofit2.HttpException

fun HttpException.getLoginMessage(): String? {
    return when (code()) {
        400 -> Sydalio.getString(R.string.new_login_no_password_and_email_error, "")
        401 -> Sydalio.getString(R.string.login_error_401, "")
        else -> null
    }
}

fun HttpException.getSignUpMessage(): String? {
    return when (code()) {
        400 -> Sydalio.getString(R.string.new_login_no_password_and_email_error, "")
        403 -> Sydalio.getString(R.string.sign_up_error_code_403, "")
        else -> null
    }
}
