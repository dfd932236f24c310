/*
 * Exposes a profile save that passes a Bundle to the repository and returns the repository's
 * LiveData result.
 */
package pro.theboard.common.setupflow

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.data.repositories.BoardProfileRepository

class ProfileViewModel(private val profileRepository: BoardProfileRepository) : ViewModel()
{

    /**
     * With a lazy start, the save runs only when start or await is called, and GlobalScope does
     * not tie it to this ViewModel's lifetime.
     */
    fun saveUserProfile(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Profile>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        profileRepository.saveProfile(bndl)
    }
}
