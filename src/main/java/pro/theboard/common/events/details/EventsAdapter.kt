package pro.theboard.common.events.details

import pro.theboard.network.data.models.event.HomePageEvent

/**
 * Copies each event field by field into an adapter wrapper, keeping input order; an empty list
 * yields an empty list.
 */
fun List<HomePageEvent>.mapEventsToDetailsWrapper(): List<EventsAdapter.EventDetailsWrapper> {
    val list = mutableListOf<EventsAdapter.EventDetailsWrapper>()
    this.forEach { event ->
        list.add(
                EventsAdapter.EventDetailsWrapper(
                        id = event.id,
                        imageURL = event.image_url,
                        title = event.title,
                        dateStart = event.date_start,
                        dateEnd = event.date_end,
                        locationAddress = event.location_address,
                        location = event.location
                )
        )
    }
    // Returns a new list, so later changes to the source list do not affect it.
    return list
}
