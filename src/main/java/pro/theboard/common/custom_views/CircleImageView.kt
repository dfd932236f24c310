/*
 * Clips an ImageView's drawing to a circle. Each measure rebuilds the clip path, and onDraw
 * applies it before the image is drawn. A 200 by 100 view gets a circle centred at (100, 50) with
 * radius 50.
 */
package pro.theboard.common.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/**
 * Draws its image clipped to the largest circle centred in the view.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val height = measuredHeight
        val width = measuredWidth
        clipPath.reset()
        clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas?) {
        // The clip must come before super.onDraw, which draws the image.
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
