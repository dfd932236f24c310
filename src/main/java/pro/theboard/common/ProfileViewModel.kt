/*
 * Wraps repository calls for profile data, card statistics and sign-out in lazily started
 * coroutines, each method returning a Deferred whose body makes one repository call and yields its
 * LiveData.
 */
package pro.theboard.common

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class ProfileViewModel(
        private val profileRepository: BoardProfileRepository,
        private val cardsRepository: CardsRepository,
        private val authRepository: BoardAuthentificationRepository
) : ViewModel() {


    fun getCardsStatistic(): Deferred<LiveData<LiveDataValueWrapper<List<StatisticData>>>?> {
        // With CoroutineStart.LAZY nothing runs until the caller invokes await or start; every
        // call to this method builds a fresh Deferred, so awaiting two of them calls the
        // repository twice.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            return@async cardsRepository.fetchCardsStatistic()
        }
    }


    /**
     * The Bundle goes to saveProfile unchanged; the Bundle.EMPTY default lets callers omit it, as
     * in the fetch methods below.
     */
    fun updateUserProfile( bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Profile>>?> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            return@async profileRepository.saveProfile(bndl)
        }
    }

    fun fetchUserProfile(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Profile>>?> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            return@async profileRepository.fetchProfile(bndl)
        }
    }

    fun fetchUserCategories(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<Interest>>>?> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            return@async profileRepository.fetchCategories(bndl)
        }
    }


    /**
     * Unlike the other four methods, this Deferred's result is declared non-nullable.
     */
    fun signOut(): Deferred<LiveData<LiveDataValueWrapper<*>>>{
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            return@async authRepository.signOut()
        }
    }


}
