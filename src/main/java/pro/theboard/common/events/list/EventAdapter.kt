/*
 * Shows events in a RecyclerView followed by one trailing loader row. addEvents turns network
 * models into EventWrapper rows and skips ids already present. showLoading and hideLoading flip a
 * flag that the loader row reads when it is rebound. Event rows show title, location, a formatted
 * date range and a Picasso image, and pass debounced clicks to clickListener. Until at least one
 * event is added the list has no items, not even the loader.
 */
package pro.theboard.common.events.list

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.inflate

class EventAdapter : RecyclerView.Adapter<EventAdapter.ViewHolder>() {

    /**
     * Rows in insertion order; adapter positions 0..size-1 index straight into this list because
     * the loader row always comes last.
     */
    private val event = arrayListOf<EventWrapper>()
    /**
     * Starts true, so the loader row is visible as soon as the first events arrive.
     */
    private var isInLoadState = true
    var clickListener: OnEventClickListener? = null

    fun isLoading() = isInLoadState

    fun showLoading() {
        isInLoadState = true
        // Only the last position, the loader row, is rebound; inflateLoadItem then reads the flag.
        notifyItemChanged(itemCount - 1)
    }

    fun hideLoading() {
        isInLoadState = false
        notifyItemChanged(itemCount - 1)
    }

    private val DEFAULT_ITEM: Int = 0
    private val LOADER_ITEM = 1

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int) =
            if (viewType == LOADER_ITEM) {
                val view = container.inflate(R.layout.progress_bar)
                ViewHolder(view)
            } else {
                val view = container.inflate(R.layout.item_home_event)
                // Event cards get square corners here, and the ViewHolder init also zeroes the
                // card elevation.
                view.findViewById<CardView>(R.id.container).radius = 0f
                EventHolder(view)
            }


    // One extra trailing item for the loading indicator
    override fun getItemCount() = if (event.size > 0) event.size + 1 else 0

    /**
     * With n events the items are positions 0..n-1 for events plus the loader at n; for example, 3
     * events give 4 items with the loader at position 3.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> DEFAULT_ITEM
        itemCount - 1 -> LOADER_ITEM
        else -> DEFAULT_ITEM
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == DEFAULT_ITEM) {
            // The cast holds because onCreateViewHolder builds an EventHolder for every
            // DEFAULT_ITEM view type.
            inflateEventItem(holder as EventHolder, position)
        } else if (type == LOADER_ITEM) {
            inflateLoadItem(holder)
        }
    }

    private fun inflateLoadItem(holder: ViewHolder) {
        if (isInLoadState) {
            holder.itemView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE, so the loader row keeps its space at the end of the
            // list.
            holder.itemView.visibility = View.INVISIBLE
        }
    }

    private fun inflateEventItem(holder: EventHolder, position: Int) {
        val item = event[position]
        holder.title?.let { Sydalio.setText(it, item.title) }
        holder.location?.let { Sydalio.setText(it, item.location) }
        holder.date?.let { Sydalio.setText(it, formatEventDate(item.dateFrom, item.dateTo)) }
        // A null or empty URL hides the icon; otherwise Picasso resizes to a square of
        // event_icon_size, center-crops, and shows the placeholder while loading and on error.
        if (item.imgUrl.isNullOrEmpty()) {
            holder.icon?.visibility = View.GONE
        } else {
            val width = holder.context.resources.getDimension(R.dimen.event_icon_size)
            val height = holder.context.resources.getDimension(R.dimen.event_icon_size)
            Picasso.get()
                    .load(item.imgUrl).error(R.drawable.event_placeholder)
                    .resize(width.toInt(), height.toInt())
                    .centerCrop().placeholder(R.drawable.event_placeholder)
                    .error(R.drawable.event_placeholder)
                    .into(holder.icon)
            // Visibility must be reset because holders are recycled and an earlier bind may have
            // set the icon to GONE.
            holder.icon?.visibility = View.VISIBLE
        }
        // Ignore repeated clicks within one second
        holder.view.setOnClickListener {
            val elapsedTime = System.currentTimeMillis()
            if (holder.lastClickTime + 1000 < elapsedTime) {
                clickListener?.onEventClick(item)
            }
            // Every tap updates the time, ignored ones included: after an accepted tap at t, taps
            // at t+600 and t+1500 are both ignored and t+2700 goes through.
            holder.lastClickTime = elapsedTime
        }
    }

    /**
     * Dates are epoch seconds in the system zone. A missing or non-positive start gives an empty
     * string.
     */
    private fun formatEventDate(startDate: Long?, endDate: Long?): String {
        val locale = LocaleUtil.getLocaleCurrent()
        val builder = StringBuilder()
        if (startDate != null && startDate > 0) {
            val start = ZonedDateTime.ofInstant(
                    Instant.ofEpochSecond(startDate),
                    ZoneId.systemDefault()
            )

            builder.append(start.month.getDisplayName(TextStyle.SHORT, locale))
            builder.append(" ")
            builder.append(start.dayOfMonth)
            builder.append(", ")
            builder.append(start.format(DateTimeFormatter.ofPattern("HH:mm")))

            // The end part is left out when the end is missing, not positive or equal to the
            // start.
            if (endDate != null && endDate > 0 && endDate != startDate) {
                val end = ZonedDateTime.ofInstant(
                        Instant.ofEpochSecond(endDate),
                        ZoneId.systemDefault()
                )
                // Only month and day are compared, not year. For an English locale, 10:00 to 12:00
                // on the same day gives "Tue, Mar 5, 10:00 - 12:00", while an end on the next day
                // gives "Mar 5, 10:00 - 12:00, Mar 6".
                if (start.monthValue == end.monthValue && start.dayOfMonth == end.dayOfMonth) {
                    builder.append(" - ")
                    builder.append(end.format(DateTimeFormatter.ofPattern("HH:mm")))
                    return start.dayOfWeek.getDisplayName(TextStyle.SHORT, locale) + ", " + builder.toString()
                } else {
                    builder.append(" - ")
                    builder.append(end.format(DateTimeFormatter.ofPattern("HH:mm")))
                    builder.append(", ")
                    builder.append(end.month.getDisplayName(TextStyle.SHORT, locale))
                    builder.append(" ")
                    builder.append(end.dayOfMonth)
                }
            }
        }
        return builder.toString()
    }

    fun addEvents(newEvents: List<HomePageEvent>) {
        newEvents.forEach {
            val location: String
            if (it.location.isNullOrEmpty()) {
                // An empty or null venue name falls back to the address, then to an empty string.
                location = it.location_address ?: ""
            } else {
                location = it.location
            }
            val wrapper = EventWrapper(
                    it.id,
                    it.title,
                    it.image_url,
                    it.date_start,
                    it.date_end,
                    location
            )
            // contains uses EventWrapper equality, which compares ids only, so a repeated id keeps
            // the first copy's data.
            if (!event.contains(wrapper)) {
                event.add(wrapper)
            }
        }
        // A full refresh, so the loader row moves to the new end and is rebound too.
        notifyDataSetChanged()
    }

    fun clear() {
        event.clear()
        notifyDataSetChanged()
    }

    open class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val context = view.context
        init {
            view.findViewById<CardView>(R.id.container)?.cardElevation = 0f
        }
    }

    /**
     * lastClickTime belongs to the holder, so a recycled holder carries its debounce window into
     * the next event it shows.
     */
    class EventHolder(var view: View) : ViewHolder(view) {
        val icon: ImageView? = view.findViewById<ImageView>(R.id.icon)
        val title: TextView? = view.findViewById<TextView>(R.id.title)
        val date: TextView? = view.findViewById<TextView>(R.id.date)
        val location: TextView? = view.findViewById<TextView>(R.id.location)
        var lastClickTime: Long = 0L
    }

    /**
     * Equality rests on id alone: equals compares hash codes and hashCode returns id, so two
     * wrappers with the same id are equal even when other fields differ.
     */
    data class EventWrapper(
            val id: Int = -1,
            val title: String? = null,
            val imgUrl: String? = null,
            val dateFrom: Long = -1L,
            val dateTo: Long = -1L,
            val location: String = ""
    ) {

        override fun hashCode(): Int {
            return id
        }

        override operator fun equals(other: Any?): Boolean {
            return other != null && other.hashCode() == this.hashCode()
        }
    }


    /**
     * Called from the debounced click handler with the wrapper bound to the tapped row.
     */
    interface OnEventClickListener {
        fun onEventClick(event: EventWrapper)
    }
}
