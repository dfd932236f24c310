/*
 * Drives the email and password sign-up screen, from input checks through account setup to
 * launching the next activity. A tap on the sign-up button validates both fields, may require the
 * privacy policy dialog, then asks the view model to sign up and waits on the returned LiveData. A
 * successful token is saved to the account, then a chain of follow-up loads runs in a fixed order:
 * profile, optional gamification settings, card categories, card statistics. Each step starts the
 * next from its observer, and the last one picks the activity to open. The continuous-login flag,
 * read from the arguments, changes keyboard handling, back-stack cleanup and broadcasts.
 */
package pro.theboard.common.authorization.signup

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.sydalio.android.Sydalio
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
import pro.theboard.common.authorization.signin.SignInFragment
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.startConfigureAuthorizationActivity
import pro.theboard.di.AuthModule
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.storage.Account
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.findFragmentByTag
import pro.theboard.utils.extensions.hideActionBar
import pro.theboard.utils.extensions.hideFragment
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.removeFragment
import pro.theboard.utils.extensions.showActionBar
import pro.theboard.utils.extensions.showAlertDialog
import pro.theboard.utils.extensions.showFragment
import pro.theboard.utils.validation.EmailValidator
import pro.theboard.utils.validation.PasswordFilter
import pro.theboard.utils.validation.PasswordValidator

class SignUpFragment : BaseFragment(), KodeinAware {

    /**
     * Read from the arguments in initializeViews, so it is false until the view is set up; it is
     * also copied into the arguments of any sign-in screen opened from here.
     */
    @JvmField
    var hasContinuousLoginFlow: Boolean = false
    /**
     * Set by the dialog's accept button, so later sign-up taps in this fragment instance skip the
     * privacy check.
     */
    private var privacyAlreadyAccepted = false
    private var privacyDialog: AlertDialog? = null

    private val parentKodein by kodein()
    /**
     * A child container built on the parent's bindings (non-cached copy) plus AuthModule; with
     * silent overrides off, a duplicate binding fails instead of quietly replacing the parent's.
     */
    override val kodein = Kodein.lazy(allowSilentOverride = false, init = {
        extend(parentKodein, copy = Copy.NonCached)
        import(AuthModule())

        bind<SignUpViewModelFactory>() with provider {
            // Bound as a provider, so each lookup builds a new factory; the factory takes four
            // dependencies resolved from this container.
            SignUpViewModelFactory(instance(), instance(), instance(), instance())
        }
    })

    /**
     * Built on first use, so Kodein is first resolved at that point; ViewModelProviders keeps one
     * view model per fragment, so the factory only matters the first time.
     */
    private val viewModel: SingUpViewModel by lazy {
        val viewModelFactory by instance<SignUpViewModelFactory>()
        // ViewModelProviders keys the instance by this fragment and class, so the factory is used
        // only when none exists yet.
        ViewModelProviders.of(this, viewModelFactory).get(SingUpViewModel::class.java)
    }

    /**
     * Passed to PasswordValidator as its length setting.
     */
    private val PASSWORD_LENGTH = 6
    /**
     * Both are fetched once when the fragment is constructed and reused by the post-sign-up steps.
     */
    val accountSettings = Account.getAccountSettings()
    val account = Account.getUserProfile()

    override fun getLayoutId() = R.layout.fragment_sign_up

    companion object {
        /**
         * Defaults to an empty bundle, so the continuous-login flag reads as false unless the
         * caller sets it.
         */
        fun newInstance(bndl: Bundle = Bundle.EMPTY): SignUpFragment {
            val fragment = SignUpFragment()
            fragment.arguments = bndl
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.showActionBar(true)
    }

    override fun initializeViews() {
        // Missing arguments or a missing key both give false.
        hasContinuousLoginFlow = arguments?.getBoolean("pro.theboard.hyvinka_action_login", false) ?: false

        activity?.title = Sydalio.getString(R.string.new_login_button_sign_up, "")
        setupFieldsHint()
        requireView().findViewById<MaterialButton>(R.id.signUpBtn)?.setOnClickListener { authorizeUser() }
        requireView().findViewById<MaterialButton>(R.id.signInBtn)?.setOnClickListener { swipeAuthScreen() }
        // Input on the password field passes through PasswordFilter.
        requireView().findViewById<TextInputEditText>(R.id.password)?.filters = arrayOf(PasswordFilter())
    }

    /**
     * Clearing both fields when hidden keeps typed credentials out of the screen when it is shown
     * again; on showing, the scroll and title are reset because another screen may have changed
     * them.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            requireView().findViewById<TextInputEditText>(R.id.password)?.let { Sydalio.setText(it, "") }
            requireView().findViewById<EditText>(R.id.email)?.let { Sydalio.setText(it, "") }
        } else {
            requireView().findViewById<ScrollView>(R.id.parentScrollView)?.scrollTo(0, 0)
            setTitle(Sydalio.getString(R.string.new_login_button_sign_up, ""))
        }
    }

    /**
     * Reuses an existing sign-in fragment found by tag and just swaps visibility; only when none
     * exists is a new one added.
     */
    private fun swipeAuthScreen() {
        activity?.hideKeyBoard()
        val authFragment = activity?.findFragmentByTag(SignInFragment::class.java.canonicalName)
        if (authFragment == null) {
            openLoginScreen()
        } else {
            activity?.showFragment(authFragment)
            activity?.hideFragment(this)
        }
    }

    private fun openLoginScreen() {
        val fragment = SignInFragment()
        val bundle = Bundle()
        // Copies all current arguments, then writes the flag so the sign-in screen sees the value
        // this fragment resolved.
        bundle.putAll(arguments)
        bundle.putBoolean("pro.theboard.hyvinka_action_login", hasContinuousLoginFlow)
        fragment.arguments = bundle
        // The negated flag is the third argument, so the new fragment is added differently in the
        // continuous flow.
        activity?.addFragment(fragment, SignInFragment::class.java.canonicalName, !hasContinuousLoginFlow)
        // Hiding this fragment is delayed by 500 ms, after the sign-in fragment has been added; it
        // is posted on the view, so nothing runs if the view is gone.
        view?.postDelayed({
            activity?.hideFragment(this@SignUpFragment)
        }, 500)
    }

    private fun setupFieldsHint() {
        requireView().findViewById<TextView>(R.id.passwordTag)?.let {
            Sydalio.setText(it, Sydalio.getString(R.string.new_login_password_hint, "") + ":")
        }
        requireView().findViewById<TextView>(R.id.emailTag)?.let {
            Sydalio.setText(it, Sydalio.getString(R.string.settings_email, "") + ":")
        }
    }

    /**
     * The keyboard is left alone in the continuous flow; the action bar is hidden and the previous
     * title restored in every case.
     */
    override fun onDestroyView() {
        if (!hasContinuousLoginFlow) {
            activity?.hideKeyBoard()
        }
        activity?.hideActionBar()
        restorePreviousTitle()
        super.onDestroyView()

        // Outside the continuous flow, and only while the activity is not finishing, the sign-in
        // entry and everything above it is popped from the back stack and the fragment removed.
        if (!hasContinuousLoginFlow && !activity!!.isFinishing) {
            val authFragment = activity?.findFragmentByTag(SignInFragment::class.java.canonicalName)
            if (authFragment != null) {
                activity?.supportFragmentManager?.popBackStack(
                        SignInFragment::class.java.canonicalName,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                activity?.removeFragment(authFragment)
            }
        }
    }

    /**
     * Nothing happens on invalid input. An earlier accept in this instance goes straight to
     * sign-up; otherwise the dialog appears only when privacyPolicyApproved returns false.
     */
    private fun authorizeUser() {
        if (isValidUserInputs()) {
            when {
                privacyAlreadyAccepted -> signUp()
                !privacyPolicyApproved() -> showPrivacyPolicyDialog()
                else -> signUp()
            }
        }
    }

    /**
     * Can run from a button, the privacy dialog, or the retry dialog; each call reads the fields
     * again and sends email and password in a bundle.
     */
    private fun signUp() {
        activity?.hideKeyBoard()
        AnaliticsEventHelper().signupSignupButtonClick()
        showLoading()
        val bundle = Bundle()
        val email = requireView().findViewById<EditText>(R.id.email)?.text?.toString()
        bundle.putString("pro.theboard.hyvinka_email", email)
        val password = requireView().findViewById<TextInputEditText>(R.id.password)?.text?.toString()
        bundle.putString("pro.theboard.hyvinka_pass", password)
        launch {
            // The observer removes itself on the first value, so one response is handled once; a
            // null value is ignored, and the loading state stays on.
            viewModel.initiateSignUp(bundle).await().apply {
                observe(this@SignUpFragment, Observer<LiveDataValueWrapper<BoardAuthToken>> { wrapper ->
                    this.removeObservers(this@SignUpFragment)
                    if (wrapper != null && wrapper.isSuccessful) {
                        performSignUp(wrapper.value)
                    } else if (wrapper != null) {
                        showRetryDialog(wrapper.localizrMessage, wrapper.code)
                    }
                })
            }
        }
    }

    /**
     * Code 200 offers a retry that calls signUp again; any other code shows only an OK button.
     * Loading is hidden first in both cases.
     */
    internal fun showRetryDialog(message: String = "", code: Int) {
        hideLoading()
        when (code) {
            200 -> {
                activity?.showAlertDialog(
                        message,
                        Sydalio.getString(R.string.dialog_try_again, ""),
                        { signUp() },
                        Sydalio.getString(R.string.cancel, ""),
                        { onTryAgainDeny() }
                )
            }
            else -> {
                activity?.showAlertDialog(message, Sydalio.getString(R.string.button_ok, ""), { onTryAgainDeny() })
            }
        }
    }

    private fun onTryAgainDeny() {
    }

    /**
     * Old errors are cleared first, so a field that is now correct loses its old error. The
     * password is only checked when the email passes, so at most one new error is produced per
     * attempt.
     */
    private fun isValidUserInputs(): Boolean {
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.error = null
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.error = null

        val emailText = requireView().findViewById<EditText>(R.id.email).text.toString()
        // Takes 3 as its first argument and is given the email layout.
        if (EmailValidator(3, emailText, requireView().findViewById(R.id.emailInputLayout)).isValid()) {
            val passwordText = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
            return PasswordValidator(PASSWORD_LENGTH, passwordText, requireView().findViewById(R.id.passwordInputLayout))
                    .isValid()
        }
        return false
    }

    /**
     * A null token does nothing. Otherwise, after a one-second delay, the onboarding permission,
     * logged-in status, hash and id are stored before the profile request, which uses the same
     * hash.
     */
    internal fun performSignUp(token: BoardAuthToken?) {
        token?.let {
            launch {
                delay(TimeUnit.SECONDS.toMillis(1))
                accountSettings.savePermissionsOnBoarding(true)
                account.setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
                account.saveUserHash(token.tokenHash)
                account.saveUserID(token.id)
                if (hasContinuousLoginFlow) {
                    // Sent only in the continuous-login flow, after the token has been stored.
                    activity?.sendBroadcast(Intent("pro.theboard.hyvinka_action_login"))
                }

                val params = Bundle()
                params.putString("board_token_hash", it.tokenHash)
                viewModel.getProfileSettings(params).await()
                        .observe(this@SignUpFragment, Observer<LiveDataValueWrapper<Profile>> {
                            retrieveGamificationConfig()
                        })
            }
        }
    }

    /**
     * The gamification request runs only when the literal comparison and the leaderboard
     * permission both hold; otherwise the chain goes straight to the category upload.
     */
    internal fun retrieveGamificationConfig() {
        if ("hyvinka".equals("sdpp", true) &&
                Account.getAccountSettings().isLeaderboardScreenPermitted) {
            launch {
                val settings = viewModel.getGamificationSettings().await()
                settings.observe(this@SignUpFragment, Observer<LiveDataValueWrapper<GamificationSettings>> {
                    // Removed on the first value so the chain goes on only once from this step.
                    settings.removeObservers(this@SignUpFragment)
                    uploadApplicationData()
                })
            }

        } else {
            uploadApplicationData()
        }
    }

    /**
     * Like the statistics step below, this ignores the success of its wrapper and always goes on
     * when a value is emitted.
     */
    internal fun uploadApplicationData() {
        launch {
            val interests = viewModel.getCardsCategories().await()
            interests.observe(this@SignUpFragment, Observer<LiveDataValueWrapper<List<Interest>>> { uploadCardStatistic() })
        }
    }

    internal fun uploadCardStatistic() {
        launch {
            val stats = viewModel.getCardsStatistic().await()
            stats.observe(this@SignUpFragment, Observer<LiveDataValueWrapper<List<StatisticData>>> { startApplication() })
        }
    }

    /**
     * Sends the destroy_main_act broadcast before starting the next activity, then finishes this
     * activity in either branch.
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
     * && binds tighter than ||, so a missing name counts only when the first name is blank and the
     * last name is empty, and a missing birthday only when both the string and the date are
     * absent. A hard-update action, an unset gender, a blank zipcode or no interests is enough on
     * its own. Example: first name "Ann" with empty last name does not trigger on its own.
     */
    private fun hasAdditionalAuthFlow(): Boolean {
        val supportedVersion = accountSettings.getSupportedVersion()
        return (supportedVersion.action.equals(ForceVersion.HARD_UPDATE_ACTION, false) ||
                account.gender == null || account.gender == Gender.Not_selected || account.firstName.isNullOrBlank()
                && account.lastName.isNullOrEmpty() || account.zipcode.isNullOrBlank() ||
                account.interests.isNullOrEmpty() || account.birthdayString.isNullOrEmpty() && account.birthday == null)
    }

    private fun startCardActivity() {
        if (activity != null) {
            MainActivity.startActivity(activity!!, arguments)
        }
    }

    /**
     * Mirrors showLoading: the progress bar and the enabled state of both inputs and both buttons,
     * so repeat taps are blocked during a request.
     */
    private fun hideLoading() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.isEnabled = true
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.signUpBtn)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.signInBtn)?.isEnabled = true
    }

    private fun showLoading() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout)?.isEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.passwordInputLayout)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.signUpBtn)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.signInBtn)?.isEnabled = false
    }

    private fun showPrivacyPolicyDialog() {
        // Returns if the fragment is not resumed, has no context, or a dialog is already showing,
        // so taps cannot stack dialogs.
        if (!isResumed || context == null || privacyDialog != null && privacyDialog!!.isShowing) return
        // Not cancelable, so only the two buttons close it; cancel just dismisses, and accept
        // records the choice and starts sign-up.
        privacyDialog = AlertDialog.Builder(context!!)
                .setTitle(Sydalio.getString(R.string.auth_privacy_policy_title, ""))
                .setCancelable(false)
                .setView(inflateDialogView())
                .setNegativeButton(Sydalio.getString(R.string.cancel, ""), null)
                .setPositiveButton(Sydalio.getString(R.string.button_accept, "")) { dialog, which ->
                    privacyAlreadyAccepted = true
                    signUp()
                }
                .create()
        privacyDialog?.show()
    }

    private fun inflateDialogView(): View {
        val messageTextView: TextView =
                LayoutInflater.from(context).inflate(R.layout.dialog_message_item, null) as TextView
        // The title, wrapped in spaces, is appended to the agreement text and is the part UrlUtils
        // turns into a link.
        val tail = " ${Sydalio.getString(R.string.auth_privacy_policy_title, "")} "
        Sydalio.setText(messageTextView,
                Sydalio.getString(R.string.new_login_privacy_policy_agreement, "") + tail)
        messageTextView.movementMethod = LinkMovementMethod.getInstance()

        val onClickListener = object : UrlUtils.OnClickListener {
            override fun onClicked() {
            }

            override fun onLinkClicked(link: String?) {
                // Always opens the stored privacy policy URL, not the link text passed in.
                UrlUtils.openLinkCustomTabs(activity, accountSettings.privacyPolicyUrl)
            }
        }
        UrlUtils.autoLink(
                messageTextView,
                onClickListener,
                tail, R.color.application_color
        )
        return messageTextView
    }

    /**
     * Returns true, meaning no dialog, when the policy is not marked as permitted or its URL is
     * empty; the dialog appears only when both are set.
     */
    private fun privacyPolicyApproved(): Boolean {
        return !accountSettings.isPermittedPrivacyPolicy ||
                TextUtils.isEmpty(accountSettings.privacyPolicyUrl)
    }
}
