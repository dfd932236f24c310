/*
 * Lists gamification levels in a RecyclerView, each row showing the level name in its colour, its
 * points threshold and a progress bar measured against the player's currentLevelValue.
 * addCollection sorts levels by ordinal and appends them. onBindViewHolder compares each level's
 * points with the previous row's to choose a full, partial or dimmed row.
 */
package pro.theboard.common.sdp_leaderboard.ranking

import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.models.gamification.player.Level
import pro.theboard.utils.extensions.inflate

class RankingAdapter(val currentLevelValue : Int = 0) : RecyclerView.Adapter<RankingAdapter.ViewHolder>() {
    private val statuses: MutableList<Level> = mutableListOf<Level>()
    /**
     * Hint text loaded on the first bind, then reused after each points count.
     */
    private var meetingTag: String? = null

    override fun onCreateViewHolder(container: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(container.inflate(R.layout.ranking_item))
    }

    override fun getItemCount() = statuses.size

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        if (meetingTag == null) {
            meetingTag = Sydalio.getString(R.string.leaderboard_home_meetings_hint_text,"")
        }
        vh.bind(statuses[position])

        val points = statuses[position].requirement?.points ?: 0
        // Points required by the previous level
        val parentPoints: Int = if (position > 0) { statuses[position - 1].requirement?.points ?: 0 } else { 0 }

        // Zero-point levels hide the points text but keep its space.
        vh.desciption.visibility = if (points == 0) View.INVISIBLE else View.VISIBLE
        Sydalio.setText(vh.desciption, "$points $meetingTag")

        // Level already passed: the bar is drawn full at the player's own value.
        if (currentLevelValue > points) {

            vh.progressView.max = currentLevelValue
            vh.progressView.setProgress(currentLevelValue)
            vh.view.alpha = 1f
        } else if (parentPoints + 1 > currentLevelValue || points < currentLevelValue) {

            // A first level needing no points shows full even when the value is 0.
            if (position == 0 && points == 0 && parentPoints == 0) {
                vh.progressView.max = 1
                vh.progressView.setProgress(1)
                vh.view.alpha = 1f
            } else {
                vh.progressView.setProgress(0)
                vh.view.alpha = 0.5f
            }
        } else {
            vh.progressView.max = points
            vh.progressView.setProgress(currentLevelValue)
            vh.view.alpha = 1f
        }
    }

    /**
     * No notify call, so rows refresh only on the next addCollection.
     */
    fun clear() {
        statuses.clear()
    }

    /**
     * Null is ignored. Sorting covers only this batch, so earlier levels stay ahead of it.
     */
    fun addCollection(levels: List<Level>?) {
        if (levels != null) {
            val sorted = levels.sortedBy { it.ordinal }
            statuses.addAll(sorted)
            notifyDataSetChanged()
        }
    }

    class ViewHolder(val view : View) : RecyclerView.ViewHolder(view) {

        val title = view.findViewById<TextView>(android.support.v4.R.id.title)
        val desciption = view.findViewById<TextView>(R.id.description)
        val progressView = view.findViewById<ProgressBar>(R.id.userProgress)

        fun bind(item: Level) {
            val color = item.color
            Sydalio.setText(title, item.name ?: "")
            title.setTextColor(color)

            // Tints the bar with the level's colour.
            progressView.progressDrawable.setColorFilter(color, PorterDuff.Mode.OVERLAY)
        }
    }
}
