package pro.theboard.common.authorization

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.settings.ApplicationConfiguration
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

/**
 * The [ViewModel] to fetch various application settings.
 */
class InitialAuthModelView(
    private val settingsRepository: ApplicationConfigRepository,
    private val profileRepository: BoardProfileRepository,
    private val cardsRepository: CardsRepository
) : ViewModel() {

    /**
     * Fetch an application settings from API.
     * @param bndl Bundle with arguments passed to the repository.
     * @return LiveData with [LiveDataValueWrapper] to wrap a result from API. If API call was success,
     * object of [LiveDataValueWrapper] will contain an object of [ApplicationConfiguration],
     * otherwise [LiveDataValueWrapper] will contain an error and error message.
     */
    fun getApplicationConfig(bndl: Bundle = Bundle.EMPTY)
            : Deferred<LiveData<LiveDataValueWrapper<ApplicationConfiguration>>> {
        // Lazy start means the request is not sent until the caller awaits or starts the Deferred,
        // so an unused result never hits the network.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            settingsRepository.fetchApplicationConfig(bndl)
        }
    }

    /**
     * Fetch an gamification settings from API.
     * @param bndl Bundle with arguments passed to the repository.
     * @return LiveData with [LiveDataValueWrapper] to wrap a result from API. If API call was success,
     * object of [LiveDataValueWrapper] will contain an object of [GamificationSettings],
     * otherwise [LiveDataValueWrapper] will contain an error and error message.
     */
    fun getGamificationConfig(bndl: Bundle = Bundle.EMPTY)
            : Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> {
        // Lazy like the application config: nothing runs until awaited, and GlobalScope means
        // clearing this ViewModel does not cancel a started call.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            settingsRepository.fetchGamificationConfig(bndl)
        }
    }

    /**
     * Fetch a list of available categories from API.
     *
     * @return LiveData with [LiveDataValueWrapper] to wrap a result from API. If API call was success,
     * object of [LiveDataValueWrapper] will contain a list of [Interest] objects,
     * otherwise [LiveDataValueWrapper] will contain an error and error message.
     */
    fun getCardsCategories(): Deferred<LiveData<LiveDataValueWrapper<List<Interest>>>> {
        // Categories take no caller arguments; an empty Bundle is always passed to the repository.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            profileRepository.fetchCategories(Bundle.EMPTY)
        }
    }

    /**
     * Fetch a statistic data about cards from API.
     * More information about data model see in [StatisticData] class.
     *
     * @see StatisticData
     *
     * @return LiveData with [LiveDataValueWrapper] to wrap a result from API. If API call was success,
     * object of [LiveDataValueWrapper] will contain a list of [StatisticData] objects,
     * otherwise [LiveDataValueWrapper] will contain an error and error message.
     */
    fun getCardsStatistic(): Deferred<LiveData<LiveDataValueWrapper<List<StatisticData>>>> {
        // Each call returns a new Deferred, so calling twice issues two separate requests rather
        // than sharing one result.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            cardsRepository.fetchCardsStatistic()
        }
    }
}
