/*
 * Hands a login/onboarding screen its gamification config, profile, anonymous auth token, interest
 * categories and card statistics, each from the matching repository. Every method wraps its
 * repository call in GlobalScope.async with CoroutineStart.LAZY, so nothing runs until the caller
 * invokes await() or start() on the returned Deferred. The caller then observes the LiveData of
 * LiveDataValueWrapper it yields. The bndl field is the only shared state, and only the anonymous
 * authentication call reads it.
 */
package pro.theboard.common.authorization.general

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

class LoginOnboardingViewModel(private val repository: ApplicationConfigRepository, private val profileRepository: BoardProfileRepository, private val authRepository:BoardAuthentificationRepository, private val cardsRepository: CardsRepository) : ViewModel() {
    /**
     * Empty Bundle for anonymous authentication; the bndl parameters of the two fetch methods
     * shadow it, so they never read this field.
     */
    val bndl = Bundle()

    /**
     * Each call makes a new Deferred, so two calls that are both awaited run the repository fetch
     * twice.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> = GlobalScope.async (start = CoroutineStart.LAZY){
        repository.fetchGamificationConfig(bndl)
    }

    fun getProfileSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Profile>>> = GlobalScope.async (start = CoroutineStart.LAZY){
        profileRepository.fetchProfile(bndl)
    }

    fun authentificateAnonimusly(): Deferred<LiveData<LiveDataValueWrapper<BoardAuthToken>>> = GlobalScope.async (start = CoroutineStart.LAZY){
        authRepository.authentificateAnonimusly(bndl)
    }

    fun getCardsCategories():Deferred<LiveData<LiveDataValueWrapper<List<Interest>>>> = GlobalScope.async (start = CoroutineStart.LAZY) {
        // Always sends Bundle.EMPTY, so callers cannot pass arguments for the category request.
        profileRepository.fetchCategories(Bundle.EMPTY)
    }

    fun getCardsStatistic():Deferred<LiveData<LiveDataValueWrapper<List<StatisticData>>>> = GlobalScope.async (start = CoroutineStart.LAZY) {
        cardsRepository.fetchCardsStatistic()
    }

}
