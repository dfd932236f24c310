/*
 * Holds the new-meeting screen's calls to the settings and gamification repositories, each wrapped
 * as a lazy Deferred. Callers fill bndl and then start or await submitMeeting. Nothing is fetched
 * until a returned Deferred is started or awaited.
 */
package pro.theboard.common.sdp_leaderboard.new_meeting

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class NewMeetingsViewModel(private val settingsRepository: ApplicationConfigRepository, private val repository: GamificationRepository) : ViewModel() {

    /**
     * submitMeeting sends this shared Bundle. Its contents are read when the job runs, not when
     * submitMeeting is called.
     */
    val bndl: Bundle = Bundle()

    /**
     * The parameter shadows the bndl field, so settings are fetched with an empty bundle unless
     * one is passed in.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        settingsRepository.fetchGamificationConfig(bndl)
    }

    fun submitMeeting(): Deferred<LiveData<LiveDataValueWrapper<Meeting>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.submitMeeting(bndl)
    }

}
