/*
 * Fetches application and gamification configuration through the data source and copies each
 * delivered value into the stored account settings. The constructor subscribes to both of the data
 * source's LiveData streams with observeForever, so persistence runs for every value those streams
 * emit, whichever caller started the request. The fetch methods start a request on the IO
 * dispatcher and return those same LiveData objects, so callers and the persistence path see the
 * same values.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.settings.ApplicationConfiguration
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.network.data.store.ApplicationConfigDataSource
import pro.theboard.storage.Account

/***
 * Default implementation of application configuration repository [ApplicationConfigRepository].
 * @param dataSource data source handling http operations
 */
class ApplicationConfigRepositoryImpl(
        private val dataSource: ApplicationConfigDataSource) : ApplicationConfigRepository {

    /**
     * These observers are registered in the constructor, before any fetch method can hand the
     * LiveData to a caller.
     */
    init {
        // observeForever takes no lifecycle owner, so delivery does not depend on any screen being
        // active; a null wrapper reaches the persist method as null, just like a wrapper with no
        // value.
        dataSource
                .applicationConfig
                .observeForever { data -> persistFetchedApplicationConfig(data?.value) }
        dataSource
                .gamificationConfig
                .observeForever { data -> persistFetchedGamificationConfig(data?.value) }
    }

    /**
     * Persistence runs at once where the value is delivered, before the screens' observers of the
     * same value retry their requests with the stored token.
     */
    private fun persistFetchedGamificationConfig(config: GamificationSettings?) {
        // run executes in place on the delivering thread, so the writes finish before the next
        // observer of the same value is called.
        run {
            if (config != null) {
                Account.getAccountSettings().apply {
                    savePlayerId(config.playerId)
                    saveGamificationAccountId(config.accountId)
                    saveGamificationToken(config.apiKey)
                    saveRegionName(config.regionName)
                }
            } else {
                // With no settings delivered, all four stored gamification fields are overwritten
                // with empty strings, so an earlier player id or token is not kept.
                Account.getAccountSettings().apply {
                    savePlayerId("")
                    saveGamificationAccountId("")
                    saveGamificationToken("")
                    saveRegionName("")
                }

            }

        }
    }

    /**
     * Unlike gamification, a null application config leaves previously stored settings untouched.
     * It is stored at once, on the thread that delivers the value (this observer is the first), so
     * the screens that act on the loaded config read what it set.
     */
    private fun persistFetchedApplicationConfig(config: ApplicationConfiguration?) {
        // Dispatchers.Unconfined starts the body at once in the calling thread, and the body never
        // suspends, so every setting is written before launch returns.
        GlobalScope.launch(Dispatchers.Unconfined) {
            if (config != null) {
                Account.getAccountSettings().apply {

                    setLanguage(config.languages.language)
                    setIsAccessGroupsEnabledPermitted(config.isWorkGroupEnabled)
                    setIsEventsEnabledPermitted(config.isEventEnabled)
                    savePermissionsLeaderboardScreen(config.isGamelayerEnabled)
                    setWebVersionEnabledPermitted(config.isWebVersionEnabled)
                    savePermittionsCards(config.isCardsEnabled)
                    setIsFeedbackCommentsPermitted(config.isFeedbackCommentsEnabled)
                    setIsFeedbackPermitted(config.isFeedbackEnabled)
                    setIsRssPermitted(config.isRssEnabled)
                    setIsOpen311Permitted(config.isOpen311Enabled)
                    // Open311 report settings are saved only when the feature is enabled and
                    // settings are present; otherwise whatever was stored before stays.
                    if (config.isOpen311Enabled) {
                        config.open311Settings?.apply {
                            saveOpen311ReportSettings(this)
                        }
                    }

                    savePermissionsHomeScreen(config.isHomePageEnabled)

                    // Events are stored only on this path, which needs the home page enabled and a
                    // non-null homeSetup; the list is copied into a new ArrayList before it is
                    // saved.
                    if (config.isHomePageEnabled) {
                        config.homeSetup?.apply {

                            config.events?.apply {
                                setEvents(ArrayList(this))
                            }

                            // The inner apply block has ended here, so this refers to homeSetup,
                            // not to the events list.
                            saveHomeScreenSettings(this)
                        }
                    }

                    savePrivacyPolicyUrl(config.privacyPolicyUrl)

                    // apply returns its non-null receiver, so the run branch executes only when
                    // version is null.
                    config.version?.apply {
                        saveSupportedVersion(this)
                    }?: run {
                        // Without a version, an up-to-date ForceVersion with an empty url and
                        // version 0 is saved, replacing any earlier stored force-update
                        // requirement.
                        ForceVersion().let {
                            it.action = ForceVersion.UP_TO_DATE_ACTION
                            it.url = ""
                            it.version = 0

                            saveSupportedVersion(it)
                        }

                    }

                }
            }
        }
    }

    /**
     * The result is not returned directly; it is delivered through the shared LiveData, which the
     * constructor's observer persists.
     */
    override suspend fun fetchApplicationConfig(bndl: Bundle): LiveData<LiveDataValueWrapper<ApplicationConfiguration>> {
        return withContext(Dispatchers.IO) {
            dataSource.fetchApplicationConfig(bndl)

            dataSource.applicationConfig
        }
    }

    /**
     * Follows the same pattern for gamification: the request runs on IO, then the shared LiveData
     * is returned for observation.
     */
    override suspend fun fetchGamificationConfig(bndl: Bundle): LiveData<LiveDataValueWrapper<GamificationSettings>> {
        return withContext(Dispatchers.IO) {
            dataSource.fetchGamificationConfig(bndl)

            dataSource.gamificationConfig
        }
    }
}
