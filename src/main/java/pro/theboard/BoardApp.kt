/*
 * Sets up process-wide services when the application starts and exposes the running instance
 * through its companion object. The constructor stores the instance, then onCreate initializes
 * crash reporting, logging, the account store, the Realm database, Places and time-zone data in a
 * fixed order. A lazily built Kodein container supplies singletons for the interceptor, the
 * account, the settings and the API services. Process lifecycle callbacks keep a shared flag
 * saying whether the app is in the background.
 */
package pro.theboard

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.res.Configuration
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AppCompatDelegate

import com.sydalio.android.Sydalio
import com.sydalio.android.SydalioCallback
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.libraries.places.api.Places
import com.jakewharton.threetenabp.AndroidThreeTen
import com.lapioworks.cards.R

import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.androidCoreModule
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.storage.ApplicationSettings
import pro.theboard.storage.BaseAccount
import pro.theboard.utils.RealtimeLogger
import pro.theboard.utils.logs.CrashReportingTree

import timber.log.Timber

class BoardApp : MultiDexApplication(), SydalioCallback, LifecycleObserver, KodeinAware {
    /**
     * The container is built on first access, not at startup, so the logger init at the end of
     * this block runs only when something first reads kodein.
     */
    override val kodein = Kodein.lazy {

        import(androidCoreModule(this@BoardApp))

        // Each singleton binding creates its object once, on first request, and instance()
        // resolves the constructor argument from this same container.
        bind<ConnectivityIntercepror>() with singleton {
            ConnectivityInterceprorImpl(instance())
        }
        bind<BaseAccount>() with singleton {
            Account.getUserProfile()
        }
        bind<ApplicationSettings>() with singleton {
            Account.getAccountSettings()
        }
        
        bind() from singleton {
            ProfileApiService(instance())
        }

        bind() from singleton {
            GamificationApiService(instance())
        }

        RealtimeLogger.getLogger().init()
    }

    /**
     * This runs during construction, before onCreate, so the companion getters can be used from
     * then on. context and applicationName use instance!! and throw if instance is still null.
     */
    init {
        instance = this
    }

    companion object {
        var instance: BoardApp? = null
            private set

        val context: Context
            get() = instance!!.applicationContext

        val isAppInBackground: Boolean
            get() = appBackgroundStatus

        val applicationName: String
            get() = Sydalio.getStringNoDefaultValue(instance!!, instance!!.applicationInfo.labelRes)

        /**
         * Starts true, so the app counts as backgrounded until the first ON_START event arrives.
         */
        private var appBackgroundStatus = true
    }


    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)

        applyStetho()
        applySydalio()

        initFabric()
        initTimber()
        initAccount()
        initDB()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Registering here sends process ON_START and ON_STOP events to the annotated methods
        // below, which set appBackgroundStatus.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // The guard skips initialization if Places was already initialized in this process.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, Sydalio.getStringNoDefaultValue(this, R.string.google_map_api_key))
        }

        AndroidThreeTen.init(this)
    }

    private fun initDB() {
        // instance is already set by the init block at this point.
        Realm.init(instance)
        val configuration = RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build()
        Realm.setDefaultConfiguration(configuration)
    }

    private fun initAccount() {
        Account.initAccount(applicationContext)
        Account.clearUnreadNotifications()
    }


    private fun initTimber() {
        Timber.plant(CrashReportingTree())
    }

    private fun initFabric() {
        val crash = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .disabled(false)
                        .build()
                )
                .build()
        Fabric.with(this, crash)
    }

    private fun applySydalio() {
        com.sydalio.android.Sydalio.init(this)
        com.sydalio.android.Sydalio.update(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This is called on every configuration change, not only on changes to the locale.
        Sydalio.updateLocaleSettings()
    }

    override fun onLocalizeFinished(b: Boolean) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        appBackgroundStatus = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        appBackgroundStatus = false
    }

    private fun applyStetho() {
    }

}
