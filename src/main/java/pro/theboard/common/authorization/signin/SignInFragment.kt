/*
 * Drives the email and password sign-in screen and its hand-off to sign-up. A button tap validates
 * the fields, then a chain of view-model requests runs in a fixed order: sign-in, saving the token
 * into Account, profile settings, optional gamification settings, card categories, card
 * statistics, and finally launching the next activity. Each step awaits a deferred LiveData from
 * the view model and starts the next step from its observer, while showLoading and hideLoading
 * lock the form in between. The "pro.theboard.hyvinka_action_login" argument marks a continuous
 * login flow, which changes cleanup on destroy and adds a broadcast after login.
 */
package pro.theboard.common.authorization.signin

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.lapioworks.cards.R

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.signup.SignUpFragment
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.startConfigureAuthorizationActivity
import pro.theboard.di.AuthModule
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.hideActionBar
import pro.theboard.utils.extensions.hideFragment
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.removeFragment
import pro.theboard.utils.extensions.showActionBar
import pro.theboard.utils.extensions.showFragment
import pro.theboard.utils.validation.EmailValidator
import pro.theboard.utils.validation.PasswordFilter
import pro.theboard.utils.validation.PasswordValidator

class SignInFragment : BaseFragment(), KodeinAware {

    private val parentKodein: Kodein by kodein()

    /**
     * Child container built on first access: it extends the parent bindings without copying cached
     * singletons and adds AuthModule. With allowSilentOverride set to false, a binding that
     * overrides an existing one without saying so fails instead of replacing it quietly.
     */
    override val kodein by Kodein.lazy(allowSilentOverride = false) {

        extend(parentKodein, copy = Copy.NonCached)
        import(AuthModule())

        bind() from provider {
            // The four constructor arguments are resolved from this container, so AuthModule or
            // the parent container must bind each of them.
            SignInViewModelFactory(instance(), instance(), instance(), instance())
        }
    }

    /**
     * Passed as the length argument to PasswordValidator in isValidUserInputs.
     */
    private val PASSWORD_LENGTH = 6


    /**
     * Read from the arguments in initializeViews. It decides whether onDestroyView hides the
     * keyboard and removes sign-up, and whether performSignIn broadcasts the login action.
     */
    private var hasContinuousLoginFlow: Boolean = false

    /**
     * Resolved lazily on first use, through the factory bound above. ViewModelProviders scopes it
     * to this fragment, so the same instance survives configuration changes.
     */
    internal val viewModel: SignViewModelView by lazy {
        val viewModelFactory: SignInViewModelFactory by instance()
        ViewModelProviders.of(this, viewModelFactory)
                .get(SignViewModelView::class.java)
    }

    /**
     * Both objects are fetched once, when the fragment is constructed. The login steps write into
     * them, and hasAdditionalAuthFlow reads them back.
     */
    internal val accountSettings = Account.getAccountSettings()
    internal val account = Account.getUserProfile()

    override fun getLayoutId() = R.layout.fragment_sign_in

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.showActionBar(true)

        setTitle(getString(R.string.new_login_button_login))
    }

    override fun initializeViews() {
        // A missing bundle or a missing key both leave the flag false.
        hasContinuousLoginFlow = arguments?.getBoolean("pro.theboard.hyvinka_action_login", false) ?: false
        requireView().findViewById<MaterialButton>(R.id.login)?.setOnClickListener { authorizeUser() }
        requireView().findViewById<MaterialButton>(R.id.forgotPassword)?.setOnClickListener { restorePassword() }
        requireView().findViewById<MaterialButton>(R.id.signUpBtn)?.setOnClickListener { swipeAuthScreen() }

        setupFieldsHint()

        // PasswordFilter is installed as the only input filter, which replaces any filters
        // declared in the layout.
        requireView().findViewById<TextInputEditText>(R.id.passwordField)?.filters = arrayOf(PasswordFilter())
    }


    /**
     * Clearing both fields when hidden means no typed credentials remain when this screen is shown
     * again after sign-up. When shown, it scrolls back to the top and sets the login title again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            requireView().findViewById<TextInputEditText>(R.id.passwordField)?.setText("")
            requireView().findViewById<TextInputEditText>(R.id.emailField)?.setText("")

        } else {
            requireView().findViewById<ScrollView>(R.id.parentScrollView)?.scrollTo(0, 0)
            setTitle(getString(R.string.new_login_button_login))
        }

    }

    /**
     * Reuses a SignUpFragment already added under its canonical class name as tag and toggles
     * visibility, so this path never stacks a second sign-up instance.
     */
    private fun swipeAuthScreen() {
        activity?.hideKeyBoard()
        val signUpFragment = activity?.findFragmentByTag(SignUpFragment::class.java.canonicalName)

        if (signUpFragment != null) {
            activity?.showFragment(signUpFragment)
            activity?.hideFragment(this)

        } else {
            openSignUpScreen()
        }
    }

    /**
     * Sign-up gets a copy of this screen's arguments with the continuous-login flag forced to
     * false. It is added to the back stack, and this fragment is hidden half a second later rather
     * than in the same step.
     */
    private fun openSignUpScreen() {
        val signUpFragment = SignUpFragment()

        val fragmentExtras = Bundle()
        fragmentExtras.putAll(arguments)
        fragmentExtras.putBoolean("pro.theboard.hyvinka_action_login", false)
        signUpFragment.arguments = fragmentExtras

        activity?.addFragment(fragment = signUpFragment, tag = SignUpFragment::class.java.canonicalName, backStack = true)
        view?.postDelayed({ activity?.hideFragment(this) }, 500)
    }

    private fun setupFieldsHint() {
        requireView().findViewById<TextView>(R.id.emailTag)
                ?.setText(getString(R.string.settings_email) + ":")
        requireView().findViewById<TextView>(R.id.passwordTag)
                ?.setText(getString(R.string.new_login_password_hint) + ":")
    }


    /**
     * Keyboard hiding, action bar and title restoration run before super.onDestroyView, while the
     * activity is still reachable.
     */
    override fun onDestroyView() {
        if (!hasContinuousLoginFlow) {
            activity?.hideKeyBoard()
        }

        activity?.hideActionBar()

        restorePreviousTitle()
        super.onDestroyView()

        // activity!! throws if the fragment is already detached. The inclusive pop also removes
        // the back-stack entry recorded under the sign-up tag.
        if (!hasContinuousLoginFlow && !activity!!.isFinishing) {
            // without a continuous login flow
            // remove all sign up fragments, to avoid journey continuing
            val signUpFragment = activity?.findFragmentByTag(SignUpFragment::class.java.canonicalName)
            if (signUpFragment != null) {
                activity?.supportFragmentManager?.popBackStack(
                        SignUpFragment::class.java.canonicalName,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)
                activity?.removeFragment(signUpFragment)
            }
        }
    }

    /**
     * Only the email is checked here, using the reset-specific error text. The reset request
     * carries only the email.
     */
    private fun restorePassword() {
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.error = null
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = null

        AnaliticsEventHelper().loginForgotpassButtonClick()

        val emailStr = "${requireView().findViewById<TextInputEditText>(R.id.emailField).text}"
        val isEmailValid = EmailValidator(3, emailStr, requireView().findViewById<TextInputLayout>(R.id.emailInputLayout),
                getString(R.string.new_login_password_reset_error)).isValid()

        if (isEmailValid) {
            val body = Bundle()
            body.putString("pro.theboard.hyvinka_email", requireView().findViewById<TextInputEditText>(R.id.emailField)?.text?.toString())
            showLoading()
            launch {
                val resp = (viewModel.forgotPassword(body)).await()

                // check here to avoid calling observe twice
                if (!resp.hasActiveObservers()) resp.observe(this@SignInFragment, Observer {
                    hideLoading()
                    // showAlertDialog does not hide the loader, so hideLoading is called first for
                    // both outcomes. A null emission just unlocks the form.
                    if (it?.isSuccessful == true) {
                        showAlertDialog(getString(R.string.new_login_password_reset_message))

                    } else if (it != null) {
                        showRetryDialog(it.localizrMessage)

                    }
                })
            }
        }

    }

    /**
     * Disables both inputs and all three buttons while a request runs, so a second sign-in or
     * reset cannot start. hideLoading reverses exactly this set.
     */
    private fun showLoading() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.isEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.forgotPassword)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.signUpBtn)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.login)?.isEnabled = false
    }

    internal fun hideLoading() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.isEnabled = true
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.forgotPassword)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.signUpBtn)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.login)?.isEnabled = true
    }

    /**
     * True when the settings demand a hard update, or when the stored profile lacks gender, a
     * name, a zipcode, interests or a birthday. When true, startApplication opens the
     * configure-authorization flow instead of the main screen.
     */
    private fun hasAdditionalAuthFlow() = accountSettings.supportedVersion.action.equals(ForceVersion.HARD_UPDATE_ACTION, false)
            || (account.gender == null || account.gender == Gender.Not_selected
            || (account.firstName.isNullOrBlank() && account.lastName.isNullOrEmpty())
            || account.zipcode.isNullOrBlank()
            || account.interests.isNullOrEmpty()
            || (account.getBirthdayString().isNullOrEmpty() && account.birthday == null))

    private fun startCardActivity() {
        activity?.let { MainActivity.startActivity(it, arguments) }
    }

    /**
     * Unlocks the form before showing the message, so the user can retry. The default message is
     * an empty string.
     */
    internal fun showRetryDialog(msg: String = "") {
        hideLoading()

        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(msg)
                .setPositiveButton(getString(R.string.button_ok), null)
                .setCancelable(false)
        builder.create().show()
    }


    /**
     * The dialog cannot be cancelled, so only the OK button, which has no listener beyond
     * dismissing, closes it.
     */
    internal fun showAlertDialog(msg: String) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(msg)
                .setPositiveButton(getString(R.string.button_ok), null)
                .setCancelable(false)
        builder.create().show()
    }

    /**
     * First link of the login chain. The loader it shows stays on until startApplication or
     * showRetryDialog hides it.
     */
    private fun signIn() {
        AnaliticsEventHelper().loginLoginButtonClick()
        showLoading()

        val body = Bundle()
        body.putString("pro.theboard.hyvinka_email", requireView().findViewById<TextInputEditText>(R.id.emailField)?.text?.toString())
        body.putString("pro.theboard.hyvinka_pass", requireView().findViewById<TextInputEditText>(R.id.passwordField)?.text?.toString())

        launch {
            val resp = (viewModel.initiateSignIn(body)).await()

            resp.observe(this@SignInFragment, Observer {
                // Observers are removed on the first emission, so the chain advances once even if
                // the LiveData emits again.
                resp.removeObservers(this@SignInFragment)
                if (it?.isSuccessful == true) {
                    performSignIn(it.value)
                } else if (it != null) {
                    showRetryDialog(it.localizrMessage)
                }
            })
        }
    }


    /**
     * A null token ends the chain here without further action.
     */
    internal fun performSignIn(token: BoardAuthToken?) {
        if (token != null) {
            launch {
                // Waits 1000 ms, which is TimeUnit.SECONDS.toMillis(1), before persisting
                // anything.
                delay(TimeUnit.SECONDS.toMillis(1))
                accountSettings.savePermissionsOnBoarding(true)
                account.setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
                account.saveUserHash(token.tokenHash)
                account.saveUserID(token.id)

                // Sent only in a continuous login flow, with the same action string that marks
                // that flow in the arguments.
                if (hasContinuousLoginFlow) activity?.sendBroadcast(Intent("pro.theboard.hyvinka_action_login"))

                val body = Bundle()
                body.putString("board_token_hash", token.tokenHash)
                // The emitted value is not read; only its arrival moves the chain on to
                // retrieveGamificationConfig.
                val resp = (viewModel.getProfileSettings(body)).await()

                resp.observe(this@SignInFragment, Observer {
                    resp.removeObservers(this@SignInFragment)
                    retrieveGamificationConfig()
                })
            }

        }
    }

    /**
     * When the condition holds, gamification settings are fetched first. Either way, the chain
     * continues into uploadApplicationData.
     */
    internal fun retrieveGamificationConfig() {
        if ("hyvinka".equals("sdpp", true) && accountSettings.isLeaderboardScreenPermitted) {
            launch {
                val resp = (viewModel.getGamificationSettings()).await()

                resp.observe(this@SignInFragment, Observer {
                    resp.removeObservers(this@SignInFragment)
                    uploadApplicationData()
                })
            }

        } else {
            uploadApplicationData()
        }
    }


    /**
     * The categories result is not inspected; any emission continues to uploadCardStatistic.
     */
    internal fun uploadApplicationData() {
        launch {
            val resp = (viewModel.getCardsCategories()).await()

            resp.observe(this@SignInFragment, Observer {
                uploadCardStatistic()
            })
        }
    }

    /**
     * Any emission of the statistics request leads straight to startApplication.
     */
    internal fun uploadCardStatistic() {
        launch {
            val resp = (viewModel.getCardsStatistic()).await()

            resp.observe(this@SignInFragment, Observer {
                startApplication()
            })
        }
    }


    /**
     * Last link of the chain. It broadcasts "destroy_main_act", starts either the
     * configure-authorization activity or MainActivity with this fragment's arguments, then
     * finishes the host activity.
     */
    internal fun startApplication() {
        hideLoading()
        activity?.sendBroadcast(Intent("destroy_main_act"))

        if (hasAdditionalAuthFlow()) {
            activity?.startConfigureAuthorizationActivity(arguments)

        } else {
            startCardActivity()
        }

        activity?.finish()
    }


    /**
     * Clears old errors first. The password is validated only when the email passes, so an invalid
     * email returns false without checking the password.
     */
    private fun isValidUserInputs(): Boolean {
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.error = null
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = null

        val emailStr = "${requireView().findViewById<TextInputEditText>(R.id.emailField).text}"
        val isEmailValid = EmailValidator(3, emailStr, requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)).isValid()

        if (isEmailValid) {
            val passString = "${requireView().findViewById<TextInputEditText>(R.id.passwordField).text}"
            return PasswordValidator(PASSWORD_LENGTH, passString, requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)).isValid()

        } else {
            return false
        }
    }

    /**
     * Sign-in starts only when both fields pass validation.
     */
    private fun authorizeUser() {
        if (isValidUserInputs()) signIn()
    }

}
