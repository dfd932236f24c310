/*
 * Builds a horizontal row of numbered buttons for a rating survey, with thin divider views between
 * them, and highlights the chosen button. buildLayout inflates the row into lay, gives it full
 * width and a top margin, then inflateLayout adds buttons labelled 1 to n. Each button takes its
 * item's id as view id and its uuid as tag. validate and reset later walk that same row and
 * restyle only the Button children, skipping the dividers. Until buildLayout has run, they find no
 * row.
 */
package pro.theboard.common.cards.generator.block.surveys.rating

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.content.ItemContent

/**
 * @param context context of the app
 */
internal class NumberItemInflator(private val context: Context, private val answer: RatingValue? = null) : RatingValidator {


    private var lay: LinearLayout? = null
    private val itemSize = context.resources.getDimension(R.dimen.reaction_number_button_height)
    private val dividerWidth = context.resources.getDimension(R.dimen.divider_height).toInt()
    private val dividerHeight = context.resources.getDimension(R.dimen.reaction_number_divider_height).toInt()

    override fun validate(id: Int): RatingValue {
        var tag = ""
        var position = -1
        lay?.let {
            // Counts the buttons seen so far, so the reported position is the item index, not the
            // child index. In a row of button, divider, button, divider, button, clicking child 2
            // gives position 1.
            var counter = -1
            (0 until it.childCount).forEach { i ->
                val child = lay!!.getChildAt(i)
                val isButton = child is Button
                if (isButton)
                    counter++

                val isValidId = id == child.id
                if (isValidId) {
                    tag = child.tag.toString()
                    position = counter
                }
                // Every button is restyled on each call, so the previously chosen one is switched
                // back off.
                if (child is Button) {
                    invalidateChild(isValidId, child)
                }
            }

        }
        return RatingValue(tag, position)
    }

    override fun buildLayout(items: List<ItemContent>, clickListener: View.OnClickListener?): View {
        lay = LayoutInflater.from(context).inflate(R.layout.rating_counter_layout, null) as LinearLayout
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row fills its parent's width and
        // wraps its height.
        val params = FrameLayout.LayoutParams(-1, -2)
        params.topMargin = context.resources.getDimension(R.dimen.card_elevation).toInt()
        lay!!.layoutParams = params


        return inflateLayout(items, clickListener)
    }

    private fun inflateLayout(items: List<ItemContent>, clickListener: View.OnClickListener?): View {
        val buttonsParams = LinearLayout.LayoutParams(itemSize.toInt(), itemSize.toInt(), 1.0f).apply { gravity = Gravity.CENTER_VERTICAL }
        val dividerParams = LinearLayout.LayoutParams(dividerWidth, dividerHeight).apply { gravity = Gravity.CENTER_VERTICAL }

        (items.indices).forEach { i ->
            val rate = answer?.position == i
            val item = getNumberIcon(i, rate).also {
                if (clickListener != null)
                    it.setOnClickListener(clickListener)
                else
                    it.isClickable = false
                it.setBackgroundResource(R.drawable.share_normal_shape)
                it.id = items[i].id
                it.tag = items[i].uuid
                it.layoutParams = buttonsParams
                it.setPadding(0, 0, 0, 0)
            }
            lay!!.addView(item)
            // Dividers go only between neighbours, so n items yield n - 1 dividers and 2n - 1
            // children in total.
            if (i + 1 < items.size) {
                // Each divider is a plain View with id -1, no tag and the disabled colour as
                // background, sized by dividerParams.
                val divider = View(context).also { d ->
                    d.id = -1
                    d.setBackgroundResource(R.color.disable_color)
                    d.layoutParams = dividerParams
                }
                lay!!.addView(divider)
            }
        }

        return lay!!
    }

    private fun getNumberIcon(position: Int, active: Boolean): View {
        return Button(context).also {
            // Clearing the state list animator drops the default press elevation animation. The
            // transparent tint lets the background shape set in inflateLayout show through.
            it.stateListAnimator = null
            it.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
            it.setTextColor(Color.WHITE)
            it.setTypeface(null, Typeface.BOLD)
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f)
            // Labels are one-based, so item index 0 reads 1.
            Sydalio.setText(it, (position + 1).toString())
            invalidateChild(active, it)
        }
    }

    /**
     * Active buttons get a white fill with text in the application colour; inactive ones get a
     * transparent fill with white text. If btn is null, nothing changes.
     */
    private fun invalidateChild(active: Boolean, btn: Button? = null) {
        if (active) {
            btn?.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.white)
            btn?.setTextColor(ContextCompat.getColor(context, R.color.application_color))
        } else {
            btn?.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
            btn?.setTextColor(Color.WHITE)
        }
    }

    /**
     * Sets every button back to inactive and leaves dividers and any other non-Button children
     * untouched.
     */
    override fun reset() = (0 until (lay?.childCount ?: 0))
            .forEach { i ->
                val btn: View? = lay?.getChildAt(i)
                if (btn != null && btn is Button) {
                    invalidateChild(false, btn)
                }
            }
}
