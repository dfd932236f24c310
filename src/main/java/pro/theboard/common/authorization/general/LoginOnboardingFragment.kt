/*
 * Shows an onboarding pager with three ways in: log in, sign up, or continue anonymously. The
 * anonymous path runs as a chain. First it checks the privacy policy. Then it authenticates, saves
 * the token, and loads profile settings, optional gamification settings, card categories and card
 * statistics. Finally it starts the next activity and finishes this one. Each stage awaits a
 * LiveData from the view model, observes it with the fragment as owner, and starts the next stage
 * from its observer. The loading state disables all three buttons until an error dialog re-enables
 * them. privacyAlreadyAccepted is shared between the policy dialog and the anonymous button.
 */
package pro.theboard.common.authorization.general

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.button.MaterialButton
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_login_onboarding.*
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.subKodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.analitics.LoginEvents
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.signin.SignInFragment
import pro.theboard.common.authorization.signup.SignUpFragment
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.startConfigureAuthorizationActivity
import pro.theboard.di.AuthModule
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.storage.Account
import pro.theboard.utils.GraphicUtil
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.beginViewVisibilityTransition
import pro.theboard.utils.extensions.hideActionBar
import pro.theboard.utils.extensions.removeFragment
import pro.theboard.utils.extensions.showAlertDialog

class LoginOnboardingFragment : BaseFragment() , KodeinAware {

    /**
     * Set to true only by the dialog's accept button, so the next anonymous attempt skips the
     * policy dialog. Opening sign-in or sign-up resets it. It is not saved in instance state, so a
     * recreated fragment starts at false.
     */
    private var privacyAlreadyAccepted: Boolean = false

    companion object {
        /**
         * The bundle defaults to Bundle.EMPTY. It is read later for the action-login flag, and it
         * is forwarded to child fragments and to the next activity.
         */
        fun newInstance(bndl: Bundle = Bundle.EMPTY): LoginOnboardingFragment {
            val fragment = LoginOnboardingFragment()
            fragment.arguments = bndl
            return fragment
        }
    }

    /**
     * A sub-container of the parent Kodein with Copy.NonCached. It imports AuthModule, a singleton
     * LoginEvents and a provider that builds the factory from four instances resolved in this
     * container.
     */
    override val kodein: Kodein by subKodein(kodein(), copy = Copy.NonCached) {

        import(AuthModule())

        bind<LoginEvents>() with singleton {
            AnaliticsEventHelper()
        }

        bind() from provider {
            LoginOnboardingViewModelFactory(instance(), instance(), instance(), instance())
        }
    }

    /**
     * Resolved on first access and scoped to this fragment through ViewModelProviders. Every stage
     * of the anonymous chain reuses the same instance.
     */
    internal val viewModel: LoginOnboardingViewModel by lazy {

        val viewModelFactory by instance<LoginOnboardingViewModelFactory>()

        ViewModelProviders.of(this@LoginOnboardingFragment, viewModelFactory).get(LoginOnboardingViewModel::class.java)
    }

    /**
     * Captured when the fragment is constructed. doOnLoginSuccess also writes to the account
     * returned by Account.getCurrentAcount(), not only to this reference.
     */
    private val account = Account.getUserProfile()
    private val accountSettings = Account.getAccountSettings()

    private val loginAnalyticEvents: LoginEvents by instance()

    private var privacyDialog : AlertDialog? = null

    override fun getLayoutId() = R.layout.fragment_login_onboarding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.also {
            it.hideActionBar()
        }
    }

    /**
     * A missing flag or missing arguments count as false. When the flag is true, the anonymous
     * button is removed, so only log in and sign up remain.
     */
    override fun initializeViews() {

        val fromAction = arguments?.getBoolean("pro.theboard.hyvinka_action_login", false)?: false;

        view?.findViewById<MaterialButton>(R.id.LogIn)?.setOnClickListener { openLoginScreen() }
        view?.findViewById<MaterialButton>(R.id.SignUp)?.setOnClickListener { openSignUpScreen() }
        view?.findViewById<MaterialButton>(R.id.AnonimusSign)?.setOnClickListener { loginAnonymouslyOrShowPolicy() }

        if(fromAction)
            view?.findViewById<MaterialButton>(R.id.AnonimusSign)?.visibility = View.GONE

        setupPagerView()

    }

    /**
     * The tab dots and the tab listener are set up only when the adapter has more than one page.
     * With a single page, setupNavigationButtons is never called and the arrows keep their layout
     * visibility.
     */
    private fun setupPagerView() {
        backBtn?.setOnClickListener({
            scrollPrev()
        })

        nextBtn?.setOnClickListener({
            scrollNext()
        })

        val adapter = OnboardingPagerAdapter(accountSettings)
        appFunctionalPager.adapter = adapter
        if (adapter.count > 1) {

            tabLayout?.visibility = View.VISIBLE

            tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                // Alpha values on the 0–255 drawable scale; 120 is roughly 47% opacity.
                val UNSELECTED_OPACITY = 120
                val SELECTED_OPACITY = 255

                override fun onTabReselected(tab: TabLayout.Tab) {
                    tab.icon = GraphicUtil.setOpacityToDrawable(R.drawable.tab_dot, UNSELECTED_OPACITY)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    tab.icon = GraphicUtil.setOpacityToDrawable(R.drawable.tab_dot, UNSELECTED_OPACITY)
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    tab.icon = GraphicUtil.setOpacityToDrawable(R.drawable.tab_dot, SELECTED_OPACITY)
                    setupNavigationButtons(tab.position, tab.parent.tabCount);
                }

            })

            tabLayout?.setupWithViewPager(appFunctionalPager, true)

            // Runs after setupWithViewPager because the tabs exist only once the pager is
            // attached.
            configureTabs(tabLayout, adapter.count)

        }

    }

    /**
     * ViewPager clamps the index, so pressing next on the last page stays on the last page.
     */
    private fun scrollNext() {
        appFunctionalPager.setCurrentItem(appFunctionalPager.currentItem + 1, true)
    }

    private fun scrollPrev() {
        appFunctionalPager.setCurrentItem(appFunctionalPager.currentItem -1, true)
    }

    /**
     * Starts at index 1, so the first tab's icon is left to the selection listener. getTabAt must
     * find a tab for every index below countTabs.
     */
    private fun configureTabs(tabLayout: TabLayout?, countTabs : Int) {
        val defaultDrawable = GraphicUtil.setOpacityToDrawable(R.drawable.tab_dot, 120)

        for (i in 1 until countTabs) {
            tabLayout?.getTabAt(i)!!.icon = defaultDrawable
        }
    }

    /**
     * Worked example with 3 tabs: at position 0 back is hidden and next is shown; at position 1
     * both are shown; at position 2 next is hidden and back is shown.
     */
    private fun setupNavigationButtons(position: Int, tabCount : Int) {

        if (position == 0) {
            loginOnboardingLayout?.beginViewVisibilityTransition(backBtn, false)
        }
        if (position == tabCount - 1) {
            loginOnboardingLayout?.beginViewVisibilityTransition(nextBtn, false)

        } else if (tabCount > 1) {
            loginOnboardingLayout?.beginViewVisibilityTransition(nextBtn, true)

        }
        if (position > 0 && position < tabCount - 1) {
            loginOnboardingLayout?.beginViewVisibilityTransition(backBtn, true)
            loginOnboardingLayout?.beginViewVisibilityTransition(nextBtn, true)
        } else if (position > 0 && position == tabCount - 1) {
            loginOnboardingLayout?.beginViewVisibilityTransition(backBtn, true)

        }
    }

    /**
     * Copies the incoming arguments and then forces the action-login flag to false, so the sign-up
     * screen does not see it.
     */
    private fun openSignUpScreen() {
        privacyAlreadyAccepted = false
        loginAnalyticEvents.loginintroSignupButtonClick()
        val signUpFragment = SignUpFragment()
        val bundle = Bundle();
        bundle.putAll(arguments);
        bundle.putBoolean("pro.theboard.hyvinka_action_login", false)
        signUpFragment.arguments = bundle
        activity?.also {
            it.addFragment(signUpFragment, SignUpFragment::class.java.canonicalName, true)
        }
    }

    /**
     * Same argument handling as sign-up, but it opens the sign-in screen and logs the login click
     * event.
     */
    private fun openLoginScreen() {
        privacyAlreadyAccepted = false
        loginAnalyticEvents.loginLoginButtonClick()
        val signInFragment = SignInFragment()
        val bundle = Bundle();
        bundle.putAll(arguments);
        bundle.putBoolean("pro.theboard.hyvinka_action_login", false)
        signInFragment.arguments = bundle
        activity?.also {
            it.addFragment(signInFragment, SignInFragment::class.java.canonicalName, true)
        }
    }

    /**
     * Shows the dialog only when a policy must be accepted and has not been accepted in this
     * fragment instance. The accept button calls back here with the flag set, so the second pass
     * authenticates.
     */
    private fun loginAnonymouslyOrShowPolicy() {
        if (!privacyPolicyApproved() && !privacyAlreadyAccepted) {
            showPrivacyPolicyDialog();
        } else {
            loginAnalyticEvents.loginintroAnonymouslyButtonClick()
            anonymousAuthentication()
        }
    }

    /**
     * The success path never calls hideLoading, so the buttons stay disabled until the activity
     * finishes.
     */
    private fun showLoading() {
        progressBar?.visibility = View.VISIBLE
        LogIn.isEnabled = false
        SignUp.isEnabled = false
        AnonimusSign.isEnabled = false
    }

    private fun hideLoading() {
        progressBar?.visibility = View.INVISIBLE
        LogIn.isEnabled = true
        SignUp.isEnabled = true
        AnonimusSign.isEnabled = true
    }

    /**
     * The observer removes itself on its first emission, so a later value from the same LiveData
     * cannot start login again. A null token matches neither branch and leaves the loading state
     * on.
     */
    private fun anonymousAuthentication() {
        showLoading()
        launch {
            val anonimys = viewModel.authentificateAnonimusly().await()
            anonimys.observe(this@LoginOnboardingFragment, Observer { token ->
                anonimys.removeObservers(this@LoginOnboardingFragment)
                if (token?.isSuccessful == true) {
                    doOnLoginSuccess(token)
                } else {
                    if (token != null) {
                        doOnAuthError(token.localizrMessage, token.code)
                    }
                }
            })
        }
    }

    /**
     * Any code other than 200 replaces the server text with the generic network message. For
     * example, code 500 shows network troubles, while code 200 with an unsuccessful result shows
     * localizrMessage. Try again repeats the authentication.
     */
    private fun doOnAuthError(localizrMessage: String, code: Int) {
        hideLoading()

        var msg = when {
            code != 200 -> Sydalio.getString(R.string.dialog_network_troubles, "")
            else -> localizrMessage
        }

        activity?.also {
            it.showAlertDialog(
                msg,
                Sydalio.getString(R.string.dialog_try_again, ""),
                { anonymousAuthentication() },
                Sydalio.getString(R.string.cancel, ""),
                this::onTryAgainDeny
            )
        }
    }

    /**
     * Waits 1000 ms on a main-thread Handler. The guard skips all work if the fragment was
     * detached or its view destroyed in that time. The user status is written to both the captured
     * profile and the current account.
     */
    private fun doOnLoginSuccess(token: LiveDataValueWrapper<BoardAuthToken>) {

        Handler().postDelayed({
            if (!isAdded || view == null) return@postDelayed
            accountSettings.savePermissionsOnBoarding(true)
            account.setUserStatusInSystem(Account.UserLogStatus.ANONIMUS)

            // The hash and id are saved only when the wrapper holds a token, but
            // configureUserProfile runs either way.
            token.value?.also { authToken ->

                Account.getCurrentAcount().also { acc ->
                    acc.setUserStatusInSystem(Account.UserLogStatus.ANONIMUS)
                    acc.saveUserHash(authToken.tokenHash)
                    acc.saveUserID(authToken.id)
                }


            }

            configureUserProfile()
        }, 1000)


    }

    /**
     * Maps codes to a message exactly like doOnAuthError. Here try again repeats only the profile
     * step, because authentication has already succeeded.
     */
    private fun doOnError(localizrMessage: String, code: Int) {
        hideLoading()

        var msg = when {
            code != 200 -> Sydalio.getString(R.string.dialog_network_troubles, "")
            else -> localizrMessage
        }

        activity?.also {
            it.showAlertDialog(
                msg,
                Sydalio.getString(R.string.dialog_try_again, ""),
                { configureUserProfile() },
                Sydalio.getString(R.string.cancel, ""),
                this::onTryAgainDeny
            )
        }
    }

    /**
     * Removes its observer after the first value. A null emission matches no branch and leaves the
     * loading state on.
     */
    private fun configureUserProfile() {
        showLoading()

        launch {
            val profileLD = viewModel.getProfileSettings().await()
            profileLD.observe(this@LoginOnboardingFragment, Observer { profileSettings ->
                profileLD.removeObservers(this@LoginOnboardingFragment)
                when {
                    profileSettings?.isSuccessful == true -> retrieveGamificationConfig()
                    profileSettings?.isSuccessful == false -> {
                        doOnError(profileSettings.localizrMessage, profileSettings.code)
                    }
                }
            }
            )
        }
    }

    internal fun retrieveGamificationConfig() {

        // Gamification settings are only fetched for the sdpp flavor
        if ("hyvinka".equals("sdpp", true) && accountSettings.isLeaderboardScreenPermitted) {
            launch {
                val gamificationConfig = viewModel.getGamificationSettings().await()
                // The gamification result is not inspected; any emission, successful or not, moves
                // on to uploading data.
                gamificationConfig.observe(
                    this@LoginOnboardingFragment,
                    Observer<LiveDataValueWrapper<GamificationSettings>> { gamificationSettings ->
                        gamificationConfig.removeObservers(this@LoginOnboardingFragment)
                        uploadApplicationData()

                    }
                )
            }
        } else {
            uploadApplicationData()
        }

    }

    /**
     * The categories value is not checked; its emission simply leads to the statistics request.
     */
    internal fun uploadApplicationData() {
        launch {
            viewModel.getCardsCategories().await().observe(this@LoginOnboardingFragment, Observer {
                uploadCardStatistic()
            })
        }
    }

    internal fun uploadCardStatistic() {
        launch {
            // Any emission of the statistics data ends onboarding by starting the application.
            viewModel.getCardsStatistic().await().observe(this@LoginOnboardingFragment, Observer {
                startApplication()
            })
        }
    }

    /**
     * Clears the privacy-policy permission and broadcasts the destroy_main_act action before
     * navigating. An incomplete profile with onboarding permitted goes to the authorization setup.
     * Otherwise the main activity starts and this fragment is removed. The host activity is
     * finished in both cases.
     */
    fun startApplication() {
        accountSettings.setPermissionPrivacyPolicy(false)
        activity?.sendBroadcast(Intent("destroy_main_act"))
        when {
            account.hasUncompletedProfile() && accountSettings.isOnBoardingPermitted -> {
                activity?.startConfigureAuthorizationActivity(arguments)
            }
            activity != null -> {
                MainActivity.startActivity(activity!!, arguments)
                activity?.removeFragment(this)
            }
        }
        activity!!.finish()
    }

    /**
     * Shows nothing unless the fragment is resumed and has a context, and never stacks a second
     * dialog over one that is showing. The dialog cannot be dismissed by back or outside taps;
     * cancel just closes it.
     */
    private fun showPrivacyPolicyDialog() {
        if (!isResumed || context == null) {
            return
        }

        privacyDialog?.also {
            if(it.isShowing)
                return
        }

        privacyDialog = AlertDialog.Builder(context!!)
            .setTitle(Sydalio.getString(R.string.auth_privacy_policy_title, ""))
            .setCancelable(false)
            .setView(inflateDialogView())
            .setNegativeButton(Sydalio.getString(R.string.cancel, ""), null)
            .setPositiveButton(Sydalio.getString(R.string.button_accept, ""), { _, _ ->
                privacyAlreadyAccepted = true;
                loginAnonymouslyOrShowPolicy()
            }).create()
        privacyDialog?.show()
    }

    private fun inflateDialogView(): View {
        val textHolder = LayoutInflater.from(context).inflate(R.layout.dialog_message_item, null) as TextView
        // The title is padded with spaces, and the same string is passed to autoLink below, so
        // exactly that appended part becomes the coloured link.
        val linkText = " ${Sydalio.getString(R.string.auth_privacy_policy_title, "")} "
        Sydalio.setText(textHolder, Sydalio.getString(R.string.new_login_privacy_policy_agreement, "") + linkText)
        textHolder.movementMethod = LinkMovementMethod.getInstance()
        UrlUtils.autoLink(
            textHolder,
            object : UrlUtils.OnClickListener {
                // Ignores the clicked link argument and always opens
                // accountSettings.privacyPolicyUrl, after logging the privacy click.
                override fun onLinkClicked(link: String?) {
                    loginAnalyticEvents.signupPrivacyButtonClick()
                    UrlUtils.openLinkCustomTabs(activity, accountSettings.privacyPolicyUrl)
                }

                override fun onClicked() {}
            },
            linkText,
            R.color.application_color
        )
        return textHolder
    }

    /**
     * True when no policy is required or its URL is empty. Example: permission on with a non-empty
     * URL gives false, so the dialog is shown.
     */
    private fun privacyPolicyApproved(): Boolean {
        return !accountSettings.isPermittedPrivacyPolicy || TextUtils.isEmpty(accountSettings.privacyPolicyUrl)
    }

    /**
     * Cancel in the retry dialogs needs no action, because the error handlers have already
     * re-enabled the buttons.
     */
    private fun onTryAgainDeny() {}
}
