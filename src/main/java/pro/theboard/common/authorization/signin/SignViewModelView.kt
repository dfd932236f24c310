/*
 * Wraps repository fetches for the sign-in flow as lazily started coroutines in GlobalScope, each
 * yielding the LiveData the repository returns. A caller gets a Deferred from one method and must
 * call start or await on it before any fetch happens; awaiting then suspends until the repository
 * call returns its LiveData. No state is kept between calls, so each call builds a separate
 * Deferred.
 */
package pro.theboard.common.authorization.signin

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class SignViewModelView(
        private val repository: ApplicationConfigRepository,
        private val profileRepository: BoardProfileRepository,
        private val authRepository: BoardAuthentificationRepository,
        private val cardsRepository: CardsRepository
) : ViewModel() {

    /**
     * Defaults to Bundle.EMPTY, so callers without arguments pass an empty Bundle to the
     * repository.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> {
        // CoroutineStart.LAZY keeps the body from running until start or await; a Deferred that is
        // never started never fetches.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            repository.fetchGamificationConfig(bndl)
        }
    }

    fun getProfileSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Profile>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            profileRepository.fetchProfile(bndl)
        }
    }

    /**
     * Unlike the fetch methods above, the Bundle has no default, so each caller must supply one.
     */
    fun forgotPassword(bndl: Bundle): Deferred<LiveData<LiveDataValueWrapper<ForgotPasswordModel>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            authRepository.forgotPassword(bndl)
        }
    }

    fun initiateSignIn(bndl: Bundle): Deferred<LiveData<LiveDataValueWrapper<BoardAuthToken>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            authRepository.initiateSignIn(bndl)
        }
    }

    fun getCardsCategories(): Deferred<LiveData<LiveDataValueWrapper<List<Interest>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            // The categories request always gets Bundle.EMPTY; callers cannot pass arguments.
            profileRepository.fetchCategories(Bundle.EMPTY)
        }
    }

    fun getCardsStatistic(): Deferred<LiveData<LiveDataValueWrapper<List<StatisticData>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            cardsRepository.fetchCardsStatistic()
        }
    }
}
