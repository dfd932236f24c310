/*
 * Exposes joining and leaving an access group as lazy coroutines that hand the Bundle to the
 * profile repository and yield the LiveData it returns.
 */
package pro.theboard.common.fragments.settings.profile.accessgroup

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.repositories.BoardProfileRepository

class AccessGroupsViewModel(val repository: BoardProfileRepository) : ViewModel() {

    /**
     * Nothing runs until the caller starts or awaits the Deferred; an empty Bundle is sent when
     * none is given.
     */
    fun unjoinAccessGroup(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<Any>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.unjoinAccessGroup(bndl)
    }

    fun joinAccessGroup(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<AccessGroup>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.joinAccessGroup(bndl)
    }
}
