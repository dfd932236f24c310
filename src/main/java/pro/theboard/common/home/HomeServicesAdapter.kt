/*
 * Builds the home screen as one RecyclerView list of sections, in this order: an optional top
 * header, service rows, a feedback row, a cards row, an event header with its events and footer,
 * an RSS header with its items and footer, and a social-links footer. addSettings decides which
 * sections may appear and fills the header, services, events and social links. addCards, addRSS
 * and addRssCategories supply content later, and each call updates presence flags and notifies the
 * list. No position is stored: getItemViewType, getItemCount and the bind methods recompute
 * section bounds from the flags and list sizes, so all of them must change together. Bound rows
 * send taps back through OnServiceClickListener and the social and cards listeners, most of them
 * behind a one-second tap guard.
 */
package pro.theboard.common.home

import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

import pro.theboard.common.fragments.adapter.HomeSocialAdapter
import pro.theboard.common.fragments.adapter.HomeSocialAdapter.OnSocialServiceClickListener
import pro.theboard.common.fragments.adapter.HomeSocialAdapter.SocialMediaWrapper
import pro.theboard.common.home.cards.DividerHomeCardsDecoration
import pro.theboard.common.home.cards.HomeCardsAdapter
import pro.theboard.common.home.cards.HomeCardsAdapter.OnCardsResultClickListener
import pro.theboard.common.home.cards.HomeCardsAdapter.ResultCardWrapper
import pro.theboard.common.home.cards.HomeCardsRecyclerView
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.data.models.settings.ApplicationConfiguration
import pro.theboard.network.data.models.settings.HomePageServiceItem
import pro.theboard.network.data.models.settings.HomeScreenSettings
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.inflate
import pro.theboard.utils.extensions.setDrawableTint
import pro.theboard.utils.extensions.toIncrement

/**
 * The outer RecyclerView is kept only to hand it to the cards row's inner list in bindCards.
 */
class HomeServicesAdapter(val parent: RecyclerView) : RecyclerView.Adapter<HomeServicesAdapter.ViewHolder>() {

    /**
     * View-type ids that getItemViewType returns and that onCreateViewHolder and onBindViewHolder
     * match on; the only requirement is that they are distinct.
     */
    companion object {
        const val TOP_HOME_HEADER = 0
        const val SERVICE = 1
        const val EVENT_HEADER = 2
        const val EVENT = 3
        const val EVENT_FOOTER = 4
        const val HOME_SOCIAL_FOOTER = 5
        const val FEEDBACK = 6
        const val CARDS = 7
        const val RSS_HEADER = 8
        const val RSS = 9
        const val RSS_FOOTER = 10
    }

    /**
     * Event row data. startDate and endDate are epoch seconds, because formatEventDate reads them
     * with Instant.ofEpochSecond, and values of zero or below count as missing.
     */
    data class EventWrapper(
        val id: Int,
        val title: String? = "",
        val imgUrl: String? = null,
        val startDate: Long?,
        val endDate: Long?,
        val location: String? = null
    )

    /**
     * RSS row data. date holds text already formatted by addRSS, or null when the source timestamp
     * was zero or below.
     */
    data class RSSWrapper(
        val title: String? = null,
        val link: String? = null,
        val category: String? = null,
        val date: String? = null,
        val isFavourites: Boolean = false,
        val id: Int = 0
    )

    /**
     * A filter category and its selection state, passed whole to onRssFilterClick.
     */
    data class RSSCategoryWrapper(val name: String?, val isSelected: Boolean)

    /**
     * Top header content. configureServiceHomeSettings builds it only when both title and
     * description are non-empty, and an empty coverImageUrl skips image loading in bindHeader.
     */
    data class HeaderInformation(
        val title: String = "",
        val description: String = "",
        val coverImageUrl: String = ""
    )

    /**
     * A service row as copied from a settings item; content and name are what onServiceClick
     * receives.
     */
    data class ServiceWrapper(
        val name: String? = null,
        val iconUrl: String? = null,
        val content: String? = null,
        val type: String? = null
    )

    /**
     * Tap callbacks for the rows this adapter binds. While no listener is set, the bind methods
     * skip their holders, so service, event and RSS rows get no text and no click handling.
     */
    interface OnServiceClickListener {
        fun onServiceClick(content: String?, name: String?)
        fun onEventClick(service: EventWrapper?)
        fun onAllEventsClick()
        fun onFeedbackClick()
        fun onRssFilterClick(categories: List<RSSCategoryWrapper>)
        fun onRssItemClick(rss: RSSWrapper?)
        fun onMoreRssClick()
        fun onFavouriteRssClick()
        fun onAllCardsClick()
    }

    /**
     * Presence flags for the single rows. Each flag adds its toIncrement() value to getItemCount
     * and to the position formulas, so changing one without notifying the list leaves positions
     * out of step with what is drawn.
     */
    private var eventHeaderIncrement = false
    private var eventFooterIncrement = false
    private var feedbackIncrement = false
    private var homeHeaderIncrement = false
    private var homSocialFooterIncrement = false
    private var rssHeaderIncrement = false
    private var rssFooterIncrement = false
    private var cardsIncrement = false
    /**
     * Section permissions from addSettings. When one is false, that section adds no rows even if
     * its list still holds items.
     */
    private var isHomeEventsPermitted = false
    private var isRssPermitted = false
    /**
     * Set only by configureServiceHomeSettings, together with homeHeaderIncrement, and cleared by
     * clearAll.
     */
    private var headerInfo: HeaderInformation? = null

    /**
     * The social and cards listeners are handed to the inner adapters at their first bind; the
     * service listener is read on every bind.
     */
    private var listenerService: OnServiceClickListener? = null
    private var listenerSocial: OnSocialServiceClickListener? = null
    private var listenerCards: OnCardsResultClickListener? = null
    /**
     * Section contents; their sizes feed directly into every position formula.
     */
    private var serviceItems = arrayListOf<ServiceWrapper>()
    private var eventItems = arrayListOf<EventWrapper>()
    private var socialMedia = arrayListOf<SocialMediaWrapper>()
    private var cards = arrayListOf<ResultCardWrapper>()

    private var rss = arrayListOf<RSSWrapper>()
    private var rssCategories = arrayListOf<RSSCategoryWrapper>()
    /**
     * Total set through setRssTotalCount and read only by isRssFull.
     */
    private var rssTotalCount = 0

    val rssCount: Int
        get() = rss.size

    val serviceCount: Int
        get() = serviceItems.size

    /**
     * True once at least rssTotalCount items are loaded, which includes the default total of 0.
     * The RSS footer button then shows the move-up text instead of the more-news text.
     */
    val isRssFull: Boolean
        get() = rssTotalCount <= rss.size


    /**
     * Rebuilds network models from the wrappers. Only id, image URL, title and location are
     * passed, so start and end times do not carry back.
     */
    val events: ArrayList<HomePageEvent>
        get() {
            val result = arrayListOf<HomePageEvent>()
            for (item in eventItems) {
                result.add(HomePageEvent(item.id, item.imgUrl, item.title, location_address = item.location))
            }
            return result
        }

    /**
     * Copies each wrapper's four fields into a fresh HomePageServiceItem, keeping list order.
     */
    val services: ArrayList<HomePageServiceItem>
        get() {
            val result = arrayListOf<HomePageServiceItem>()
            for (item in serviceItems) {
                val homePageItem = HomePageServiceItem()
                homePageItem.content = item.content
                homePageItem.type = item.type
                homePageItem.iconUrl = item.iconUrl
                homePageItem.name = item.name
                result.add(homePageItem)
            }
            return result
        }

    /**
     * The wrapper keeps only formatted date text, so the timestamp can't be restored and -1 is
     * written instead. addRSS treats any date of zero or below as no date, so feeding these items
     * back produces rows without a date.
     */
    val rssItems: ArrayList<RssItem>
        get() {
            val result = arrayListOf<RssItem>()
            for (item in rss) {
                val rssItem = RssItem()
                rssItem.title = item.title
                rssItem.link = item.link
                rssItem.categoryName = item.category
                rssItem.date = -1
                rssItem.setIsFavourite(item.isFavourites)
                rssItem.id = item.id
                result.add(rssItem)
            }
            return result
        }

    /**
     * Any unknown type, including the -1 that getItemViewType gives past the known ranges, falls
     * through to a service row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when (viewType) {
            SERVICE -> return ServiceViewHolder(parent.inflate(R.layout.item_home_service))
            EVENT_HEADER -> return EventHeaderViewHolder(parent.inflate(R.layout.item_home_event_header))
            EVENT -> return EventViewHolder(parent.inflate(R.layout.item_home_event))
            EVENT_FOOTER -> return EventFooterViewHolder(parent.inflate(R.layout.item_home_event_footer))
            HOME_SOCIAL_FOOTER -> return FooterViewHolder(parent.inflate(R.layout.item_home_footer))
            FEEDBACK -> return FeedbackViewHolder(parent.inflate(R.layout.item_home_feedback))
            TOP_HOME_HEADER -> return HeaderViewHolder(parent.inflate(R.layout.item_home_header))
            CARDS -> return CardsViewHolder(parent.inflate(R.layout.item_home_cards))
            RSS_HEADER -> return RssHeaderViewHolder(parent.inflate(R.layout.item_home_rss_header))
            RSS -> return RssViewHolder(parent.inflate(R.layout.item_rss))
            RSS_FOOTER -> return RSSFooterViewHolder(parent.inflate(R.layout.item_home_rss_footer))
        }
        return ServiceViewHolder(parent.inflate(R.layout.item_home_service))
    }

    /**
     * The branches are tested top to bottom and the first equal position wins, which matters
     * because several formulas coincide when sections are empty. For example, with no events and
     * RSS allowed but nothing loaded, the event footer, event header and RSS header formulas give
     * the same position, and RSS_HEADER is returned because it is tested first. The next position
     * matches both the social and RSS footer formulas, and HOME_SOCIAL_FOOTER wins.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // The top header, when present, comes before every other row.
            homeHeaderIncrement.toIncrement() - 1 -> TOP_HOME_HEADER
            defineSocialPlace() -> HOME_SOCIAL_FOOTER
            defineRssFooterPlace() -> RSS_FOOTER
            defineRssHeaderPlace() -> RSS_HEADER
            defineEventFooter() -> EVENT_FOOTER
            defineEventHeader() -> EVENT_HEADER
            defineCardsPlace() -> CARDS
            defineFeedbackPlace() -> FEEDBACK
            else -> {
                // Rows not caught above fall into ranges by exclusive upper bound: services end at
                // defineServicesPlace, events at defineEventPlace, and RSS items at
                // defineRssPlace. The fixed rows between these ranges are caught by their own
                // branches first.
                if (position < defineServicesPlace()) {
                    SERVICE
                } else if (position < defineEventPlace()) {
                    EVENT
                } else if (position < defineRssPlace()) {
                    RSS
                } else {
                    -1
                }
            }
        }
    }

    /**
     * The social footer follows every other section, so its position equals the count of all other
     * rows.
     */
    private fun defineSocialPlace() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size + getEventIncrement() + getRssIncrement()

    /**
     * The position just past the last RSS item. defineRssPlace returns the same value and serves
     * as the exclusive end of the RSS item range.
     */
    private fun defineRssFooterPlace() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size + getEventIncrement() + rssHeaderIncrement.toIncrement() + rss.size

    private fun defineRssPlace() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size + getEventIncrement() + rssHeaderIncrement.toIncrement() + rss.size

    private fun defineRssHeaderPlace() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size + getEventIncrement()

    /**
     * The event header and items count only while getEventIncrement is positive. With events
     * hidden, the event footer and event end fall onto the event header position.
     */
    private fun defineEventFooter() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size + (if (getEventIncrement() > 0) eventHeaderIncrement.toIncrement() + eventItems.size else 0)

    private fun defineEventPlace() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size + (if (getEventIncrement() > 0) eventHeaderIncrement.toIncrement() + eventItems.size else 0)

    /**
     * The event header follows the header, services, feedback and cards rows. If header, feedback
     * and cards each add one row and there are 3 services, it lands at position 6.
     */
    private fun defineEventHeader() =
        homeHeaderIncrement.toIncrement() + getCardIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size

    /**
     * Cards follow feedback; getCardIncrement is left out here because this is the cards row's own
     * position.
     */
    private fun defineCardsPlace() =
        homeHeaderIncrement.toIncrement() + feedbackIncrement.toIncrement() +
                serviceItems.size

    /**
     * Feedback sits right after the last service. defineServicesPlace gives the same value but is
     * used as the exclusive end of the service range.
     */
    private fun defineFeedbackPlace() = homeHeaderIncrement.toIncrement() + serviceItems.size
    private fun defineServicesPlace() = homeHeaderIncrement.toIncrement() + serviceItems.size

    /**
     * Turns a list position into a serviceItems index by removing the header row, the same shift
     * bindServiceHolder applies.
     */
    fun adaptServicePosition(position: Int) = position - homeHeaderIncrement.toIncrement()

    /**
     * Sums every section. It must count the same parts as the position formulas, or rows near the
     * end get a type of -1.
     */
    override fun getItemCount(): Int {
        return homeHeaderIncrement.toIncrement() + serviceItems.size + feedbackIncrement.toIncrement() +
                getCardIncrement() + getEventIncrement() + getRssIncrement() +
                homSocialFooterIncrement.toIncrement()
    }

    /**
     * getItemViewType is recomputed for each branch. Each cast relies on onCreateViewHolder having
     * made the matching class for that type; a -1 type matches no branch and the row stays
     * unbound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            getItemViewType(position) == SERVICE -> bindServiceHolder(holder as ServiceViewHolder, position)
            getItemViewType(position) == EVENT -> bindEventHolder(holder as EventViewHolder, position)
            getItemViewType(position) == RSS -> bindRSSHolder(holder as RssViewHolder, position)
            getItemViewType(position) == RSS_HEADER -> bindRSSHeaderHolder(holder as RssHeaderViewHolder, position)
            getItemViewType(position) == RSS_FOOTER -> bindRSSFooterHolder(holder as RSSFooterViewHolder, position)
            getItemViewType(position) == EVENT_HEADER -> bindEventHeaderHolder(holder as EventHeaderViewHolder, position)
            getItemViewType(position) == EVENT_FOOTER -> bindEvenFooterHolder(holder as EventFooterViewHolder, position)
            getItemViewType(position) == HOME_SOCIAL_FOOTER -> bindSocialMediaFooter(holder as FooterViewHolder)
            getItemViewType(position) == TOP_HOME_HEADER -> bindHeader(holder as HeaderViewHolder)
            getItemViewType(position) == FEEDBACK -> bindFeedbackContainer(holder as FeedbackViewHolder)
            getItemViewType(position) == CARDS -> bindCardsContainer(holder as CardsViewHolder)
        }
    }

    /**
     * The empty views appear only when there are no items and the footer flag is off, which is the
     * state after addRSS delivered nothing. After clearRss the footer flag stays set, so neither
     * branch runs and the views keep their previous visibility.
     */
    private fun bindRSSHeaderHolder(holder: RssHeaderViewHolder, position: Int) {
        if (rss.size > 0) {
            holder.emptyDescription?.visibility = View.GONE
            holder.emptyIcon?.visibility = View.GONE
        } else if (!rssFooterIncrement) {
            holder.emptyDescription?.visibility = View.VISIBLE
            holder.emptyIcon?.visibility = View.VISIBLE
        }

        listenerService?.let { service ->
            holder.bindRssHeader(rssCategories, service::onFavouriteRssClick, service::onRssFilterClick)
        }
    }

    /**
     * While rss is empty the divider and button are hidden and the progress bar shows. clearRss
     * leaves rssFooterIncrement set, so after clearing the footer row stays and shows the progress
     * bar until addRSS refills the list.
     */
    private fun bindRSSFooterHolder(holder: RSSFooterViewHolder, position: Int) {
        if (rss.isEmpty()) {
            holder.divider?.visibility = View.INVISIBLE
            holder.btn?.visibility = View.INVISIBLE
            holder.progressBar?.visibility = View.VISIBLE
        } else {
            holder.divider?.visibility = View.VISIBLE
            holder.btn?.visibility = View.VISIBLE
            holder.progressBar?.visibility = View.GONE
        }

        listenerService?.let { service ->
            holder.bindRssFooter(isRssFull, service::onMoreRssClick)
        }
    }

    private fun bindRSSHolder(holder: RssViewHolder, position: Int) {
        if (rss.size > 0) {
            // The index into rss is the position minus every row before the RSS items. If header,
            // feedback, cards and RSS header each add one row, with 3 services and an event
            // section of 5 rows, the offset is 12, so position 14 reads rss[2].
            val index =
                position - (serviceItems.size + homeHeaderIncrement.toIncrement() + feedbackIncrement.toIncrement() +
                        getEventIncrement() + getCardIncrement() + rssHeaderIncrement.toIncrement())
            // Binding is skipped when the index runs past the loaded items.
            if (rss.size > index) {
                val item = rss[index]
                listenerService?.let { service ->
                    holder.bindRss(item, service::onRssItemClick)
                }
            }
        }
    }

    /**
     * The cards row exists only while cards is non-empty and enabled in settings. bindCards copies
     * the current list into the inner adapter on each bind.
     */
    private fun bindCardsContainer(holder: CardsViewHolder) {
        listenerService?.let { service ->
            holder.bindCards(parent, cards, service::onAllCardsClick, listenerCards)
        }
    }

    private fun bindFeedbackContainer(holder: FeedbackViewHolder) {
        listenerService?.let { service ->
            holder.bindFeedback(service::onFeedbackClick)
        }

    }

    /**
     * Title and description are set only when headerInfo exists. The cover image loads only from a
     * non-empty URL, scaled to fill the wallpaper view with a centre crop.
     */
    private fun bindHeader(holder: HeaderViewHolder) {
        if (headerInfo != null) {
            holder.title?.let { Sydalio.setText(it, headerInfo!!.title) }
            holder.description?.let { Sydalio.setText(it, headerInfo!!.description) }
        }

        val headerInfo = headerInfo ?: return
        if (headerInfo.coverImageUrl.isNotEmpty()) {
            Picasso.get()
                .load(headerInfo.coverImageUrl)
                .fit()
                .centerCrop()
                .into(holder.wallpaper)
        }

    }

    fun setOnServiceClickListener(listener: OnServiceClickListener) {
        this.listenerService = listener
    }

    fun setOnSocialServiceClickListener(listener: OnSocialServiceClickListener) {
        this.listenerSocial = listener
    }

    fun setOnCardsClickListener(listener: OnCardsResultClickListener) {
        this.listenerCards = listener
    }

    /**
     * The social row is counted only when socialMedia is non-empty, so this check matches the
     * row's presence.
     */
    private fun bindSocialMediaFooter(holder: HomeServicesAdapter.FooterViewHolder) {
        if (socialMedia.size > 0) {
            holder.bindSocialMediaFooter(socialMedia, listenerSocial)
        }
    }

    private fun bindEvenFooterHolder(holder: HomeServicesAdapter.EventFooterViewHolder, position: Int) {
        listenerService?.let { service ->
            holder.bindEventFooter(service::onAllEventsClick)
        }

    }

    private fun bindEventHolder(holder: HomeServicesAdapter.EventViewHolder, position: Int) {
        if (eventItems.size > 0) {
            // The index into eventItems is the position minus the header, services, feedback,
            // cards and event header rows. If each single row adds one and there are 3 services,
            // position 7 reads eventItems[0].
            val index =
                position - (serviceItems.size + homeHeaderIncrement.toIncrement() + feedbackIncrement.toIncrement() +
                        eventHeaderIncrement.toIncrement() + getCardIncrement())
            val item = eventItems[index]
            listenerService?.let { service ->
                holder.bindEvent(item, service::onEventClick)
            }
        }
    }

    private fun bindEventHeaderHolder(holder: HomeServicesAdapter.EventHeaderViewHolder, position: Int) {

    }

    private fun bindServiceHolder(holder: ServiceViewHolder, position: Int) {
        if (serviceItems.size > 0) {
            // Services start right after the header, so only the header row is removed from the
            // position.
            val item = serviceItems[(position - homeHeaderIncrement.toIncrement())]
            listenerService?.let { service ->
                holder.bindService(item, service::onServiceClick)
            }
        }
    }

    /**
     * Emptying cards also removes the cards row, because getCardIncrement needs at least one card.
     */
    fun clearCards() {
        cards.clear()
        notifyDataSetChanged()
    }

    /**
     * Only the items are dropped; the RSS header and footer flags keep their values, so the
     * section keeps those two rows while empty.
     */
    fun clearRss() {
        rss.clear()
        notifyDataSetChanged()
    }

    /**
     * Resets the header, services, social links and the event header and footer flags. Events,
     * RSS, cards and the feedback and cards settings are kept. Notifying is optional because
     * configureServiceHomeSettings calls this and notifies once at its end.
     */
    fun clearAll(needToRefresh: Boolean = false) {
        homeHeaderIncrement = false
        eventHeaderIncrement = false
        eventFooterIncrement = false
        homSocialFooterIncrement = false
        isHomeEventsPermitted && eventHeaderIncrement
        headerInfo = null
        socialMedia.clear()
        serviceItems.clear()
        if (needToRefresh)
            notifyDataSetChanged()
    }

    fun addSettings(settings: ApplicationConfiguration) {
        // Settings decide which sections may show; turning off events or RSS also clears that
        // section's row flags.
        cardsIncrement = settings.isCardsEnabled
        feedbackIncrement = settings.isFeedbackEnabled
        isHomeEventsPermitted = settings.isEventEnabled
        if (!isHomeEventsPermitted) {
            eventHeaderIncrement = false
            eventFooterIncrement = false
        }

        isRssPermitted = settings.isRssEnabled
        if (!isRssPermitted) {
            rssHeaderIncrement = false
            rssFooterIncrement = false
        }

        val serviceHomeSettings = settings.homeSetup
        val events = settings.events
        if (events != null && serviceHomeSettings != null) {
            // Copies the top-level events into homeSetup so configureServiceHomeSettings reads
            // them from one place. When either value is null, whatever events homeSetup already
            // holds are used.
            serviceHomeSettings.setEvents(ArrayList(events))
        }
        configureServiceHomeSettings(serviceHomeSettings)
    }

    /**
     * Rebuilds the header, services, events and social links from the settings. A null settings
     * object skips all of that but still notifies the list.
     */
    private fun configureServiceHomeSettings(serviceHomeSettings: HomeScreenSettings?) {
        if (serviceHomeSettings != null) {
            // Starting from empty lists keeps repeated settings from duplicating services or
            // social links.
            clearAll()

            if (serviceHomeSettings.title?.isNotEmpty() == true
                && serviceHomeSettings.description?.isNotEmpty() == true
            ) {
                val title: String = serviceHomeSettings.title ?: ""
                val description: String = serviceHomeSettings.description ?: ""
                val path: String = serviceHomeSettings.coverImageUrl ?: ""
                headerInfo = HeaderInformation(title, description, path)
                homeHeaderIncrement = true
            }

            val items = serviceHomeSettings.items
            if (items != null) {
                for (item in items) {
                    val wrapper = ServiceWrapper(
                        item.name,
                        item.iconUrl,
                        item.content,
                        item.type
                    )
                    serviceItems.add(wrapper)
                }
            }

            // When events are not permitted, eventItems keeps its previous content, but
            // getEventIncrement hides it anyway.
            if (isHomeEventsPermitted) {
                val newEvents = arrayListOf<EventWrapper>()
                val events = serviceHomeSettings.events
                if (events != null) {
                    for (event in events) {
                        newEvents.add(
                            EventWrapper(
                                event.id,
                                event.title,
                                event.image_url,
                                event.date_start,
                                event.date_end,
                                event.location_address
                            )
                        )
                    }
                }
                eventItems = newEvents
            }
            // The event header and footer flags follow whether any events exist; getEventIncrement
            // also requires permission.
            eventHeaderIncrement = !eventItems.isEmpty()
            eventFooterIncrement = !eventItems.isEmpty()

            val socialMediaList = serviceHomeSettings.social_media
            if (socialMediaList != null) {
                for (item in socialMediaList) {
                    socialMedia.add(SocialMediaWrapper(item.media_type, item.link))
                }
            }
            // The social footer row exists only when at least one link was added.
            homSocialFooterIncrement = !socialMedia.isEmpty()
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces the community result cards; the cards row shows while it holds at least one.
     */
    fun addCards(content: List<ResultCardWrapper>) {
        cards.clear()
        cards.addAll(content)
        notifyDataSetChanged()
    }

    /**
     * Affects only isRssFull. Nothing is notified, so the footer text changes on its next bind.
     */
    fun setRssTotalCount(rssTotalCount: Int) {
        this.rssTotalCount = rssTotalCount
    }

    /**
     * Replaces the categories and asks the list to rebind starting at the RSS header position,
     * with defineRssPlace as the second argument, so the header picks up the new filter state.
     */
    fun addRssCategories(categories: List<RSSCategory>) {
        rssCategories.clear()
        for (category in categories) {
            rssCategories.add(RSSCategoryWrapper(category.name, category.isSelected))
        }
        notifyItemRangeChanged(defineRssHeaderPlace(), defineRssPlace())
    }

    /**
     * Appends to rss instead of replacing it, so repeated calls add pages; clearRss empties the
     * list first.
     */
    fun addRSS(content: List<RssItem>?) {
        val dayLabel = Sydalio.getString(R.string.at_date_label, "")
        // The pattern prints month, day, year, the localized label and 24-hour time. The label
        // sits in quotes so the formatter prints it literally.
        val formatter = SimpleDateFormat("MMM dd, yyyy '$dayLabel' HH:mm", LocaleUtil.getLocaleCurrent())
        if (content != null) {
            for (item in content) {
                // Timestamps are seconds and are multiplied to milliseconds, so 1000 becomes
                // 1000000. A value of zero or below leaves the date null, which hides the date
                // view.
                val time = if (item.date <= 0) {
                    null
                } else {
                    formatter.format(item.date * 1000)
                }
                rss.add(RSSWrapper(item.title, item.link, item.categoryName, time, item.isFavourite, item.id))
            }
        }
        // The header shows whenever RSS is allowed, even with nothing loaded, so the empty state
        // can appear. The footer shows only once items exist.
        rssHeaderIncrement = isRssPermitted
        rssFooterIncrement = !rss.isEmpty()
        // Rows may be added and flags may change, so the whole list is refreshed.
        notifyDataSetChanged()
    }


    /**
     * When permitted, RSS adds its header, items and footer rows; otherwise it adds none, whatever
     * the flags say.
     */
    private fun getRssIncrement(): Int {
        return if (isRssPermitted) {
            rssHeaderIncrement.toIncrement() + rss.size + rssFooterIncrement.toIncrement()
        } else {
            0
        }
    }

    /**
     * Events add rows only when permitted and non-empty: the header, each event and the footer.
     */
    private fun getEventIncrement(): Int {
        return if (isHomeEventsPermitted && eventItems.size > 0) {
            eventHeaderIncrement.toIncrement() + eventItems.size + eventFooterIncrement.toIncrement()
        } else {
            0
        }

    }

    /**
     * The cards row needs both the settings flag and at least one card.
     */
    private fun getCardIncrement() = if (cards.size > 0) cardsIncrement.toIncrement() else 0

    /**
     * Base holder for every row; context comes from the item view and is used for resources and
     * layout managers.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val context = itemView.context
    }

    class ServiceViewHolder(itemView: View) : ViewHolder(itemView) {

        val view: View = itemView

        val icon: ImageView? = itemView.findViewById(R.id.serviceIcon)
        val title: TextView? = itemView.findViewById(R.id.serviceTitle)

        /**
         * The holder is reused across binds, so this time persists and also guards taps made right
         * after a rebind.
         */
        private var lastClickTime: Long = 0

        fun bindService(item: ServiceWrapper, onServiceClick: (content: String?, name: String?) -> Unit) {
            title?.let { Sydalio.setText(it, item.name) }
            Picasso.get()
                .load(item.iconUrl)
                .fit()
                .into(icon)

            // taps within a second of the previous one are ignored
            view.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                // The time is saved even for ignored taps, so steady taps keep extending the
                // block. With taps at 0, 500 and 1200 ms, only the first fires.
                if (lastClickTime + 1000 < currentTime) {
                    onServiceClick.invoke(item.content, item.name)
                }
                lastClickTime = currentTime
            }

        }

    }

    class EventHeaderViewHolder(itemView: View) : ViewHolder(itemView)

    class EventViewHolder(itemView: View) : ViewHolder(itemView) {

        val view: View = itemView

        val icon: ImageView? = itemView.findViewById(R.id.icon)
        val title: TextView? = itemView.findViewById(R.id.title)
        val date: TextView? = itemView.findViewById(R.id.date)
        val location: TextView? = itemView.findViewById(R.id.location)
        private var lastClickTime: Long = 0

        fun bindEvent(item: EventWrapper, onEventClick: (service: EventWrapper) -> Unit) {
            title?.let { Sydalio.setText(it, item.title) }
            location?.let { Sydalio.setText(it, item.location) }
            date?.let { Sydalio.setText(it, formatEventDate(item.startDate, item.endDate)) }

            // The image loads only when a URL is present, resized to the event_icon_size dimension
            // on both sides. The placeholder drawable covers both loading and errors, and the icon
            // is hidden when there is no URL.
            if (item.imgUrl != null && !item.imgUrl.isEmpty()) {
                val iconWidth = context.resources.getDimension(R.dimen.event_icon_size)
                val iconHeight = context.resources.getDimension(R.dimen.event_icon_size)
                Picasso.get()
                    .load(item.imgUrl)
                    .error(R.drawable.event_placeholder)
                    .resize(iconWidth.toInt(), iconHeight.toInt())
                    .centerCrop()
                    .placeholder(R.drawable.event_placeholder)
                    .into(icon)
                icon?.visibility = View.VISIBLE
            } else {
                icon?.visibility = View.GONE
            }


            view.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (lastClickTime + 1000 < currentTime) {
                    onEventClick.invoke(item)
                }
                lastClickTime = currentTime
            }

        }

        /**
         * Builds "<month> <day>, <start time>" in the current locale and the device time zone,
         * then adds an end part when the end differs from the start.
         */
        private fun formatEventDate(startDate: Long?, endDate: Long?): String {
            val currectLocale = LocaleUtil.getLocaleCurrent()
            val info = StringBuilder()

            // A missing start, or one of zero or below, gives an empty string.
            if (startDate != null && startDate > 0) {
                val startMillies = ZonedDateTime.ofInstant(Instant.ofEpochSecond(startDate), ZoneId.systemDefault())
                info.append(startMillies.month.getDisplayName(TextStyle.SHORT, currectLocale))
                info.append(" ")
                info.append(startMillies.dayOfMonth)
                info.append(", ")
                info.append(startMillies.format(DateTimeFormatter.ofPattern("HH:mm")))
                // A missing end, an end of zero or below, or an end equal to the start adds
                // nothing to the text.
                if (endDate != null && endDate > 0 && endDate != startDate) {
                    val endMillies = ZonedDateTime.ofInstant(Instant.ofEpochSecond(endDate), ZoneId.systemDefault())
                    // Only month and day of month are compared. On the same day the result becomes
                    // "<weekday>, <month> <day>, <start> - <end>"; otherwise it becomes "<month>
                    // <day>, <start> - <end>, <end month> <end day>".
                    if (startMillies.monthValue == endMillies.monthValue && startMillies.dayOfMonth == endMillies.dayOfMonth) {
                        return startMillies.dayOfWeek.getDisplayName(TextStyle.SHORT, currectLocale) + ", " + info.append(" - ")
                            .append(endMillies.format(DateTimeFormatter.ofPattern("HH:mm"))).toString()
                    } else {
                        info.append(" - ")
                        info.append(endMillies.format(DateTimeFormatter.ofPattern("HH:mm")))
                        info.append(", ")
                        info.append(endMillies.month.getDisplayName(TextStyle.SHORT, currectLocale))
                        info.append(" ")
                        info.append(endMillies.dayOfMonth)
                    }
                }
            }
            return info.toString()
        }
    }

    class RssViewHolder(itemView: View) : ViewHolder(itemView) {
        val view: View = itemView

        val title: TextView? = itemView.findViewById(R.id.title)
        val date: TextView? = itemView.findViewById(R.id.date)
        private var lastClickTime: Long = 0
        fun bindRss(item: RSSWrapper, onRssClick: (rss: RSSWrapper) -> Unit) {
            title?.let { Sydalio.setText(it, item.title) }
            // A null or empty date uses INVISIBLE instead of GONE, so the row keeps its height.
            if (item.date == null || item.date.isEmpty()) {
                date?.visibility = View.INVISIBLE
            } else {
                date?.visibility = View.VISIBLE
                date?.let { Sydalio.setText(it, item.date) }
            }

            view.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (lastClickTime + 1000 < currentTime) {
                    onRssClick.invoke(item)
                }
                lastClickTime = currentTime
            }

        }

    }

    class RssHeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        val favouriteBtn: ImageView? = itemView.findViewById(R.id.openFavouritesBtn)
        val filterBtn: ImageView? = itemView.findViewById(R.id.filterBtn)
        val emptyIcon: View? = itemView.findViewById(R.id.emptyIcon)
        val emptyDescription: View? = itemView.findViewById(R.id.emptyDescription)
        /**
         * Both buttons share one timestamp, so tapping favourites and then filter within a second
         * drops the filter tap.
         */
        private var lastClickTime: Long = 0
        fun bindRssHeader(
            categories: List<RSSCategoryWrapper>,
            onFavouriteRssClick: () -> Unit,
            onRssFilterClick: (categories: List<RSSCategoryWrapper>) -> Unit
        ) {

            favouriteBtn?.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (lastClickTime + 1000 < currentTime) {
                    onFavouriteRssClick.invoke()
                }
                lastClickTime = currentTime
            }

            // The filter button shows only with more than one category; with zero or one it is
            // hidden.
            if (categories.size > 1)   {
                filterBtn?.visibility = View.VISIBLE
                filterBtn?.setOnClickListener {
                    val currentTime = System.currentTimeMillis()
                    if (lastClickTime + 1000 < currentTime) {
                        onRssFilterClick.invoke(categories)
                    }
                    lastClickTime = currentTime
                }
            } else {
                filterBtn?.visibility = View.GONE
            }
        }

    }

    class RSSFooterViewHolder(itemView: View) : ViewHolder(itemView) {
        val btn: Button? = itemView.findViewById(R.id.moreRssBtn)
        val progressBar: View? = itemView.findViewById(R.id.progressBar)
        val divider: View? = itemView.findViewById(R.id.divider)

        private var lastClickTime: Long = 0
        fun bindRssFooter(rssIsFull: Boolean, onMoreBtnClick: () -> Unit) {


            // rssIsFull only picks the button text. The click calls onMoreBtnClick in both cases,
            // and the listener decides what to do.
            btn?.let {
                Sydalio.setText(
                    it,
                    if (rssIsFull) Sydalio.getString(R.string.home_rss_move_up_btn, "")
                    else Sydalio.getString(R.string.home_rss_more_news_btn, "")
                )
            }
            btn?.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (lastClickTime + 1000 < currentTime) {
                    onMoreBtnClick.invoke()
                }
                lastClickTime = currentTime
            }
        }

    }

    class EventFooterViewHolder(itemView: View) : ViewHolder(itemView) {
        val btn: Button? = itemView.findViewById(R.id.moreBtn)
        private var lastClickTime: Long = 0
        fun bindEventFooter(onMoreBtnClick: () -> Unit) {
            btn?.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (lastClickTime + 1000 < currentTime) {
                    onMoreBtnClick.invoke()
                }
                lastClickTime = currentTime
            }

        }

    }

    class FooterViewHolder(itemView: View) : ViewHolder(itemView) {

        val recyclerView: RecyclerView? = itemView.findViewById(R.id.socialRecycleView)
        fun bindSocialMediaFooter(
            socialMedia: ArrayList<HomeSocialAdapter.SocialMediaWrapper>,
            listenerSocial: OnSocialServiceClickListener?
        ) {
            // The layout manager, adapter, decoration and social listener are set up on the first
            // bind only. Later binds keep the existing adapter.
            if (recyclerView?.adapter == null) {
                val layoutManager = LinearLayoutManager(context)
                layoutManager.orientation = LinearLayoutManager.HORIZONTAL
                recyclerView?.layoutManager = layoutManager
                recyclerView?.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
                val adapter = HomeSocialAdapter(socialMedia)
                // The decoration is added only when none is present, so a reused view does not
                // stack dividers.
                if (recyclerView != null && recyclerView.itemDecorationCount == 0) {
                    recyclerView.addItemDecoration(DividerHomeSocialServiceDecoration())
                }
                adapter.socialServiceClickListener = listenerSocial
                recyclerView?.adapter = adapter
            }
        }

    }

    class FeedbackViewHolder(itemView: View) : ViewHolder(itemView) {

        val btn: Button? = itemView.findViewById(R.id.btnSubmitFeedback)
        private var lastClickTime: Long = 0
        fun bindFeedback(onMoreBtnClick: () -> Unit) {
            btn?.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                if (lastClickTime + 1000 < currentTime) {
                    onMoreBtnClick.invoke()
                }
                lastClickTime = currentTime
            }

        }

    }

    class CardsViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * Lookups may return null; every use below goes through a safe call.
         */
        val cardsList = itemView.findViewById<HomeCardsRecyclerView>(R.id.cardsList)
        val openCardsBtn = itemView.findViewById<AppCompatButton>(R.id.openCardBtn)

        fun bindCards(
            parent: RecyclerView,
            cards: ArrayList<ResultCardWrapper>,
            onCardsClick: () -> Unit,
            listenerCards: OnCardsResultClickListener?
        ) {
            // The open button is tinted and wired on every bind and calls onCardsClick directly,
            // without the timestamp check the other rows use.
            openCardsBtn?.apply {
                setDrawableTint(R.color.application_color)
                setOnClickListener { onCardsClick.invoke() }
            }

            // The inner list is set up on first bind; the cards are copied into it on every bind.
            if (cardsList?.adapter == null) {
                val layoutManager = LinearLayoutManager(context)
                layoutManager.orientation = LinearLayoutManager.HORIZONTAL
                cardsList?.layoutManager = layoutManager
                cardsList?.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
                cardsList?.setViewToBeBlocked(parent)

                val adapter = HomeCardsAdapter()
                if (cardsList != null && cardsList.itemDecorationCount == 0) {
                    cardsList.addItemDecoration(DividerHomeCardsDecoration())
                }
                adapter.cardResultsClickListener = listenerCards
                cardsList?.adapter = adapter
            }
            (cardsList?.adapter as? HomeCardsAdapter)?.addCards(cards)
        }

    }

    /**
     * Plain view lookups that bindHeader fills; any of them may be null when the layout lacks the
     * id.
     */
    class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {

        val title: TextView? = itemView.findViewById(R.id.topTitle)
        val description: TextView? = itemView.findViewById(R.id.topDescription)
        val wallpaper: ImageView? = itemView.findViewById(R.id.toolbarImage)

    }
}
