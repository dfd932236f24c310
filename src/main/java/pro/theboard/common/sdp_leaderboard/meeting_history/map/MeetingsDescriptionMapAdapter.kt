package pro.theboard.common.sdp_leaderboard.meeting_history.map

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lapioworks.cards.R

import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.utils.extensions.inflate

/**
 * Items are kept in insertion order; a tap on a row passes that row's Meeting to the listener.
 */
class MeetingsDescriptionMapAdapter(val onItemClickListener: (Meeting) -> Unit) : RecyclerView.Adapter<MeetingsDescriptionMapAdapter.ViewHolder>() {

    private val descriptionsMeeting: MutableList<Meeting> = mutableListOf()
    /**
     * Returns the live backing list, not a copy, so outside edits change what the adapter shows
     * without a notify.
     */
    val content get() = descriptionsMeeting

    override fun getItemCount(): Int {
        return descriptionsMeeting.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.map_bottom_bar_meetings_item))
    }

    /**
     * A null argument is ignored and keeps the current items; an empty list clears them.
     */
    fun setCollection(items: MutableList<Meeting>?) {
        items?.let {
            descriptionsMeeting.clear()
            descriptionsMeeting.addAll(items)
            notifyDataSetChanged()
        }
    }

    /**
     * Null is ignored; duplicates are appended as further rows.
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
         * Only the click listener is set here; the three text views are left as inflated.
         */
        fun bind(item: Meeting, listener: (Meeting) -> Unit) = with(itemView) {
            setOnClickListener { listener(item) }
        }
    }
}
