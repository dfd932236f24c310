/*
 * Drives the sign-in screens under Robolectric: each test starts AuthActivity through launchApp,
 * acts on views, fragments and dialogs, then checks the next started activity and what Account and
 * the server now hold. Values written to Account before the launch choose the path, such as a
 * saved hash with LOG_IN for a returning user or an empty hash for a new one. Every wait goes
 * through until and the await helpers, since the screens change only after the app's requests are
 * answered.
 */
package pro.theboard.authorization

import android.content.DialogInterface
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.common.authorization.general.LoginOnboardingFragment
import pro.theboard.common.authorization.signin.SignInFragment
import pro.theboard.common.authorization.signup.SignUpFragment
import pro.theboard.common.setupflow.ConfigureAuthorizationActivity
import pro.theboard.network.StandInServer
import pro.theboard.network.until
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import standin.server.BoardServer

/** The app's start and its sign-in screens, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aReturningUserGoesThroughCategoriesAndStatisticsToTheBoard() {
        // The account is made on the server directly; storing its token with LOG_IN makes the app
        // start as an already signed-in user.
        val token = accountOnServer("olli@example.fi", "secret-1")
        Account.getUserProfile().saveUserHash(token)
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)

        val auth = launchApp().get()
        // Robolectric only records the intent of the next activity; awaitStarted polls until one
        // is recorded and returns it.
        val next = auth.awaitStarted()

        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(auth.isFinishing)
        // The server's categories are fetched with the same token and compared in order with the
        // names the app saved, showing the app loaded them before moving on.
        val categories = serverCall("GET", "cards/categories", token).second.asJsonArray.map { it.asJsonObject.get("name").asString }
        assertEquals(categories, Account.getUserProfile().cardsCategories.map { it.name })
    }

    @Test
    fun aFailedLoadOffersToTryAgain() {
        // Started with port 0 and stopped at once, this server leaves a URL that nothing answers.
        val down = BoardServer.start(0)
        down.stop()
        // Pointing the app at the dead URL makes its first load fail, which brings up the retry
        // dialog.
        System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, down.url)

        // A returning user who cancels leaves the app instead of staying on the splash.
        Account.getUserProfile().saveUserHash("token-of-a-returning-user")
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        val returning = launchApp().get()
        // The negative button cancels; for a returning user the activity has to finish rather than
        // stay on the splash.
        awaitDialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(returning.isFinishing)

        // A new user tries again once the server is back and reaches the onboarding.
        Account.getUserProfile().saveUserHash("")
        val auth = launchApp().get()
        val dialog = awaitDialog()
        assertEquals(app.getString(R.string.dialog_try_again), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // No fragment is added while the load has failed, so the onboarding can only come from the
        // retry.
        assertTrue(auth.supportFragmentManager.fragments.isEmpty())
        // A server comes back on the same port the app still points at, so the retry reaches it.
        val back = BoardServer.start(down.port)
        try {
            dialog.click(DialogInterface.BUTTON_POSITIVE)
            auth.awaitFragment<LoginOnboardingFragment>()
        } finally {
            // Stopping in finally frees the port even when the onboarding never appears.
            back.stop()
        }
    }

    @Test
    fun theOnboardingShowsThePermittedPagesAndLeadsToLogInAndSignUp() {
        val auth = launchApp().get()
        val onboarding = auth.awaitFragment<LoginOnboardingFragment>()
        val view = onboarding.requireView()
        val pager = view.findViewById<ViewPager>(R.id.appFunctionalPager)
        val next = view.findViewById<View>(R.id.nextBtn)
        val back = view.findViewById<View>(R.id.backBtn)

        // The stand-in's config permits home, cards, feedback and events.
        assertEquals(4, pager.adapter!!.count)
        // The tab count matches the page count, one tab per permitted page.
        assertEquals(4, view.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertTrue(view.findViewById<View>(R.id.tabLayout).isShown)
        // On the first page only the next arrow shows; the back arrow stays hidden.
        until("the arrows of the first page") { next.isShown && !back.isShown }
        assertTrue(pager.visibleTexts().contains(app.getString(R.string.new_login_onboarding_hub_title)))

        next.performClick()
        until("the second page with both arrows") {
            // The frame is drawn on every poll because the pager's scroll moves on only when
            // drawn, so without it the page would not change.
            auth.drawFrame()
            pager.currentItem == 1 && back.isShown && next.isShown &&
                    pager.visibleTexts().contains(app.getString(R.string.new_login_onboarding_cards_title))
        }
        back.performClick()
        until("the first page again") { pager.currentItem == 0 }

        view.findViewById<View>(R.id.LogIn).performClick()
        auth.awaitFragment<SignInFragment>()
        // Back pops the sign-in screen; waiting until it is hidden keeps the Sign up tap from
        // landing while sign-in is still on top.
        auth.onBackPressed()
        until("back on the onboarding") { auth.visibleFragment<SignInFragment>() == null }
        view.findViewById<View>(R.id.SignUp).performClick()
        auth.awaitFragment<SignUpFragment>()
    }

    @Test
    fun anonymousLoginMakesTheAccountAndGoesOnToSetup() {
        val auth = launchApp().get()
        auth.tapOnOnboarding(R.id.AnonimusSign)

        // Anonymous login first shows the privacy policy; accepting it is what sends the request
        // for the account.
        val privacy = awaitDialog()
        assertTrue(privacy.findViewById<TextView>(R.id.alertTitle)!!.text.contains(app.getString(R.string.auth_privacy_policy_title)))
        privacy.click(DialogInterface.BUTTON_POSITIVE)

        val next = auth.awaitStarted()
        assertEquals(ConfigureAuthorizationActivity::class.java.name, next.component?.className)
        assertTrue(auth.isFinishing)
        val account = Account.getUserProfile()
        assertEquals(Account.UserLogStatus.ANONIMUS, account.userStatusInSystem)
        val profile = profileOnServer(account.userHash)
        // The email on the server's profile is JSON null, showing the account was made without an
        // address.
        assertTrue(profile.get("email").isJsonNull)
    }

    @Test
    fun signUpChecksTheFieldsShowsTheServersRefusalAndGoesOnToSetup() {
        accountOnServer("taken@example.fi", "secret-1")
        val auth = launchApp().get()
        auth.tapOnOnboarding(R.id.SignUp)
        val signUp = auth.awaitFragment<SignUpFragment>().requireView()
        val email = signUp.findViewById<EditText>(R.id.email)
        val password = signUp.findViewById<EditText>(R.id.password)
        val emailLayout = signUp.findViewById<TextInputLayout>(R.id.emailInputLayout)
        val passwordLayout = signUp.findViewById<TextInputLayout>(R.id.passwordInputLayout)
        val button = signUp.findViewById<View>(R.id.signUpBtn)

        // An address with nothing after the at sign fails the local check, so the error shows at
        // once with no request and no dialog.
        email.setText("anna@")
        password.setText("secret-1")
        button.performClick()
        assertEquals(app.getString(R.string.new_login_wrong_email), emailLayout.error)
        email.setText("anna@example.fi")
        password.setText("abc")
        button.performClick()
        // A valid address clears the email error, while the three-character password sets the
        // minimum-length error.
        assertNull(emailLayout.error)
        assertEquals(app.getString(R.string.new_login_wrong_password_min_char), passwordLayout.error)

        email.setText("taken@example.fi")
        password.setText("secret-1")
        button.performClick()
        // The privacy policy comes before each sign-up request; accepting it sends the request.
        awaitDialog().click(DialogInterface.BUTTON_POSITIVE) // the privacy policy
        val refusal = awaitDialog()
        // The address already has an account on the server, and the app shows the text it keeps
        // for status 409.
        assertEquals(app.getString(R.string.login_error_409), refusal.message)
        refusal.click(DialogInterface.BUTTON_POSITIVE)

        // Only the address changes; the valid password stays in its field.
        email.setText("anna@example.fi")
        button.performClick()
        val next = auth.awaitStarted()
        assertEquals(ConfigureAuthorizationActivity::class.java.name, next.component?.className)
        assertEquals(Account.UserLogStatus.LOG_IN, Account.getUserProfile().userStatusInSystem)
        // The server's profile for the stored hash carries the new address, so the account was
        // made with it.
        assertEquals("anna@example.fi", profileOnServer(Account.getUserProfile().userHash).get("email").asString)
    }

    @Test
    fun signInShowsAWrongPasswordSwitchesToSignUpAndBackAndGoesOn() {
        accountOnServer("olli@example.fi", "secret-1")
        val auth = launchApp().get()
        auth.tapOnOnboarding(R.id.LogIn)
        val signInFragment = auth.awaitFragment<SignInFragment>()
        val signIn = signInFragment.requireView()

        // To sign-up and back to the same sign-in screen.
        signIn.findViewById<View>(R.id.signUpBtn).performClick()
        auth.awaitFragment<SignUpFragment>()
        until("sign-in hidden") { auth.visibleFragment<SignInFragment>() == null }
        auth.visibleFragment<SignUpFragment>()!!.requireView().findViewById<View>(R.id.signInBtn).performClick()
        // === checks that the same sign-in fragment comes back, so the view held in signIn is
        // still the one on screen.
        until("sign-in shown again") { auth.visibleFragment<SignInFragment>() === signInFragment }
        assertNull(auth.visibleFragment<SignUpFragment>())

        signIn.findViewById<EditText>(R.id.emailField).setText("olli@example.fi")
        signIn.findViewById<EditText>(R.id.passwordField).setText("wrong-pass")
        signIn.findViewById<View>(R.id.login).performClick()
        val refusal = awaitDialog()
        // A wrong password is refused with status 401, shown with its own text.
        assertEquals(app.getString(R.string.login_error_401), refusal.message)
        refusal.click(DialogInterface.BUTTON_POSITIVE)

        signIn.findViewById<EditText>(R.id.passwordField).setText("secret-1")
        signIn.findViewById<View>(R.id.login).performClick()
        val next = auth.awaitStarted()
        assertEquals(ConfigureAuthorizationActivity::class.java.name, next.component?.className)
        assertEquals("olli@example.fi", profileOnServer(Account.getUserProfile().userHash).get("email").asString)
    }

    @Test
    fun forgotPasswordChecksTheEmailAndShowsTheResetMessage() {
        accountOnServer("olli@example.fi", "secret-1")
        val auth = launchApp().get()
        auth.tapOnOnboarding(R.id.LogIn)
        val signIn = auth.awaitFragment<SignInFragment>().requireView()
        val email = signIn.findViewById<EditText>(R.id.emailField)

        // An address without an at sign makes the reset button put its own reset error on the
        // email field instead of sending anything.
        email.setText("olli")
        signIn.findViewById<View>(R.id.forgotPassword).performClick()
        assertEquals(app.getString(R.string.new_login_password_reset_error),
                signIn.findViewById<TextInputLayout>(R.id.emailInputLayout).error)

        email.setText("olli@example.fi")
        signIn.findViewById<View>(R.id.forgotPassword).performClick()
        assertEquals(app.getString(R.string.new_login_password_reset_message), awaitDialog().message)
        // After the reset message the user stays on sign-in; the activity does not finish.
        assertFalse(auth.isFinishing)
    }
}
