/*
 * Checks the rules the sign-in and setup screens rest on, mostly without showing those screens:
 * the validators against bare TextInputLayouts, the auth repository's mapping of server refusals
 * to texts, and which setup pages ConfigureAuthorizationActivity asks for depending on the
 * account's login status. Each case builds its own field or activity, so an error left on one
 * field cannot leak into the next.
 */
package pro.theboard.authorization

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.view.ContextThemeWrapper
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.theboard.common.MainActivity
import pro.theboard.common.setupflow.ConfigureAuthorizationActivity
import pro.theboard.common.setupflow.ProfileSetupFragment
import pro.theboard.network.StandInServer
import pro.theboard.network.authRepository
import pro.theboard.network.awaitCall
import pro.theboard.network.credentials
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.settled
import pro.theboard.storage.Account
import pro.theboard.utils.validation.EmailValidator
import pro.theboard.utils.validation.PasswordValidator

/** The rules the start, sign-in and setup screens rest on. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A TextInputLayout from the design library needs an app theme, so the field is built on a
     * context wrapped with AppTheme.
     */
    private fun field() = TextInputLayout(ContextThemeWrapper(app, R.style.AppTheme))

    @Test
    fun theValidatorsPutTheirErrorOnTheField() {
        // With a minimum of 3, the empty text and the two-letter one fail on length and the others
        // fail on the address form; each must get the default error.
        for (wrong in listOf("", "an", "anna", "anna@", "anna@example", "an na@example.fi")) {
            val field = field()
            assertFalse(wrong, EmailValidator(3, wrong, field).isValid())
            assertEquals(app.getString(R.string.new_login_wrong_email), field.error)
        }
        val resetField = field()
        // A fourth argument replaces the default error text written on failure.
        assertFalse(EmailValidator(3, "anna", resetField, "reset text").isValid())
        assertEquals("reset text", resetField.error)
        val emailField = field()
        assertTrue(EmailValidator(3, "anna@example.fi", emailField).isValid())
        // The error stays unset on success, since the validator writes to the field only when it
        // fails.
        assertNull(emailField.error)

        // Against a minimum of 6, blank, all-space and five-letter passwords fail, while six
        // letters pass.
        for (wrong in listOf("", "      ", "abcde")) {
            val field = field()
            assertFalse(PasswordValidator(6, wrong, field).isValid())
            assertEquals(app.getString(R.string.new_login_wrong_password_min_char), field.error)
        }
        val passwordField = field()
        assertTrue(PasswordValidator(6, "abcdef", passwordField).isValid())
        assertNull(passwordField.error)
    }

    @Test
    fun theServersRefusalsComeBackAsTheirMessages() {
        // The first sign-up makes the account, so the second one with that address is refused as a
        // conflict.
        awaitCall { authRepository().initiateSignUp(credentials("anna@example.fi", "secret-1")) }.settled()
        val cases = listOf(
                credentials("anna@example.fi", "secret-2") to R.string.login_error_409,
                credentials("anna@example.fi", "") to R.string.login_error_400)
        for ((body, message) in cases) {
            val refusal = awaitCall { authRepository().initiateSignUp(body) }.settled()!!
            assertFalse(refusal.isSuccessful)
            // localizrMessage holds the text the app picked for the refusal's status code.
            assertEquals(app.getString(message), refusal.localizrMessage)
        }
        // An empty Bundle sends no address; the refusal has no text of its own and falls back to
        // the common network error text.
        val reset = awaitCall { authRepository().forgotPassword(Bundle()) }.settled()!!
        assertFalse(reset.isSuccessful)
        assertEquals(app.getString(R.string.dialog_network_troubles), reset.localizrMessage)
    }

    @Test
    fun setupIsForAMissingFieldAndANameOnlyForAnAccountWithALogin() {
        val account = Account.getUserProfile()
        account.gender = Gender.Female
        account.setBirthdayString("1990-03-07")
        account.zipcode = "05800"
        // Gender, birthday and zip code are filled and a hash is saved, leaving only the name
        // unset.
        account.saveUserHash("token-of-the-account")

        // A guest needs no name: the profile is complete and setup goes on to the board.
        account.setUserStatusInSystem(Account.UserLogStatus.ANONIMUS)
        val guest = Robolectric.buildActivity(ConfigureAuthorizationActivity::class.java).setup().get()
        // For a guest, setup shows nothing and starts MainActivity straight away.
        assertEquals(MainActivity::class.java.name, guest.awaitStarted().component?.className)
        assertTrue(guest.isFinishing)

        // An account with a login is asked for the name alone.
        account.setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        val user = Robolectric.buildActivity(ConfigureAuthorizationActivity::class.java).setup().get()
        val pager = user.awaitFragment<ProfileSetupFragment>().requireView().findViewById<ViewPager>(R.id.viewPager)
        // Exactly one page remains, and it is the name input, since every other field is already
        // filled.
        assertEquals(1, pager.adapter!!.count)
        assertEquals(app.getString(R.string.new_login_name_input_scene_title),
                (pager.adapter as pro.theboard.common.setupflow.ProfileSetupAdapter).getPageName(0))
        assertFalse(user.isFinishing)
    }
}
