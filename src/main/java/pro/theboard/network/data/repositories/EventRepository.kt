/*
 * Declares the suspend contract for loading home page events, event categories and one event's
 * details. Each call takes its request parameters in a Bundle and answers with an observable
 * LiveDataValueWrapper result.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent

interface EventRepository {
    suspend fun featchEvents(bndl: Bundle): LiveData<LiveDataValueWrapper<List<HomePageEvent>>>
    suspend fun fetchCategories(bndl: Bundle): LiveData<LiveDataValueWrapper<List<EventCategory>>>
    suspend fun fetchEventDetails(bndl: Bundle): LiveData<LiveDataValueWrapper<HomeEventDetails>>
}
