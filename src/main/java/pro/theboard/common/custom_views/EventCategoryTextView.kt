/*
 * Gives a category label a translucent rounded-rectangle background tinted from its own background
 * color. After every layout pass, updateAlpha replaces the background with a new GradientDrawable,
 * and no other state is kept.
 */
package pro.theboard.common.custom_views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.widget.TextView

import com.lapioworks.cards.R

/**
 * This view based on background color calculates color with alpha 50 (out of 255).
 * Then put it into background as rounded square.
 */
class EventCategoryTextView : TextView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateAlpha()
    }

    /**
     * Takes the tint from the current background only when it is a ColorDrawable, otherwise from
     * the event_category_color resource. A background replaced by an earlier pass is a
     * GradientDrawable, so later passes use the resource color.
     */
    private fun updateAlpha() {
        var color = ContextCompat.getColor(context, R.color.event_category_color)
        background?.let {
            if (it is ColorDrawable) {
                color = it.color
            }
        }
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.setColor(ColorUtils.setAlphaComponent(color, 50))
        gradientDrawable.cornerRadius = resources.getDimension(R.dimen.corner_radius)
        background = gradientDrawable
    }
}
