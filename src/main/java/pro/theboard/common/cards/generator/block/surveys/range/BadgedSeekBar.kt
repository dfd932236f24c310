/*
 * A custom View that prepares three anti-aliased paints sharing the application color at rising
 * opacity, plus a height read from a dimension resource; its draw passes straight to the base
 * View.
 */
package pro.theboard.common.cards.generator.block.surveys.range

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import com.lapioworks.cards.R

class BadgedSeekBar(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val resultPaint_0 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_1 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_2 = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * getDimension converts the resource to pixels for the current screen density, returned as a
     * Float.
     */
    private val progressHeight = context.resources.getDimension(R.dimen.application_margin)

    init {
        resultPaint_0.color = ContextCompat.getColor(context, R.color.application_color)
        // Alpha runs from 0 to 255, so 33, 100 and 255 give about 13%, 39% and full opacity of the
        // same color.
        resultPaint_0.alpha = 33
        resultPaint_1.color = ContextCompat.getColor(context, R.color.application_color)
        resultPaint_1.alpha = 100
        resultPaint_2.color = ContextCompat.getColor(context, R.color.application_color)
        resultPaint_2.alpha = 255
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }
}
