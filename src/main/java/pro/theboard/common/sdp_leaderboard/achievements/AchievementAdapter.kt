/*
 * Shows achievements as one flat list that mixes header rows and achievement rows. A flag on each
 * entry picks its row type: getItemViewType reads the flag, onCreateViewHolder inflates the
 * matching layout and onBindViewHolder casts the wrapped value to the type the flag promises. The
 * list only changes in two ways: addAchievements appends entries and clearAll drops them all.
 */
package pro.theboard.common.sdp_leaderboard.achievements

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import com.squareup.picasso.Picasso

import pro.theboard.network.data.models.gamification.achievement.Achievement
import pro.theboard.utils.extensions.inflate

/**
 * Achievements under section headers. Header rows hold their title String, the other rows an
 * Achievement.
 */
class AchievementAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        private const val SECTION = 0
        private const val CONTENT = 1
    }

    /**
     * Rows in display order, exactly as appended; adapter positions index straight into this list.
     */
    private val achievements: MutableList<AchievementWrapper> = mutableListOf()

    /**
     * value holds the header String when isHeader is true, and an Achievement otherwise.
     */
    data class AchievementWrapper(val value: Any, val isHeader: Boolean)

    override fun getItemViewType(position: Int): Int {
        return if (achievements[position].isHeader) SECTION else CONTENT
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SECTION) {
            SectionViewHolder(container.inflate(R.layout.item_achievements_section))
        } else {
            ContentViewHolder(container.inflate(R.layout.item_achievement))
        }
    }

    override fun getItemCount(): Int = achievements.size

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val item = achievements[position]
        when (getItemViewType(position)) {
            // The casts depend on isHeader matching the value's type, so a mismatched wrapper
            // throws ClassCastException here.
            SECTION -> (vh as SectionViewHolder).bind(item.value as String)
            CONTENT -> (vh as ContentViewHolder).bind(item.value as Achievement)
        }
    }

    fun clearAll() {
        achievements.clear()
        notifyDataSetChanged()
    }

    fun addAchievements(items: List<AchievementWrapper>) {
        val index = achievements.size
        achievements.addAll(items)
        // Only the appended range is announced, so existing rows are not rebound. For example,
        // with 3 rows present and 2 added, positions 3 and 4 are notified.
        notifyItemRangeInserted(index, items.size)
    }

    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)

        fun bind(achievement: Achievement) {
            Sydalio.setText(title, achievement.name)
            Sydalio.setText(description, achievement.description)

            // Without an image the placeholder stays.
            if (achievement.imgUrl.isNullOrEmpty()) {
                icon.setImageResource(R.drawable.achievements_placeholder)
            } else {
                // The placeholder covers the view while the image loads, so a recycled row does
                // not show the previous achievement's image in the meantime.
                Picasso.get().load(achievement.imgUrl).noFade().placeholder(R.drawable.achievements_placeholder).into(icon)
            }
        }
    }

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)

        fun bind(titleStr: String) {
            Sydalio.setText(title, titleStr)
        }
    }
}
