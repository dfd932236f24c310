/*
 * Shows a list of teams in a RecyclerView that the user can filter by name and select one row
 * from. addCollecton fills the master list and preselects teams whose name equals candidateName.
 * The filter builds a subset of the same wrapper objects, so a selection flag set through either
 * list shows in both. A tap in ViewHolder first notifies the listener and then calls selectItem,
 * and getSelectedItem reads the selection from the master list.
 */
package pro.theboard.common.sdp_leaderboard.user_candidates

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import pro.theboard.network.data.models.gamification.player.Team

class CandidatesAdapter(context: Context, val candidateName: String? = "", val onCandidateClickListener: OnCandidateClickListener? = null) : RecyclerView.Adapter<CandidatesAdapter.ViewHolder>(), Filterable {

    /**
     * candidate may be null, and such a row shows an empty name and matches a filter only through
     * the empty string.
     */
    data class CandidateWrapper(val candidate: Team?, var isSelected: Boolean = false)

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val candidates: ArrayList<CandidateWrapper> = ArrayList()
    private var filteredCandidates: ArrayList<CandidateWrapper> = ArrayList()

    override fun onCreateViewHolder(container: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(this.layoutInflater.inflate(R.layout.candidate_item, container, false), this.onCandidateClickListener)
    }

    override fun getItemCount(): Int {
        // The count follows the filtered list, but it is zero whenever the master list is empty.
        return if (!this.candidates.isEmpty()) this.filteredCandidates.size else 0
    }

    fun getSelectedItem(): Team? {
        // This searches the master list, so a selected team hidden by the current filter is still
        // returned; it returns null when nothing is selected.
        return candidates.firstOrNull { it.isSelected}?.candidate
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // position indexes the filtered list, not the master list.
        val isSeelected = this.filteredCandidates[position].isSelected
        val candidate = this.filteredCandidates[position].candidate

        if (isSeelected) {
            vh.candidateName.setTypeface(null, Typeface.BOLD)
            vh.candidateName.setTextColor(Color.BLACK)
            vh.doneIcon.visibility = View.VISIBLE
        } else {
            vh.candidateName.setTypeface(null, Typeface.NORMAL)
            vh.candidateName.setTextColor(ContextCompat.getColor(vh.candidateName.context, R.color.no_feed_disabled_text))
            vh.doneIcon.visibility = View.INVISIBLE
        }
        Sydalio.setText(vh.candidateName, candidate?.name ?: "")
        // Stored so the click handler can pass the tapped filtered-list index to selectItem; it
        // stays -1 until the holder is bound.
        vh.positionItem = position
    }

    /**
     * Toggles the item at the given position and clears every other selection.
     */
    fun selectItem(position: Int) {
        // The flag is read before clearing, so tapping the selected row turns it off (true,
        // cleared, then set to false), while tapping another row selects only that row.
        val isSelected = this.filteredCandidates[position].isSelected
        // Every row is cleared, including rows hidden by the current filter.
        for (wrapper in this.candidates) {
            wrapper.isSelected = false
        }
        this.filteredCandidates[position].isSelected = !isSelected
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val result: ArrayList<CandidateWrapper>
                // An empty query copies the whole master list. Otherwise the match is a
                // case-insensitive substring test, so "EA" matches "Team A".
                if (charString.isEmpty()) {
                    result = ArrayList(candidates)
                } else {
                    val filteredList = ArrayList<CandidateWrapper>()
                    for (candidate in candidates) {
                        if ((candidate.candidate?.name ?: "").toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(candidate)
                        }
                    }
                    result = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Android runs performFiltering on a worker thread and publishResults on the UI
                // thread, so the list is swapped only here.
                filteredCandidates = filterResults.values as ArrayList<CandidateWrapper>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * New teams are appended to the existing master list without clearing it, so repeated calls
     * add duplicates. The filtered list is then rebuilt from the whole master list, which drops
     * any active filter; passing null only does that reset.
     */
    fun addCollecton(values: List<Team>?) {

        if (values != null) {
            for (name in values) {
                val candidate = CandidateWrapper(name)
                // The match is exact and case-sensitive, and every team with that name is marked,
                // so several rows can start out selected.
                if (name.name.equals(candidateName)) {
                    candidate.isSelected = true
                }
                candidates.add(candidate)
            }
        }
        this.filteredCandidates.clear()
        this.filteredCandidates.addAll(candidates)
        notifyDataSetChanged()
    }

    interface OnCandidateClickListener {
        fun onCandidateClick(positionItem: Int)
    }

    /**
     * Declared inner so the click handler can call the adapter's selectItem.
     */
    inner class ViewHolder(view: View, onCandidateClickListener: OnCandidateClickListener?) : RecyclerView.ViewHolder(view) {
        val candidateName: TextView = view.findViewById(R.id.candidateName)
        val doneIcon: ImageView = view.findViewById(R.id.doneIcon)
        var positionItem = -1


        init {
            view.setOnClickListener {
                // The listener runs before selectItem, so during the callback the adapter still
                // holds the previous selection.
                onCandidateClickListener?.onCandidateClick(positionItem)
                selectItem(positionItem)
            }
        }

    }
}
