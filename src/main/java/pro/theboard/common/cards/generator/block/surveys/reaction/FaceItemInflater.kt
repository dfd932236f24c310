/*
 * Draws a row of face icons, one per answer item, all starting active, and marks a single chosen
 * face when one is clicked. buildLayout stores the row in lay; validate then redraws every face,
 * making only the clicked one active, and returns its uuid tag. The drawable is picked by
 * position, so a face's image is tied to its index rather than to the item.
 */
package pro.theboard.common.cards.generator.block.surveys.reaction

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.content.ItemContent

/**
 * Item inflater
 *
 */
class FaceItemInflater(
		private val context: Context
) : ReactionValidator {

    /**
     * Null until buildLayout runs; validate then returns an empty string without redrawing
     * anything.
     */
    private var lay: LinearLayout? = null
    private val itemSize = context.resources.getDimension(R.dimen.answer_button_height)

    override fun validate(id: Int): String{
        var value = ""
        this.lay?.also {
            for (i in 0 until it.childCount){
                val child = it.getChildAt(i)
                // Only one face can be active at a time; if id matches no child, every face
                // becomes inactive and the result stays empty.
                val isActive = id == child.id
                if (isActive) {
                    value = child.tag.toString()
                }
                (child as? ImageView)?.also {
                    invalidateChild(i, isActive, it)
                }
            }
        }
        return value
    }

    /**
     * Indexes 0 to 4 each have their own active and inactive face; a sixth or later item falls
     * back to the star drawables.
     */
    private fun invalidateChild(index: Int, active: Boolean, ib: ImageView){
        ib.setImageResource(if (active)
            when(index){
                0 -> R.drawable.ic_reaction_1_0_active
                1 -> R.drawable.ic_reaction_1_1_active
                2 -> R.drawable.ic_reaction_1_2_active
                3 -> R.drawable.ic_reaction_1_3_active
                4 -> R.drawable.ic_reaction_1_4_active
                else -> R.drawable.ic_card_rating_star
            }
        else
            when(index){
                0 -> R.drawable.ic_reaction_1_0_unactive
                1 -> R.drawable.ic_reaction_1_1_unactive
                2 -> R.drawable.ic_reaction_1_2_unactive
                3 -> R.drawable.ic_reaction_1_3_unactive
                4 -> R.drawable.ic_reaction_1_4_unactive
                else -> R.drawable.ic_card_rating_unstar
            }
        )
    }

    override fun buildLayout(items: List<ItemContent>, clickListener: View.OnClickListener?): View {
        lay = LayoutInflater.from(context).inflate(R.layout.rating_counter_layout, null) as LinearLayout
        lay!!.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
        val params = LinearLayout.LayoutParams(itemSize.toInt(), itemSize.toInt(), 1f)
        (0 until items.size).forEach { id ->
            getFaceIcon(id, true).also {
                // Unlike the star row, a null listener is set as it is rather than marking the
                // faces unclickable.
                it.setOnClickListener(clickListener)
                it.id = items[id].id
                it.tag = items[id].uuid
                it.layoutParams = params
                lay!!.addView(it)
            }
        }
        return lay!!
    }

    private fun getFaceIcon(index: Int, active: Boolean): View{
        ImageView(context).also {
            invalidateChild(index, active, it)
        }.also {
            return it
        }
    }
}
