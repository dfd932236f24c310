/*
 * Lists leaderboard entries in the order given, one layout per row, and colours the row that
 * belongs to the signed-in account. addCollection appends rows and notifies only the new range.
 * bind fills in the rank, name, team and score, then picks one of two colour sets through
 * isAccount, which compares the row against the stored account settings.
 */
package pro.theboard.common.sdp_leaderboard.leaderboard

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.models.gamification.leaderboard.LeaderData
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.inflate

/**
 * Rows of the full leaderboard. team is shown in every row's team column; filterId is the
 * leaderboard kind (0 individuals, 1 regions, 2 candidates) and decides how the user's own row is
 * recognised and highlighted.
 */
class LeaderboardAdapter(private val context: Context, private val team: String, private val filterId: Int) :
    RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    private val leaders: MutableList<LeaderData> = mutableListOf()

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(container.inflate(R.layout.item_sdp_leaderboard))
    }

    override fun getItemCount() = leaders.size

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        vh.bind(leaders[position])
    }

    fun clear() {
        leaders.clear()
    }

    fun addCollection(collection: List<LeaderData>) {
        val index = leaders.size
        leaders.addAll(collection)
        // Only the new range is announced. For example, with 20 rows present, a page of 20
        // notifies positions 20 to 39.
        notifyItemRangeInserted(index, collection.size)
    }

    /**
     * Reads the account settings on every call. Kind 0 compares the player id, and kind 1 compares
     * the row id with the region name, both case-sensitively. Kind 2 compares the team name and
     * ignores case. Any other kind never matches.
     */
    private fun isAccount(item: LeaderData): Boolean {
        val accountSettings = Account.getAccountSettings()
        return when (filterId) {
            0 -> item.player.equals(accountSettings.getPlayerId(), false)
            1 -> item.id.equals(accountSettings.getRegionName(), false)
            2 -> item.name.equals(accountSettings.getGamificationProfile()?.team?.name, true)
            else -> false
        }
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val place: TextView = view.findViewById(R.id.leaderBoardPlace)
        private val name: TextView = view.findViewById(R.id.name)
        private val teamName: TextView = view.findViewById(R.id.team)
        private val meetingCount: TextView = view.findViewById(R.id.meetingCount)
        private val meetingTag: TextView = view.findViewById(R.id.meetingTag)

        fun bind(item: LeaderData) {
            Sydalio.setText(place, item.rank.toString())
            // A name that is null, empty or only whitespace is shown as the anonymous player
            // string.
            Sydalio.setText(name, if (item.name?.trim().isNullOrEmpty())
                Sydalio.getString(R.string.leaderboard_home_leaderboard_list_anonymous_player, "")
            else item.name)
            Sydalio.setText(teamName, team)
            Sydalio.setText(meetingCount, item.score)

            // The user's own row is drawn in white on the application colour.
            if (isAccount(item)) {
                // Both branches set every colour, because a recycled view may still carry the
                // other colour set from its previous row.
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.application_color))
                place.setTextColor(Color.WHITE)
                name.setTextColor(Color.WHITE)
                meetingCount.setTextColor(Color.WHITE)
                teamName.setTextColor(Color.WHITE)
                meetingTag.setTextColor(Color.WHITE)
            } else {
                // In ordinary rows the team and tag are grey, while the rank, name and score stay
                // black.
                val colorRes = ContextCompat.getColor(context, R.color.c7c7cc)
                view.setBackgroundColor(Color.TRANSPARENT)
                place.setTextColor(Color.BLACK)
                name.setTextColor(Color.BLACK)
                meetingCount.setTextColor(Color.BLACK)
                teamName.setTextColor(colorRes)
                meetingTag.setTextColor(colorRes)
            }
        }
    }
}
