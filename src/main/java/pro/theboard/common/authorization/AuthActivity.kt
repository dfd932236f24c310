package pro.theboard.common.authorization

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider

import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.general.LoginOnboardingFragment
import pro.theboard.common.authorization.signup.SignUpFragment
import pro.theboard.common.base.BaseActivity
import pro.theboard.common.setupflow.startConfigureAuthorizationActivity
import pro.theboard.di.ApplicationConfigModule
import pro.theboard.di.CardsModule
import pro.theboard.di.ProfileHubModule
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository
import pro.theboard.storage.Account
import pro.theboard.storage.ApplicationSettings
import pro.theboard.storage.BaseAccount
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment

class AuthActivity : BaseActivity(), KodeinAware {

    override fun getLayoutId(): Int = R.layout.activity_login
    private var cardShare: String? = null
    private var hasContinuousLoginFlow = false

    private val parentKodein: Kodein by kodein()

    /**
     * Extends the parent container without caching and adds the modules whose repositories the
     * view model factory needs.
     */
    override val kodein: Kodein by Kodein.lazy {
        extend(parentKodein, copy = Copy.NonCached)
        import(ApplicationConfigModule())
        import(ProfileHubModule())
        import(CardsModule())

        bind<InitialAuthViewModelFactory>() with provider {
            InitialAuthViewModelFactory(
                instance<ApplicationConfigRepository>(),
                instance<BoardProfileRepository>(),
                instance<CardsRepository>()
            )
        }
    }

    /**
     * The view model is created on first use, after the activity exists, so ViewModelProviders can
     * attach it to this activity.
     */
    private val viewModel: InitialAuthModelView by lazy {
        val viewModelFactory: InitialAuthViewModelFactory by instance()
        ViewModelProviders.of(
            this,
            viewModelFactory
        ).get(InitialAuthModelView::class.java)
    }

    companion object {
        fun startAuthActivity(context: Context, bndl: Bundle = Bundle.EMPTY) {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtras(bndl)
            context.startActivity(intent)
        }
    }

    override fun initialize() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        hideActionBar()
        intent?.extras?.let {
            hasContinuousLoginFlow = it.getBoolean("pro.theboard.hyvinka_action_login", false)
        }
        // The continuous login flow goes straight to sign-up and never loads either config, so
        // checkIsEnvironmentReady is not reached.
        if (hasContinuousLoginFlow) {
            openSignUpScreen()
        } else {
            retrieveGamificationConfig()
            retrieveApplicationConfig()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private val account: BaseAccount = Account.getUserProfile()
    internal val accountSettings: ApplicationSettings = Account.getAccountSettings()
    private var retryDialog: AlertDialog? = null

    // Gamification config is only loaded for the flavor matching this check; otherwise it counts as ready
    private var isGamificationConfigReady: Boolean? =
        if ("hyvinka".equals("sdpp", true)) {
            if (!account.isAlreadyAuthorized) {
                true
            } else null
        } else {
            true
        }

    private fun retrieveGamificationConfig() {
        // Skipped when the flag already holds a value, as it does after the initializer or a retry
        // sets it to true.
        if (isGamificationConfigReady == null && "hyvinka".equals("sdpp", true)) {
            GlobalScope.launch(Dispatchers.Main) {
                val gamificationVM = viewModel.getGamificationConfig().await()
                gamificationVM.observe(this@AuthActivity, Observer {
                    // Observers are removed on the first value so the callback runs once per
                    // request and a later emission cannot call checkIsEnvironmentReady again.
                    gamificationVM.removeObservers(this@AuthActivity)
                    it?.let {
                        // Treated as ready when the call succeeded or returned any code other than
                        // 200; only an unsuccessful 200 marks it failed.
                        isGamificationConfigReady = if (it.isSuccessful || it.code != 200) true else false
                        initializationErrorMessage = it.localizrMessage
                        accountSettings.saveGamificationAccountId("")
                    } ?: run {
                        isGamificationConfigReady = false
                    }
                    checkIsEnvironmentReady()
                })
            }
        }
    }

    private var isApplicationConfigReady: Boolean? = null

    private var initializationErrorMessage: String = ""

    /**
     * Both flags are tri-state: null means the request is still pending, so nothing is decided
     * until both callbacks have set a value.
     */
    internal fun checkIsEnvironmentReady() {
        if (isApplicationConfigReady != null && isGamificationConfigReady != null) {
            if (account.userStatusInSystem == Account.UserLogStatus.NONE) {
                if (isApplicationConfigReady == true && isGamificationConfigReady == true) showGeneralScreen()
            } else {
                if (isApplicationConfigReady == true && isGamificationConfigReady == true) {
                    uploadApplicationData()
                }
            }
            // Runs on every branch: any false result shows the retry dialog, even for a logged-in
            // user whose data upload was skipped.
            if (isApplicationConfigReady != true || isGamificationConfigReady != true) showRetryDialog()
        }
    }

    /**
     * Loads categories first, then statistics, then starts the app, so each step starts only after
     * the previous one has emitted.
     */
    private fun uploadApplicationData() {
        GlobalScope.launch(Dispatchers.Main) {
            val vmCategories = viewModel.getCardsCategories()
            vmCategories.await().observe(this@AuthActivity, Observer {
                uploadCardStatistic()
            })
        }
    }

    internal fun uploadCardStatistic() {
        GlobalScope.launch(Dispatchers.Main) {
            val vmStatistic = viewModel.getCardsStatistic()
            vmStatistic.await().observe(this@AuthActivity, Observer {
                startApplication()
            })
        }
    }

    internal fun startApplication() {
        // Broadcast before the next screen opens so a receiver can close an existing main screen
        // and avoid duplicates.
        sendBroadcast(Intent("destroy_main_act"))
        // A hard-update action sends the user to the configuration flow instead of the board; in
        // both cases this activity finishes.
        if (accountSettings.getSupportedVersion().action.equals(ForceVersion.HARD_UPDATE_ACTION, false)) {
            startConfigureAuthorizationActivity(getIncomingSharedData())
        } else {
            startBoardActivity()
        }
        finish()
    }

    private fun showRetryDialog() {
        // A non-null dialog means one is already showing, so two failed requests produce a single
        // dialog; isDestroyed avoids showing it on a dead window.
        if (retryDialog == null && !isDestroyed) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setMessage(initializationErrorMessage)
                .setPositiveButton(Sydalio.getString(R.string.dialog_try_again, "")) { _, _ ->
                    isApplicationConfigReady = null
                    // Resets the gamification flag with the same rule as its initializer, so a
                    // retry reloads it only for an already authorized user.
                    isGamificationConfigReady = if ("hyvinka".equals("sdpp", true)) {
                        if (account.isAlreadyAuthorized) null else true
                    } else {
                        true
                    }
                    retrieveGamificationConfig()
                    retrieveApplicationConfig()
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                    // Cleared last so the dialog can be shown again if the retried requests fail
                    // once more.
                    retryDialog = null
                }
                .setNegativeButton(Sydalio.getString(R.string.cancel, "")) { _, _ ->
                    // The cancel button closes the screen for every user: without the config
                    // there is nothing to go on to, and a closed dialog could not be shown again.
                    finish()
                    retryDialog = null
                }.setCancelable(false)
            retryDialog = alertBuilder.create()
            retryDialog?.show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The continuous flow has no earlier screen to go back to, so back also finishes the
        // activity.
        if (hasContinuousLoginFlow) {
            finish()
        }
    }

    fun startBoardActivity() {
        val bundle = getIncomingSharedData()
        MainActivity.startActivity(this, bundle)
    }

    private fun showGeneralScreen() {
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.authParentLayout)?.setBackgroundResource(android.R.color.white)
        val bundle = getIncomingSharedData()
        addFragment(
            LoginOnboardingFragment.newInstance(bundle),
            LoginOnboardingFragment::class.java.canonicalName,
            backStack = false
        )
    }

    private fun openSignUpScreen() {
        findViewById<ConstraintLayout>(R.id.authParentLayout)?.setBackgroundResource(android.R.color.white)
        val bundle = getIncomingSharedData()
        bundle.putBoolean("pro.theboard.hyvinka_action_login", hasContinuousLoginFlow)

        // In the continuous flow sign-up is the first fragment, so it is not put on the back stack
        // and back leaves the activity.
        val ifBackStackNeeded = !this.hasContinuousLoginFlow
        addFragment(
            SignUpFragment.newInstance(bundle),
            SignUpFragment::class.java.canonicalName,
            backStack = ifBackStackNeeded
        )
    }

    private fun retrieveApplicationConfig() {
        // A non-null flag means the config was already settled, so a second call does not start
        // another request.
        if (isApplicationConfigReady == null) {
            GlobalScope.launch(Dispatchers.Main) {
                val appConfigVM = viewModel.getApplicationConfig().await()
                appConfigVM.observe(
                    this@AuthActivity,
                    Observer {
                        appConfigVM.removeObservers(this@AuthActivity)
                        it?.let {
                            // Ready when the call succeeded (a success carries code 0, not 200); a
                            // null result counts as a failure.
                            isApplicationConfigReady = if (!it.isSuccessful) false else true
                            initializationErrorMessage = it.localizrMessage
                        } ?: run {
                            isApplicationConfigReady = false
                        }
                        checkIsEnvironmentReady()
                    }
                )
            }
        }
    }

    private fun getIncomingSharedData(): Bundle {
        val bundle = Bundle()
        // Notification extras are copied only when an "action" extra is present.
        if (intent != null && intent.hasExtra("action")) {
            bundle.putAll(intent.extras)
        }
        // Exactly one deep link type is used, checked in order feedback, card, then chart card;
        // both card kinds write the same "card_value_id" key.
        if (UrlUtils.isFeedbackLink(intent.dataString)) {
            bundle.putInt("pro.theboard.hyvinka_feedback_shared_id", UrlUtils.parseFeedbackLink(intent.dataString))
        } else if (UrlUtils.isCardLink(intent.dataString)) {
            cardShare = UrlUtils.parseCardLink(intent.dataString)
            bundle.putString("card_value_id", cardShare)
        } else if (UrlUtils.isCardChartLink(intent.dataString)) {
            bundle.putString("card_value_id", UrlUtils.parseChartCardLink(intent.dataString))
        }

        return bundle
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Checks the new intent for "action", but handleNotification reads the activity's stored
        // intent.
        if (intent != null && intent.hasExtra("action")) {
            handleNotification()
        }
    }

    private fun handleNotification() {
        when (intent.getStringExtra("action")) {
            "new_card", "new_card_v3" -> cardShare = intent.getStringExtra("object_id")
            "new_event" -> cardShare = intent.getStringExtra("object_id")
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so localized strings come from Sydalio.
        super.attachBaseContext(Sydalio.wrap(newBase))
    }
}
