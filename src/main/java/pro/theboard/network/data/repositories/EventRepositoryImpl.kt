/*
 * Adapts EventsDataSource to the suspend-based EventRepository. Each method switches to the IO
 * dispatcher and asks the data source to load, using the caller's Bundle. It then hands back the
 * LiveData property the data source exposes for that kind of result, so the caller gets results by
 * observing it rather than as a return value.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.store.EventsDataSource

class EventRepositoryImpl (private val dataSource: EventsDataSource): EventRepository{
    override suspend fun fetchCategories(bndl: Bundle): LiveData<LiveDataValueWrapper<List<EventCategory>>> {
        return withContext(Dispatchers.IO){
            // The load call's own return value is ignored; only the categories property read
            // afterwards is returned.
            dataSource.fetchCategories(bndl)
            dataSource.categories
        }
    }

    override suspend fun featchEvents(bndl: Bundle): LiveData<LiveDataValueWrapper<List<HomePageEvent>>> {
        return withContext(Dispatchers.IO){
            dataSource.featchEvents(bndl)
            dataSource.events
        }
    }
    override suspend fun fetchEventDetails(bndl: Bundle): LiveData<LiveDataValueWrapper<HomeEventDetails>> {
        return withContext(Dispatchers.IO){
            dataSource.fetchEventDetails(bndl)
            dataSource.eventDetails
        }
    }
}
