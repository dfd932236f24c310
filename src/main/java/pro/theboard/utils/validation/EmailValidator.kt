package pro.theboard.utils.validation

import android.support.design.widget.TextInputLayout

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.utils.EmailUtil

/**
 * Checks an e-mail text: at least minCondition characters (a zero or negative minimum skips the
 * length check) and the form of an address. A failure puts the error text on the output view.
 */
class EmailValidator(val minCondition: Int = -1,
                     val sourceTarget: String? = "",
                     val outputView: TextInputLayout?,
                     val errorMessage: String = Sydalio.getString(R.string.new_login_wrong_email, "")) : BaseValidator {

    override fun isValid(): Boolean {
        val tooShort = minCondition > 0 && (sourceTarget.isNullOrBlank() || minCondition > sourceTarget.length)
        if (tooShort || !EmailUtil.isValidEmail(sourceTarget)) {
            // The error is only set here; a later valid check does not clear it.
            outputView?.error = errorMessage
            return false
        }
        return true
    }
}
