/*
 * Lists meetings under date header rows in a RecyclerView. Headers and meetings share one flat
 * list of MeetingWrapper, where a header holds a date String and a meeting row holds a Meeting.
 * isSection picks both the view type and the cast in onBindViewHolder. addMeetings derives each
 * header from completedOn and adds it only the first time that date appears. Tapping a meeting row
 * passes its Meeting to onItemClickListener.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history.list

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

class MeetingsAdapter(val onItemClickListener: (Meeting) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Display order is insertion order. A meeting whose date header already exists is appended at
     * the end, not next to that header.
     */
    private val meetings = mutableListOf<MeetingWrapper>()

    /** The meetings listed, their date headers not counted. */
    val meetingsCount get() = meetings.count { !it.isSection }

    companion object {
        private const val SECTION = 0
        private var CONTENT = 1
    }

    /**
     * equals compares only hash codes of value, so contains finds an existing header by its date
     * string. For example, two meetings on the same day share one header.
     */
    data class MeetingWrapper(val value: Any, val isSection: Boolean) {
        override fun hashCode(): Int {
            return value.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return other != null && other.hashCode() == hashCode()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (meetings[position].isSection) SECTION else CONTENT
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SECTION) {
            SectionViewHolder(container.inflate(R.layout.item_meetings_section))
        } else {
            ContentViewHolder(container.inflate(R.layout.item_meetings_list))
        }
    }

    override fun getItemCount(): Int = meetings.size

    /**
     * The casts hold only while getItemViewType maps isSection to the holder type created for it.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val meeting = meetings[position]
        if (meeting.isSection) {
            with(vh as SectionViewHolder) { bind(titleStr = meeting.value as String) }
        } else {
            with(vh as ContentViewHolder) {
                bind(meeting = meeting.value as Meeting)
            }
        }
    }

    /**
     * Unlike addMeetings, this method and addCollections refresh the whole list.
     */
    fun addItem(location: MeetingWrapper) {
        meetings.add(location)
        notifyDataSetChanged()
    }

    fun clear() {
        meetings.clear()
        notifyDataSetChanged()
    }

    fun addMeetings(meetings: List<Meeting>?) {
        val index = this.meetings.size
        meetings?.forEach {
            // A null or unparseable completedOn makes parsing throw. The exception is caught and
            // that meeting is skipped, together with its header.
            val date = try {
                formatDate("MMM dd, yyyy", it.completedOn)
            } catch (e: Exception) {
                null
            }
            if (date != null) {
                val meetingWrapper = MeetingWrapper(date, true)
                if (this.meetings.contains(meetingWrapper).not())
                    this.meetings.add(meetingWrapper)
                this.meetings.add(MeetingWrapper(it, false))
            }
        }
        // Starting at the old size, for example 10 rows growing to 14, the 4 rows added are
        // announced as inserted.
        notifyItemRangeInserted(index, this.meetings.size - index)
    }

    fun addCollections(collections: List<MeetingWrapper>?) {
        collections?.let {
            meetings.addAll(it)
            notifyDataSetChanged()
        }
    }

    /**
     * The instant is converted to the device's zone before formatting, so the day shown follows
     * local time. A malformed string throws DateTimeParseException.
     */
    private fun formatDate(format: String, isoDateString: String?): String =
        DateTimeFormatter.ofPattern(format)
            .format(ZonedDateTime.parse(isoDateString).withZoneSameInstant(ZoneId.systemDefault()))


    inner class ContentViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val date = view.findViewById<TextView>(R.id.date)
        val candidate = view.findViewById<TextView>(R.id.candidate)
        val location = view.findViewById<TextView>(R.id.location)

        fun bind(meeting: Meeting) {
            view.setOnClickListener { onItemClickListener(meeting) }
            with(meeting) {

                // Only a non-empty completedOn is formatted. The at_date_label text is quoted in
                // the pattern so its letters print literally instead of being read as pattern
                // symbols.
                completedOn?.takeIf { it.isNullOrEmpty().not() }?.apply {

                    val atDate = Sydalio.getString(R.string.at_date_label, "")
                    Sydalio.setText(date, formatDate("MMM dd, yyyy '$atDate' HH:mm", this))
                }
                candidate.visibility = View.GONE
                // The location text is cleared first, so a recycled row for a meeting without an
                // address shows it blank.
                location.text = ""
                data?.address?.apply {
                    Sydalio.setText(location, this)
                }
            }



        }
    }

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.support.v4.R.id.title)
        fun bind(titleStr: String) {
            Sydalio.setText(title, titleStr)
        }
    }

}
