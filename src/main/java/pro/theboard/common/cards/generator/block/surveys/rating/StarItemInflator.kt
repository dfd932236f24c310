/*
 * Draws a horizontal row of star icons, one per answer item, and tracks which star the user
 * picked. buildLayout must run first: it stores the row in lay, and validate and reset act only on
 * that stored row, doing nothing before it exists. validate redraws the stars up to the clicked
 * one as active and reports the clicked item's uuid and index.
 */
package pro.theboard.common.cards.generator.block.surveys.rating

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.content.ItemContent

/**
 * Star item inflater
 *
 */

class StarItemInflator(
		private val context: Context,
		private val answer: RatingValue? = null
) : RatingValidator{

    /**
     * Row built by the latest buildLayout call; while null, validate returns ("", -1) and reset
     * does nothing.
     */
    private var lay: LinearLayout? = null
    private val itemSize = context.resources.getDimension(R.dimen.answer_button_height)

    /**
     * Example: five stars, click on the third, so indexes 0 to 2 are drawn active, 3 and 4
     * inactive, and the result is (third item's uuid, 2); if no child matches id the result stays
     * ("", -1).
     */
    override fun validate(id: Int): RatingValue{
        var value = ""
        var position = -1
        this.lay?.let {
            var found = false
            (0 until it.childCount).forEach { index ->
                (it.getChildAt(index) as ImageView).also { child ->
                    // stars up to and including the clicked one stay active
                    invalidateChild(!found, child)
                    if (id == child.id){
                        found = true
                        value = child.tag.toString()
                        position = index
                    }
                }
            }
        }
        return RatingValue(value, position)
    }

    override fun buildLayout(items: List<ItemContent>, clickListener: View.OnClickListener?): View {
        lay = LayoutInflater.from(context).inflate(R.layout.rating_counter_layout, null) as LinearLayout
        lay!!.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
        val params = LinearLayout.LayoutParams(itemSize.toInt(), itemSize.toInt(), 1f)
        (0 until items.size).forEach { id ->
            getStarIcon(answer?.position?:-1 >= id).also {
                // The initial state above is (answer position or -1) >= id, so with no prior
                // answer every star starts inactive and with position 2 the first three start
                // active; without a listener the stars cannot be clicked.
                if (clickListener != null) it.setOnClickListener(clickListener) else it.isClickable = false
                it.id = items[id].id
                it.tag = items[id].uuid
                it.layoutParams = params
                lay!!.addView(it)
            }
        }
        return lay!!
    }

    private fun getStarIcon(active: Boolean): View{
        ImageView(context).also {
            invalidateChild(active, it)
        }.also {
            return it
        }
    }

    private fun invalidateChild(active: Boolean, child: ImageView){
        child.setImageResource(if (!active) R.drawable.ic_card_rating_unstar else R.drawable.ic_card_rating_star)
    }

    override fun reset() {
        val childsNum = this.lay?.childCount?:0
        (0 until childsNum).forEach { id ->
            (this.lay?.getChildAt(id) as ImageView?)?.also {
                invalidateChild(false, it)
            }
        }
    }
}
