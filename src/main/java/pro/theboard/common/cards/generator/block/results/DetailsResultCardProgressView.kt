/*
 * Draws a horizontal rounded bar whose filled length follows a percentage. onMeasure records the
 * sizes, and onLayout uses them to derive the cap radius and the background rectangle. Once
 * showResult has supplied a result, onLayout also derives the result rectangle. onDraw paints the
 * background shapes first and the result shapes on top. showResult triggers a new layout so the
 * geometry is recomputed, while setColor only repaints.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import pro.theboard.network.data.models.cards.content.ItemStatistic

class DetailsResultCardProgressView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var heightV: Int = 0
    private var widthV: Int = 0
    private var circleHeight: Int = 0
    private var startCircleX: Int = 0
    private var startCircleY: Int = 0
    private var endCircleX: Int = 0
    private var endCircleY: Int = 0
    private var sidePaddings: Int = 0
    private val bgPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.TRANSPARENT
        }
    }
    private val resultPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultsRect = Rect()
    private var results: ResultWrapper? = null
    private val bgRect = Rect()


    /**
     * Holds one option's label, count and percentage; the percentage is expected on a 0 to 100
     * scale, because onLayout divides it by 100.
     */
    data class ResultWrapper(
            val option: String? = "",
            val count: Int = 0,
            val percent: Float = 0f) {

        fun printPercent(): String {
            // Rounds to a whole number with no decimals; for example, 42.6 becomes "43%".
            val resGrade = java.lang.String.format("%.0f", percent)
            return "$resGrade%"
        }

        companion object {
            fun convertFromItemStatistic(itemsStatistic: ItemStatistic): ResultWrapper {
                return ResultWrapper(itemsStatistic.title, itemsStatistic.count, itemsStatistic.percentage)
            }
        }
    }

    fun showResult(result: ResultWrapper) {
        results = result
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        heightV = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        widthV = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The cap radius is half the measured height. For a 300x40 view the radius is 20, the
        // start cap is centred at (20, 20), the end cap is centred at x 280, and the background
        // runs from 10 to 280.
        circleHeight = heightV / 2
        val circleWidth = circleHeight
        startCircleX = circleWidth
        startCircleY = circleHeight

        endCircleX = widthV - circleWidth
        endCircleY = circleHeight
        sidePaddings = circleWidth / 2

        val bgWidth = endCircleX

        // The result bar is only updated once a result has been set
        results?.let { result ->
            val maxResultSize = bgWidth * 1f
            // The fill length scales that same background width, so 50% in the example gives a
            // right edge of 140, where the result's end cap is centred.
            val normalResult = (maxResultSize * (result.percent / 100)).toInt()

            resultsRect.apply {
                this.left = circleWidth
                this.top = 0
                this.right = normalResult
                this.bottom = heightV
            }
        }

        bgRect.apply {
            this.left = sidePaddings
            this.top = 0
            this.right = bgWidth
            this.bottom = heightV
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The background shapes use the transparent bgPaint and are drawn before the result
        // shapes, which cover them in the colour set by setColor.
        canvas?.drawCircle(startCircleX.toFloat(), startCircleY.toFloat(), circleHeight.toFloat(), bgPaint)
        canvas?.drawRect(bgRect, bgPaint)
        canvas?.drawCircle(bgRect.right.toFloat(), endCircleY.toFloat(), circleHeight.toFloat(), bgPaint)

        canvas?.drawCircle(startCircleX.toFloat(), startCircleY.toFloat(), circleHeight.toFloat(), resultPaint)
        canvas?.drawRect(resultsRect, resultPaint)
        canvas?.drawCircle(resultsRect.right.toFloat(), endCircleY.toFloat(), circleHeight.toFloat(), resultPaint)
    }

    fun setColor(color: Int) {
        resultPaint.color = color
        invalidate()
    }
}
