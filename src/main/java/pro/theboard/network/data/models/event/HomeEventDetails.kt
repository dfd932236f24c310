/*
 * Holds the full details of one event: image, title, start and end times, venue, ticket link and
 * seller, price, description, source link, coordinates and an optional category.
 */
package pro.theboard.network.data.models.event

/**
 * Only id has no default; both times default to -1 and both coordinates to null.
 */
data class HomeEventDetails(
        val id: Int,
        val image_url: String? = null,
        val title: String? = "",
        val date_start: Long = -1,
        val date_end: Long = -1,
        val location: String? = "",
        val location_address: String? = "",
        val tickets_url: String? = "",
        val ticket_seller_name: String? = "",
        val price: String? = "",
        val description: String? = "",
        val source_url: String? = "",
        val location_lat: Double? = null,
        val location_lon: Double? = null,
        val category: EventCategory? = null) {
        companion object {
                const val TITLE = "event_home_title"
        }
}
