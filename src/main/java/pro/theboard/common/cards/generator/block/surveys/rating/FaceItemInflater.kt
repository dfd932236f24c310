/*
 * Builds a horizontal row of face icons for a rating survey and keeps each icon's active or
 * inactive image in step with the chosen item. buildLayout must run first: it inflates the row,
 * stores it in lay and adds one ImageView per item, using the item's id as view id and its uuid as
 * tag. validate and reset then walk that stored row and redraw the icons. Before buildLayout they
 * find no row, so validate reports position -1 and reset does nothing.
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
 * @param context context of the app
 */
internal class FaceItemInflater(private val context: Context, private val answer: RatingValue? = null) : RatingValidator {

    /**
     * Row built by buildLayout; it stays null until then, so every other method reaches it through
     * a safe call.
     */
    private var lay: LinearLayout? = null
    private val itemSize = context.resources.getDimension(R.dimen.answer_button_height)

    override fun validate(id: Int): RatingValue {
        var tag = ""
        var position = -1
        lay?.let {
            for (i in 0 until it.childCount) {
                val child = lay!!.getChildAt(i)
                // If several children share the id, the last one wins, but every icon is still
                // redrawn, so all matching icons show active and the rest inactive.
                val isValidId = id == child.id
                if (isValidId) {
                    tag = child.tag.toString()
                    // Every child is an ImageView, so the child index equals the item index.
                    position = i
                }
                if (child is ImageView) {
                    invalidateChild(i, isValidId, child)
                }
            }
        }
        return RatingValue(tag, position)
    }

    override fun buildLayout(items: List<ItemContent>, clickListener: View.OnClickListener?): View {
        lay = LayoutInflater.from(context).inflate(R.layout.rating_counter_layout, null) as LinearLayout
        lay!!.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
        // Each icon asks for an itemSize square with weight 1, so any extra row width is shared
        // equally among the icons.
        val params = LinearLayout.LayoutParams(itemSize.toInt(), itemSize.toInt(), 1.0f)

        (0 until items.size).forEach { i ->
            val rate = answer?.position == i
            // An icon starts active only when the preset answer's position equals this index; with
            // no answer, none is active.
            val item = getFaceIcon(i, rate).also {
                if (clickListener != null)
                    it.setOnClickListener(clickListener)
                else
                    it.isClickable = false
                it.id = items[i].id
                it.tag = items[i].uuid
                it.layoutParams = params
            }
            lay!!.addView(item)
        }
        return lay!!
    }

    private fun getFaceIcon(index: Int, active: Boolean): View {
        return ImageView(context).also { invalidateChild(index, active, it) }
    }

    private fun invalidateChild(index: Int, active: Boolean, ib: ImageView) {
        ib.setImageResource(
                if (active) {
                    // Distinct faces exist for indexes 0 to 4; any higher index falls back to a
                    // generic star image.
                    when (index) {
                        0 -> R.drawable.ic_rating_1_0_active
                        1 -> R.drawable.ic_rating_1_1_active
                        2 -> R.drawable.ic_rating_1_2_active
                        3 -> R.drawable.ic_rating_1_3_active
                        4 -> R.drawable.ic_rating_1_4_active
                        else -> R.drawable.ic_card_rating_star
                    }
                } else {
                    when (index) {
                        0 -> R.drawable.ic_rating_1_0_unactive
                        1 -> R.drawable.ic_rating_1_1_unactive
                        2 -> R.drawable.ic_rating_1_2_unactive
                        3 -> R.drawable.ic_rating_1_3_unactive
                        4 -> R.drawable.ic_rating_1_4_unactive
                        else -> R.drawable.ic_card_rating_unstar
                    }
                }
        )
    }

    /**
     * Redraws every child as inactive; the cast relies on the row holding only the ImageViews
     * added by buildLayout.
     */
    override fun reset() = (0 until (lay?.childCount ?: 0))
            .forEach { i -> lay?.getChildAt(i)?.run { invalidateChild(i, false, this as ImageView) } }
}
