/*
 * Contract for home-page events: each suspend fetch fills its paired LiveData of
 * LiveDataValueWrapper. Unlike the other data sources here, every fetch accepts a nullable Bundle,
 * so callers may pass no parameters.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent

interface EventsDataSource {
    val events : LiveData<LiveDataValueWrapper<List<HomePageEvent>>>

    suspend fun featchEvents(bundle: Bundle?)

    val eventDetails : LiveData<LiveDataValueWrapper<HomeEventDetails>>

    suspend fun fetchEventDetails(bundle: Bundle?)

    val categories : LiveData<LiveDataValueWrapper<List<EventCategory>>>

    suspend fun fetchCategories(bundle: Bundle?)
}
