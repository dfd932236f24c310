/*
 * Supplies gamification settings, the player profile, player updates, missions and the leaderboard
 * as lazily started coroutines. Each method wraps one repository call in GlobalScope.async with
 * LAZY start, so nothing is fetched until the caller awaits or starts the returned Deferred, which
 * then yields the repository's LiveData to observe.
 */
package pro.theboard.common.sdp_leaderboard

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.models.gamification.mission.Mission
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

/**
 * Settings come from settingsRepository; every other call goes to repository.
 */
class MainGamificationViewModel(private val settingsRepository: ApplicationConfigRepository,
                                private val repository: GamificationRepository
): ViewModel(){

    /**
     * Bundle.EMPTY is the default, so a call without arguments forwards an empty bundle unchanged.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> =  GlobalScope.async(start = CoroutineStart.LAZY) {
        settingsRepository.fetchGamificationConfig(bndl)
    }

    /**
     * Each call creates a new Deferred, so calling twice and awaiting both runs the update twice.
     */
    fun updatePlayer(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Player>>> =  GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.updateUser(bndl)
    }

    fun getGamificationProfile(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Player>>> =  GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.getGamificationProfile(bndl)
    }

    fun getMissions(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<Mission>>>> =  GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.getMissions(bndl)
    }

    fun getLeaderboard(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Scores>>> =  GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.getLeaderboard(bndl)
    }

}
