/*
 * Drives a ViewPager with one page per event. Entries start as list items (HomePageEvent) and are
 * later filled in place with fetched details (HomeEventDetails). Each page is tagged with its
 * event id. The notify methods use that tag to find the live page and rebind it through
 * refreshView, which runs one setup step per block of the page. An entry counts as having its
 * details once its category is non-null, and that flag decides whether pull-to-refresh and the
 * category label are offered. All user actions leave through EventDetailsListener.
 */
package pro.theboard.common.events.details

import android.content.Context
import android.content.res.Resources
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

import pro.theboard.common.custom_views.EventCategoryTextView
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.beginViewVisibilityTransition
import pro.theboard.utils.extensions.inflate

/**
 * Copies only the list-level fields, so the detail fields keep their defaults and category stays
 * null. Every resulting entry therefore reports isDetailsUploaded() as false until addEventDetails
 * fills it.
 */
fun List<HomePageEvent>.mapEventsToDetailsWrapper(): List<EventsAdapter.EventDetailsWrapper> {
    val list = mutableListOf<EventsAdapter.EventDetailsWrapper>()
    this.forEach { event ->
        list.add(
                EventsAdapter.EventDetailsWrapper(
                        id = event.id,
                        image_url = event.image_url,
                        title = event.title,
                        date_start = event.date_start,
                        date_end = event.date_end,
                        location_address = event.location_address,
                        location = event.location
                )
        )
    }
    return list
}

class EventsAdapter : PagerAdapter() {
    /**
     * Set by the host screen; while it is null, every click and refresh callback does nothing.
     */
    var eventListener: EventDetailsListener? = null
    /**
     * One entry per page, in page order; entries are updated in place when their details arrive.
     */
    private val events: ArrayList<EventDetailsWrapper> = ArrayList()
    /**
     * Filled by setCategories, with each filter category converted to an EventCategory that has
     * the same id and name.
     */
    private val categories: ArrayList<EventCategory> = ArrayList()

    /**
     * The inflated page itself is the key object for the pager, so isViewFromObject compares it by
     * equality and destroyItem removes it directly.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = setupEvent(container, position)
        (container as ViewPager).addView(item, 0)
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return events.size
    }

    /**
     * Positions outside 0 until count answer true, so callers treat them as needing no fetch. For
     * example, both -1 and count return true.
     */
    fun hasAlreadyUploadedDetails(position: Int): Boolean {
        if (position < 0 || position >= count) return true
        return events[position].category != null
    }

    /**
     * Returns -1 for a position outside the list, and notifyItemChanged ignores -1.
     */
    fun getItemId(position: Int): Int {
        return if (position in 0..(events.size - 1)) events[position].id else -1
    }

    private fun setupEvent(container: ViewGroup, position: Int): View {
        val event = events[position]
        val view = container.inflate(R.layout.item_event_details)

        // The event id tag is how the notify methods find this page again with findViewWithTag.
        view.tag = event.id
        refreshView(view, event)
        return view
    }

    /**
     * Rebinds only entries that still lack details. A page that is not currently attached is not
     * found, so refreshView returns without doing anything.
     */
    fun notifyAllDataChanged(parent: ViewPager) {
        events.forEach {
            if (!it.isDetailsUploaded()) notifyItemChanged(parent, it.id)
        }
    }

    /**
     * Positions at or beyond the list size are ignored; otherwise the page's details container
     * scrolls back to the top.
     */
    fun notifyPositionChanged(parent: ViewPager, position: Int) {
        if (position < events.size) {
            val item = parent.findViewWithTag<ViewGroup>(events[position].id)
            item?.findViewById<ScrollView>(R.id.eventDetailsContainer)?.scrollTo(0, 0)
        }
    }

    /**
     * When no attached page carries this id, item is null and refreshView does nothing, but the
     * entry is still looked up.
     */
    fun notifyItemChanged(parent: ViewPager, id: Int) {
        if (id == -1) {
            return
        }
        val item = parent.findViewWithTag<ViewGroup>(id)
        val data = findItemViewID(id)

        data?.let { refreshView(item, it) }
    }

    /**
     * Each block only switches its views to visible when its data is present and never hides them
     * again. The hidden starting state therefore comes from the freshly inflated layout in
     * setupEvent.
     */
    private fun refreshView(item: View?, data: EventDetailsWrapper) {
        if (item == null) {
            return
        }
        item.findViewById<TextView>(android.support.v4.R.id.title)?.let { Sydalio.setText(it, data.title) }
        setupCoverImage(item, data)
        setupTicketBlock(item, data)
        setupCategoryBlock(item, data)
        formatEventDate(item, data)
        setupLocationBlock(item, data)
        setupDescriptionBlock(item, data)

        // Every rebind stops the spinner. Pull-to-refresh stays enabled only while details are
        // missing, and a pull asks the listener to load them.
        item.findViewById<SwipeRefreshLayout>(pro.theboard.hyvinka.R.id.pullToRefreshLayout)?.apply {
            isRefreshing = false
            if (data.isDetailsUploaded()) {
                isEnabled = false
            } else {
                isEnabled = true
                setOnRefreshListener { eventListener?.onEventrefresh(data) }
            }
        }

        // Once binding is done, hides the empty placeholder and reveals the details scroll view,
        // reset to the top, through the visibility transition.
        val parentLayout = item.findViewById<ConstraintLayout>(R.id.eventParent)
        parentLayout?.run {
            val emptyContainer = parentLayout.findViewById<View>(pro.theboard.hyvinka.R.id.emptyContainer)
            val scrollView = parentLayout.findViewById<ScrollView>(R.id.eventDetailsContainer)
            scrollView?.scrollTo(0, 0)
            beginViewVisibilityTransition(emptyContainer, visibility = View.GONE)
            beginViewVisibilityTransition(scrollView, visibility = View.VISIBLE)
        }
    }

    private fun setupDescriptionBlock(item: View, data: EventDetailsWrapper) {
        if (!data.description.isNullOrEmpty()) {

            item.findViewById<TextView>(R.id.aboutTag)?.run {
                visibility = View.VISIBLE
            }
            item.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let {
                it.visibility = View.VISIBLE
                Sydalio.setText(it, data.description)
            }
        }

        // A source link also reveals aboutTag, so that header shows when either a description or a
        // link exists. The click can use source_url!! because this branch only runs when the value
        // is non-empty.
        if (!data.source_url.isNullOrEmpty()) {
            item.findViewById<TextView>(R.id.aboutTag)?.run {
                visibility = View.VISIBLE
            }
            item.findViewById<View>(R.id.divider)?.run {
                visibility = View.VISIBLE
            }
            item.findViewById<TextView>(R.id.link)?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener { eventListener?.onSourceLinkClick(data.source_url!!) }
                Sydalio.setText(it, data.source_url)
            }

        }
    }

    private fun setupLocationBlock(item: View, data: EventDetailsWrapper) {
        // The location name and the street address each reveal the shared locationContainer
        // independently.
        if (!data.location.isNullOrEmpty()) {
            item.findViewById<ConstraintLayout>(R.id.locationContainer)?.visibility = View.VISIBLE
            item.findViewById<TextView>(pro.theboard.hyvinka.R.id.place)?.let {
                it.visibility = View.VISIBLE
                Sydalio.setText(it, data.location)
            }
        }

        if (!data.location_address.isNullOrEmpty()) {
            item.findViewById<ConstraintLayout>(R.id.locationContainer)?.visibility = View.VISIBLE
            item.findViewById<TextView>(R.id.location)?.let {
                Sydalio.setText(it, data.location_address)
            }
        }

        // The map button becomes visible and clickable only when both coordinates exist. Its tag
        // always receives a Location carrying the address, with lat and lon copied only in that
        // case.
        val openMapButton = item.findViewById<Button>(R.id.openMap)
        val location = Location()

        if (data.location_lat != null && data.location_lon != null) {
            openMapButton?.visibility = View.VISIBLE
            openMapButton?.setOnClickListener { eventListener?.onLocationClick(data) }
            location.lat = data.location_lat
            location.lon = data.location_lon
        }

        location.address = data.location_address
        openMapButton.tag = location
    }

    private fun setupCategoryBlock(item: View, data: EventDetailsWrapper) {
        item.findViewById<EventCategoryTextView?>(R.id.category)?.run {
            // Until details arrive the category label keeps its layout visibility; return@run
            // leaves only this run block.
            if (!data.isDetailsUploaded()) {
                return@run
            }

            visibility = View.VISIBLE
            Sydalio.setText(this, data.category?.name)
        }
    }

    /**
     * The ticket container is shown when any one of price, seller name or tickets URL is present.
     */
    private fun setupTicketBlock(item: View, data: EventDetailsWrapper) {
        if (!data.price.isNullOrEmpty()) {
            item.findViewById<View>(R.id.ticketContainer)?.visibility = View.VISIBLE
            item.findViewById<TextView>(R.id.price)?.let {
                Sydalio.setText(it, data.price)
                it.visibility = View.VISIBLE
            }
        }

        if (!data.ticket_seller_name.isNullOrEmpty()) {
            item.findViewById<View>(R.id.ticketContainer)?.visibility = View.VISIBLE
            item.findViewById<TextView>(R.id.details)?.let {
                it.visibility = View.VISIBLE
                Sydalio.setText(it, data.ticket_seller_name)
            }
        }

        // With neither price nor seller name, the ticket icon's top margin becomes the
        // application_margin dimension, truncated to whole pixels by toInt.
        if (data.ticket_seller_name.isNullOrEmpty() && data.price.isNullOrEmpty()) {
            val context: Context? = item.getContext()
            val res: Resources? = context?.getResources()
            val applicationMargin = res?.getDimension(R.dimen.application_margin)

            (item.findViewById<AppCompatImageView>(R.id.iconTicket)?.layoutParams as ConstraintLayout.LayoutParams).topMargin = applicationMargin!!.toInt()
        }

        if (!data.tickets_url.isNullOrEmpty()) {
            item.findViewById<View>(R.id.ticketContainer)?.visibility = View.VISIBLE
            item.findViewById<View>(R.id.ticketsBtn)?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener { eventListener?.onTicketsClick(data) }
            }
        }
    }

    private fun setupCoverImage(item: View, data: EventDetailsWrapper) {

        // Without an image the whole icon container is hidden. With one, Picasso loads it scaled
        // to fit the ImageView and shows the placeholder both while loading and on failure.
        if (data.image_url.isNullOrEmpty()) {

            item.findViewById<View>(R.id.iconContainer)?.visibility = View.GONE
        } else {
            item.findViewById<View>(R.id.iconContainer)?.visibility = View.VISIBLE
            item.findViewById<View>(pro.theboard.hyvinka.R.id.progressBar)?.visibility = View.GONE
            item.findViewById<ImageView>(R.id.coverImage)?.let { coverImage ->
                Picasso.get()
                        .load(data.image_url)
                        .error(R.drawable.event_placeholder)
                        .fit()
                        .placeholder(R.drawable.event_placeholder)
                        .error(R.drawable.event_placeholder)
                        .into(coverImage)

                coverImage.setOnClickListener { eventListener?.onCoverImageClick(coverImage, data) }
            }
        }
    }

    /**
     * When an entry with the same id exists, only the detail fields are overwritten, and the list
     * fields (title, image, dates, location texts) keep the list's values. Every entry matching
     * the id is updated. Without a match, a full entry is appended as a new last page.
     */
    fun addEventDetails(details: HomeEventDetails) {
        var wasFound = false
        events.forEach {
            if (it.id == details.id) {
                wasFound = true
                it.tickets_url = details.tickets_url
                it.ticket_seller_name = details.ticket_seller_name
                it.price = details.price
                it.description = details.description
                it.source_url = details.source_url
                it.location_lat = details.location_lat
                it.location_lon = details.location_lon
                it.category = details.category
            }
        }

        if (!wasFound) {
            events.add(
                    EventDetailsWrapper(
                            details.id,
                            details.image_url,
                            details.title,
                            details.date_start,
                            details.date_end,
                            details.location_address,
                            details.location,

                            details.tickets_url,
                            details.ticket_seller_name,
                            details.price,
                            details.description,
                            details.source_url,
                            details.location_lat,
                            details.location_lon,
                            details.category)
            )
        }

        notifyDataSetChanged()
    }

    /**
     * Linear scan that returns the first entry with this id, or null.
     */
    private fun findItemViewID(id: Int): EventDetailsWrapper? {
        events.forEach {
            if (it.id == id) {
                return it
            }
        }

        return null
    }

    /**
     * PagerAdapter.notifyDataSetChanged does not rebuild pages whose position is unchanged, so the
     * attached page for this event is rebound explicitly after the merge.
     */
    fun notifyInsertDataChanged(parent: ViewPager, value: HomeEventDetails) {
        addEventDetails(value)
        val item = parent.findViewWithTag<ViewGroup>(value.id)
        val data = findItemViewID(value.id)
        data?.let { refreshView(item, it) }
    }

    /**
     * With needToRefresh false the pager is not told, so clear() followed by addEvents produces a
     * single notify.
     */
    fun clear(needToRefresh: Boolean = false) {
        events.clear()

        if (needToRefresh) {
            notifyDataSetChanged()
        }
    }

    /**
     * Appends without checking ids, so an event already present gets a second page.
     */
    fun addEvents(newEvents: List<HomePageEvent>) {
        events.addAll(newEvents.mapEventsToDetailsWrapper())
        notifyDataSetChanged()
    }

    /**
     * Builds the date text from epoch seconds in the system zone, using the current locale's short
     * month and weekday names. If the start is null or not positive, nothing is set and the date
     * block keeps its layout state.
     */
    private fun formatEventDate(item: View, data: EventDetailsWrapper) {
        val language = LocaleUtil.getLocaleCurrent()

        val formatBuilder = StringBuilder()

        if (data.date_start != null && data.date_start!! > 0) {
            val time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(data.date_start!!), ZoneId.systemDefault())

            formatBuilder
                    .append(time.month.getDisplayName(TextStyle.SHORT, language))
                    .append(" ")
                    .append(time.dayOfMonth)
                    .append(", ")
                    .append(time.format(DateTimeFormatter.ofPattern("HH:mm")))

            // The end part is only added when the end date is set, positive and differs from the start
            if (data.date_end != null && data.date_end!! > 0 && data.date_end!! != data.date_start) {
                val time_end = ZonedDateTime.ofInstant(Instant.ofEpochSecond(data.date_end!!), ZoneId.systemDefault())

                // Days are matched by month and day of month. For an English locale, a start of
                // Mar 5 18:00 and an end of Mar 5 20:00 give "Thu, Mar 5, 18:00 - 20:00", while an
                // end of Mar 6 10:00 gives "Mar 5, 18:00 - 10:00, Mar 6".
                if (time.monthValue == time_end.monthValue && time.dayOfMonth == time_end.dayOfMonth) {
                    // Same day: weekday, start date and the time range
                    val text = time.dayOfWeek.getDisplayName(TextStyle.SHORT, language) + ", " +
                            formatBuilder
                                    .append(" - ")
                                    .append(time_end.format(DateTimeFormatter.ofPattern("HH:mm")))
                                    .toString()

                    item.findViewById<TextView>(R.id.date)?.run {
                        Sydalio.setText(this, text)
                    }
                } else {
                    // Different days: show both dates
                    formatBuilder
                            .append(" - ")
                            .append(time_end.format(DateTimeFormatter.ofPattern("HH:mm")))
                            .append(", ")
                            .append(time_end.month.getDisplayName(TextStyle.SHORT, language))
                            .append(" ")
                            .append(time_end.dayOfMonth)

                    item.findViewById<TextView>(R.id.date)?.run {
                        Sydalio.setText(this, formatBuilder.toString())
                    }
                }
            } else {
                item.findViewById<TextView>(R.id.date)?.run {
                    Sydalio.setText(this, formatBuilder.toString())
                }
            }

            // The date block and the add-to-calendar click are set up only when a positive start
            // date exists.
            item.findViewById<ConstraintLayout>(R.id.dateContainer)?.visibility = View.VISIBLE


            item.findViewById<Button>(R.id.addToCalendarBtn)?.setOnClickListener {
                eventListener?.onCalendarClick(data)
            }
        }
    }

    /**
     * Merges list fields and detail fields into one mutable row. The detail fields are vars so
     * addEventDetails can fill them in place.
     */
    data class EventDetailsWrapper(
            val id: Int = 0,
            val image_url: String?,
            val title: String? = "",

            var date_start: Long? = -1,
            val date_end: Long? = -1,

            val location_address: String? = "",
            val location: String? = "",

            var tickets_url: String? = "",
            var ticket_seller_name: String? = "",
            var price: String? = "",
            var description: String? = "",
            var source_url: String? = "",
            var location_lat: Double? = null,
            var location_lon: Double? = null,
            var category: EventCategory? = null
    ) {
        /**
         * Only the category marks details as loaded, so details that arrive with a null category
         * still count as not loaded.
         */
        fun isDetailsUploaded(): Boolean {
            return category != null
        }
    }

    /**
     * Receives every user action on a page, with the entry concerned.
     */
    interface EventDetailsListener {
        fun onEventrefresh(item: EventDetailsWrapper)
        fun onCalendarClick(item: EventDetailsWrapper)
        fun onSourceLinkClick(link: String)
        fun onTicketsClick(item: EventDetailsWrapper)
        fun onLocationClick(item: EventDetailsWrapper)
        fun onCoverImageClick(view: ImageView, item: EventDetailsWrapper)
    }

    /**
     * Appends without clearing, so calling it twice duplicates the categories; passing null does
     * nothing.
     */
    fun setCategories(categories: ArrayList<FilterCategory>?) {
        categories?.forEach {
            this.categories.add(EventCategory(it.id, it.name))
        }
    }

}
