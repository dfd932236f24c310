/*
 * Checks a password against a minimum length and shows an error on the given layout when the check
 * fails.
 */
package pro.theboard.utils.validation

import android.support.design.widget.TextInputLayout

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

class PasswordValidator(val minCondition:Int = -1,
                        val sourceTarget: String? = "",
                        val outputView: TextInputLayout?) : BaseValidator {

    override fun isValid() : Boolean{
        // A minCondition of zero or less, as by default, turns the check off.
        if (minCondition > 0){
            // With minCondition 6, "abc" fails because 6 > 3, and null or blank input fails. If
            // outputView is null, it still returns false.
            if (sourceTarget.isNullOrBlank() || minCondition> sourceTarget.length){
                outputView?.error = Sydalio.getString(R.string.new_login_wrong_password_min_char,"")
                return false
            }
        }
        return true
    }
}
