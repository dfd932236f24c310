/*
 * Builds the view that shows reaction results as a set of face icons, one for each statistics
 * item. buildLayout inflates a container, then adds to it, for each item, either a vertical column
 * with the face and its count bubble (for INSTANT status) or a lone face icon that is active only
 * when the user answered. invalidateChild chooses the drawable from the item's position, and the
 * other private helpers create the individual views. The lay field holds the container from the
 * latest buildLayout call.
 */
package pro.theboard.common.cards.generator.block.results.reaction

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus

/**
 * Serves as the ReactionValidator for reaction result blocks; the context supplies dimensions,
 * drawables and new views.
 */
internal class FaceItemInflater(private val context: Context) : ReactionValidator {

    /**
     * Kept as a float and turned into an int each time it sets an icon height.
     */
    private val itemSize = context.resources.getDimension(R.dimen.reaction_result_icon_height)
    private val sideMargin = context.resources.getDimension(R.dimen.corner_radius).toInt()
    private val counterMargin =
            context.resources.getDimension(R.dimen.half_application_margin).toInt()
    /**
     * Replaced by each buildLayout call and read only inside it, so a second call leaves the first
     * returned view untouched.
     */
    private var lay: LinearLayout? = null

    /**
     * Positions 0 to 4 map to five face drawables in an active or unactive variant; any other
     * position, e.g. 5, falls back to the filled or empty rating star.
     */
    private fun invalidateChild(idx: Int, isActive: Boolean, ib: ImageView) {
        ib.setImageResource(
                if (isActive) when (idx) {
                    0 -> R.drawable.ic_reaction_1_0_active
                    1 -> R.drawable.ic_reaction_1_1_active
                    2 -> R.drawable.ic_reaction_1_2_active
                    3 -> R.drawable.ic_reaction_1_3_active
                    4 -> R.drawable.ic_reaction_1_4_active
                    else -> R.drawable.ic_card_rating_star
                } else  when (idx) {
                    0 -> R.drawable.ic_reaction_1_0_unactive
                    1 -> R.drawable.ic_reaction_1_1_unactive
                    2 -> R.drawable.ic_reaction_1_2_unactive
                    3 -> R.drawable.ic_reaction_1_3_unactive
                    4 -> R.drawable.ic_reaction_1_4_unactive
                    else -> R.drawable.ic_card_rating_unstar
                }
        )
    }

    override fun buildLayout(items: List<ItemStatistic>, status: CardStatisticStatus,
                             clickListener: View.OnClickListener?): View {
        // Inflated with no parent, so the caller is responsible for attaching the returned view.
        lay = LayoutInflater.from(context).inflate(R.layout.rating_counter_layout, null) as LinearLayout
        lay!!.backgroundTintList = ContextCompat.getColorStateList(
                context, android.R.color.transparent)
        // True only for INSTANT; every other status takes the lone-icon path.
        val itemStatus = status == CardStatisticStatus.INSTANT
        // A single params object is shared by every icon added in the loop; outside INSTANT it
        // also carries weight 1f, so the icons split the container's space evenly.
        val params = if (itemStatus) {
            LinearLayout.LayoutParams(MATCH_PARENT, itemSize.toInt())
        } else {
            LinearLayout.LayoutParams(MATCH_PARENT, itemSize.toInt(), 1f)
        }

        items.forEachIndexed { idx, item ->
            val isActive = item.answerUser != null
            if (itemStatus) {
                // Instant results: every face is active and shows its counter below
                val sublayout = getFaceContainer()
                val counter = getCounter(item, true)
                val icon = getFaceIcon(idx, true)
                sublayout.addView(icon)
                sublayout.addView(counter)
                icon.layoutParams = params
                lay!!.addView(sublayout)
            } else {
                // This writes to the shared params object, so all icons get the same top margin;
                // setting it on each pass gives the same value every time.
                params.topMargin = context.resources.getDimension(R.dimen.application_margin).toInt()
                val icon = getFaceIcon(idx, isActive)
                icon.layoutParams = params
                lay!!.addView(icon)
            }
        }

        return lay!!
    }

    /**
     * Shows the item's count, e.g. 12 as "12", in a grey oval placed sideMargin below the icon,
     * with counterMargin padding on both sides; the application colour is applied only when
     * isActive is true.
     */
    private fun getCounter(item: ItemStatistic, isActive: Boolean): TextView {
        return TextView(context).apply {
            val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            with(params) {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = sideMargin
            }
            setPadding(counterMargin, 0, counterMargin, 0)
            layoutParams = params
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.grey_shape_oval)
            Sydalio.setText(this, "${item.count}")
            if (isActive) {
                setTextColor(ContextCompat.getColorStateList(context, R.color.application_color))
            }
        }
    }

    /**
     * Weight 1f and side margins of sideMargin let each face column in the INSTANT layout take an
     * equal share of the row.
     */
    private fun getFaceContainer(): LinearLayout {
        return LinearLayout(context).apply {
            val lParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1f)
                    .also {
                        it.marginStart = sideMargin
                        it.marginEnd = sideMargin
                    }
            layoutParams = lParams
            orientation = LinearLayout.VERTICAL
        }
    }

    private fun getFaceIcon(idx: Int, isActive: Boolean): View {
        return ImageView(context).apply {
            invalidateChild(idx, isActive, this)
        }
    }

    /**
     * Returns an empty string for every id.
     */
    override fun validate(id: Int): String = ""

}
