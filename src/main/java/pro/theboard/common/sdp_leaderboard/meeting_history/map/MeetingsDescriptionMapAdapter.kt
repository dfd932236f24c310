/*
 * Feeds the bottom bar of the meetings map: a RecyclerView adapter that keeps its own list of
 * Meeting objects, fills it from setCollection or addItem, and binds each one to a row that shows
 * a completion date and address. Tapping a row passes that row's Meeting to the listener given to
 * the constructor.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history.map

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.utils.extensions.inflate

class MeetingsDescriptionMapAdapter(val onItemClickListener: (Meeting) -> Unit) : RecyclerView.Adapter<MeetingsDescriptionMapAdapter.ViewHolder>() {

    /**
     * setCollection copies the caller's items into this list rather than keeping the caller's
     * list.
     */
    private val descriptionsMeeting: MutableList<Meeting> = mutableListOf()
    /**
     * This hands out the same list the adapter draws from, so changing it directly does not notify
     * the adapter.
     */
    val content get() = descriptionsMeeting

    override fun getItemCount(): Int {
        return descriptionsMeeting.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.map_bottom_bar_meetings_item))
    }

    /**
     * Null leaves the current rows as they are. Any list, including an empty one, replaces all
     * rows and triggers a full redraw.
     */
    fun setCollection(items: MutableList<Meeting>?) {
        items?.let {
            descriptionsMeeting.clear()
            descriptionsMeeting.addAll(items)
            notifyDataSetChanged()
        }
    }

    /**
     * Null is ignored. Otherwise the meeting is appended and every row is redrawn, not just the
     * new one.
     */
    fun addItem(value: Meeting?) {
        value?.let {
            descriptionsMeeting.add(value)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        vh.bind(descriptionsMeeting[position], onItemClickListener)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val location: TextView = view.findViewById(R.id.location)
        val date: TextView = view.findViewById(R.id.date)
        val candidate: TextView = view.findViewById(R.id.candidate)
        /**
         * Shows the meeting's completion day in the device zone (empty when it can't be read) and its
         * address; a meeting names no candidate, so that line is hidden, as in the meetings list.
         */
        fun bind(item: Meeting, listener: (Meeting) -> Unit) = with(itemView) {
            setOnClickListener { listener(item) }
            // completedOn must be an ISO zoned date-time. Null or bad text throws and is caught,
            // leaving the date blank. The day shown is in the device zone, so 23:30 UTC appears as
            // the next day in a UTC+2 zone. The month abbreviation follows the default locale.
            Sydalio.setText(date, try {
                DateTimeFormatter.ofPattern("MMM dd, yyyy")
                    .format(ZonedDateTime.parse(item.completedOn).withZoneSameInstant(ZoneId.systemDefault()))
            } catch (e: Exception) {
                ""
            })
            candidate.visibility = View.GONE
            // A missing data block or address shows as an empty line.
            Sydalio.setText(location, item.data?.address ?: "")
        }
    }
}
