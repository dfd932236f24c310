/*
 * Exposes the sign-up screen's data loads as lazily started coroutines, each delegating to one
 * repository call and yielding a LiveData of wrapped results. All methods follow one pattern: they
 * return a Deferred created in GlobalScope, so no request runs until the caller starts or awaits
 * it. That work is not tied to this ViewModel's lifecycle.
 */
package pro.theboard.common.authorization.signup

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class SingUpViewModel(private val repository: ApplicationConfigRepository,
                      private val profileRepository: BoardProfileRepository,
                      private val authRepository: BoardAuthentificationRepository,
                      private val cardsRepository: CardsRepository) : ViewModel() {

    /**
     * With CoroutineStart.LAZY the fetch starts only on await() or start(). Each call creates a
     * new Deferred, so calling this twice and awaiting both fetches twice.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) { repository.fetchGamificationConfig(bndl) }
    }

    fun getProfileSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Profile>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) { profileRepository.fetchProfile(bndl) }
    }

    /**
     * Unlike the fetch methods, bndl has no default, so the caller must always supply the sign-up
     * arguments.
     */
    fun initiateSignUp(bndl: Bundle): Deferred<LiveData<LiveDataValueWrapper<BoardAuthToken>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            authRepository.initiateSignUp(bndl)
        }
    }

    /**
     * Always passes Bundle.EMPTY, so category loading takes no caller parameters.
     */
    fun getCardsCategories(): Deferred<LiveData<LiveDataValueWrapper<List<Interest>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            profileRepository.fetchCategories(Bundle.EMPTY)
        }
    }

    /**
     * The repository call takes no Bundle, and it runs lazily like the other loads.
     */
    fun getCardsStatistic(): Deferred<LiveData<LiveDataValueWrapper<List<StatisticData>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            cardsRepository.fetchCardsStatistic()
        }
    }
}
