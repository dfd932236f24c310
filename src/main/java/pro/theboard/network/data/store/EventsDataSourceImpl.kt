/*
 * Loads event categories, filtered event lists and single-event details from EventsApiService, and
 * publishes each kind of result through its own MutableLiveData, which is exposed to callers only
 * as read-only LiveData. Each fetch reads its parameters from a Bundle. It then passes the API
 * call, the target LiveData and handleHomeEventsErrors to the inherited handleNetworkRequest. The
 * overridden deliver posts every value to the main looper through a single Handler.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.util.Arrays
import java.util.HashMap

import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.EventsApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent

import retrofit2.HttpException

class EventsDataSourceImpl(private val apiService: EventsApiService) : AbstractDataSource(),
    EventsDataSource {
    private val eventDetailsLiveData = MutableLiveData<LiveDataValueWrapper<HomeEventDetails>>()
    private val eventsLiveData = MutableLiveData<LiveDataValueWrapper<List<HomePageEvent>>>()
    private val categoriesLiveData = MutableLiveData<LiveDataValueWrapper<List<EventCategory>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each value is set on the main thread, none giving way to a later one: the details pager's
     * pages ask for their details together through eventDetailsLiveData, and each must arrive.
     */
    override fun <T> MutableLiveData<T>.deliver(value: T) {
        mainHandler.post { this.value = value }
    }

    override val eventDetails: LiveData<LiveDataValueWrapper<HomeEventDetails>>
        get() = eventDetailsLiveData

    override val events: LiveData<LiveDataValueWrapper<List<HomePageEvent>>>
        get() = eventsLiveData

    override val categories: LiveData<LiveDataValueWrapper<List<EventCategory>>>
        get() = categoriesLiveData

    override suspend fun fetchCategories(bundle: Bundle?) {
        handleNetworkRequest(
            categoriesLiveData,
            apiService.fetchCategories(),
            ::handleHomeEventsErrors
        )
    }

    override suspend fun featchEvents(bundle: Bundle?) {
        // A null bundle throws here. Missing keys fall back to null or to the defaults given
        // below.
        val searchTerm: String? = bundle!!.getString("ev_search")
        val categoryIds: IntArray? = bundle.getIntArray("id_category")

        // A default of -1 marks a date as unset. Only positive timestamps are sent as date_from or
        // date_to.
        val fromData: Long = bundle.getLong("ev_start_date", -1L)
        val toDate: Long = bundle.getLong("ev_end_date", -1L)

        val offSet: Int = bundle.getInt("ev_skip", 0)
        // Without these keys, offset 0 and limit 7 are still sent, because both pass the >= 0
        // checks below.
        val limit: Int = bundle.getInt("ev_limit", 7)

        // For intArrayOf(3, 12), Arrays.toString gives "[3, 12]", which is stripped to "3,12". A
        // null array would give "null", but the string is used only when the array is non-empty.
        val stringCategoryIds =
            Arrays.toString(categoryIds).replace("[", "").replace("]", "").replace(" ", "")

        val fields: MutableMap<String, Any?> = HashMap()

        if (categoryIds?.isNotEmpty() == true) {
            fields["categories"] = stringCategoryIds
        }

        searchTerm?.let { fields["search_term"] = searchTerm }

        if (fromData > 0) {
            fields["date_from"] = fromData
        }

        if (toDate > 0) {
            fields["date_to"] = toDate
        }

        if (offSet >= 0) {
            fields["offset"] = offSet
        }

        if (limit >= 0) {
            fields["limit"] = limit
        }

        handleNetworkRequest(
            eventsLiveData,
            apiService.fetchEvents(fields),
            ::handleHomeEventsErrors
        )
    }

    override suspend fun fetchEventDetails(bundle: Bundle?) {
        //extract id of acting event
        val eventId: String = bundle!!.getString("home_page_evnt", "")

        handleNetworkRequest(
            eventDetailsLiveData,
            apiService.fetchEventDetails(eventId),
            ::handleHomeEventsErrors
        )
    }

    /**
     * All three requests turn an HttpException into its localized message text.
     */
    private fun handleHomeEventsErrors(e: HttpException): String = e.localizedMessage
}
