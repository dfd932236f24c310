/*
 * Keeps event filters in a Bundle and wraps repository fetches in lazily started Deferreds.
 * Callers fill bndl, then start or await the result. The repository reads the same Bundle when the
 * coroutine runs.
 */
package pro.theboard.common.events.list

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.repositories.EventRepository

class EventListViewModel(private val repository: EventRepository) : ViewModel() {

    val bndl = Bundle()
    /**
     * True only when none of these four filter keys is present; other keys in the bundle are
     * ignored.
     */
    fun isBundleEmpty() = !bndl.containsKey("id_category")
            && !bndl.containsKey("ev_search")
            && !bndl.containsKey("ev_start_date")
            && !bndl.containsKey("ev_end_date")

    fun featchEvents(): Deferred<LiveData<LiveDataValueWrapper<List<HomePageEvent>>>> {
        // LAZY means no work happens until start or await is called, so filters set before then
        // are still used.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            repository.featchEvents(bndl)
        }
    }

    fun fetchCategories(): Deferred<LiveData<LiveDataValueWrapper<List<EventCategory>>>> {
        return GlobalScope.async(start =  CoroutineStart.LAZY) {
            repository.fetchCategories(bndl)
        }
    }
}
