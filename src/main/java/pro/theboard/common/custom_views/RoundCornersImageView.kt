/*
 * Draws an image clipped to a rectangle with rounded corners. onMeasure rebuilds the shared
 * clipPath for the new size, and onDraw clips the canvas to it before the ImageView draws, so the
 * path only has a shape after a measure pass.
 */
package pro.theboard.common.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.lapioworks.cards.R

class RoundCornersImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    private val radius = resources.getDimension(R.dimen.corner_radius)
    private val clipPath = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Sizes come from the measure specs through getDefaultSize, not from the measured
        // dimensions that super has just set.
        val height = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val rect = RectF(0f, .0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
