/*
 * Wraps two repository fetches, one for a single event's details and one for the event list, in
 * lazily started Deferred values on GlobalScope, so the caller decides when each fetch runs. Each
 * Bundle is passed unchanged to the repository.
 */
package pro.theboard.common.events.details

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.repositories.EventRepository

class EventDetailsViewModel(private val repository: EventRepository) : ViewModel() {

    fun featchEventDetails(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<HomeEventDetails>>> {
        // With CoroutineStart.LAZY the repository is not called until the Deferred is awaited or
        // started. Because the work runs in GlobalScope, clearing this ViewModel does not cancel
        // it.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            repository.fetchEventDetails(bndl)
        }
    }

    fun featchEvents(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<HomePageEvent>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            repository.featchEvents(bndl)
        }
    }


}
