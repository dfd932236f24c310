/*
 * Draws a horizontal bar with rounded ends that shows how votes split across options, with one
 * colour per option. A caller passes results to showResults, which resets the tie-tracking state,
 * keeps the non-zero entries sorted by count in descending order, and asks for a new layout.
 * onMeasure stores the size, onLayout turns each percent into a rectangle, and onDraw paints a
 * grey track and then the coloured segments over it. hasSingleVariant, topOption and
 * topOptionCount are shared across these steps and decide whether one segment or all segments are
 * drawn.
 */
package pro.theboard.common.home.cards

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.lapioworks.cards.R
import pro.theboard.network.data.models.cards.content.ItemStatistic

class ResultCardProgressView
@JvmOverloads constructor(context: Context,
                          attrs: AttributeSet? = null,
                          defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // Horizontal inset of the grey track's left edge, set to half of circleHeight in onLayout.
    private var sidePaddings: Int = 0
    private var endCircleX: Int = 0
    private var endCircleY: Int = 0
    private var widthV = 0
    private var heightV = 0
    // Half the view height, used both as the radius of the end caps and as the x of the first
    // segment.
    private var circleHeight: Int = 0
    private var startCircleX: Int = 0
    private var startCircleY: Int = 0
    private var needShowAllResults: Boolean = false
    private var topOptionCount: Int = 0
    private var topOption: ResultWrapper? = null
    // True only when exactly one entry holds the highest count and not all results are being
    // shown; onLayout and onDraw then draw a single segment.
    private var hasSingleVariant = true

    private val results = mutableListOf<ResultWrapper>()

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_0 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_1 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_2 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_3 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_4 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_5 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_6 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_7 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_8 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resultPaint_9 = Paint(Paint.ANTI_ALIAS_FLAG)
    // Rebuilt on every layout, with one rectangle per entry in results, or one rectangle in the
    // single-variant case.
    private val resultsRect = mutableListOf<Rect>()
    private val bgRect = Rect()

    init {
        bgPaint.color = ContextCompat.getColor(context, R.color.profile_divider)
        // The array can hold more than ten colours, but retrieveProgressPaint wraps at ten, so the
        // colour at index 10 overwrites the colour set at index 0.
        val typedArray = context.resources.obtainTypedArray(R.array.cart_colors)
        for (index in 0 until typedArray.length()) {
            retrieveProgressPaint(index).color = typedArray.getColor(index, 0)
        }
        typedArray.recycle()
    }

    // Returns the colour at the given position of the array, or 0 when the position is outside it.
    fun getUserChoiceColor(position: Int): Int {
        val typedArray = context.resources.obtainTypedArray(R.array.cart_colors)
        for (index in 0 until typedArray.length()) {
            if (position == index) {
                return typedArray.getColor(index, 0)
            }
        }
        return 0
    }

    // Counts are compared with a running maximum. For counts 3, 5, 5 the value 3 becomes the top
    // with a count of 1, the first 5 replaces it, and the second 5 ties with it, so topOptionCount
    // ends at 2 and hasSingleVariant ends false.
    fun showResults(results: List<ResultWrapper>, needShowAllResults: Boolean = false) {
        this.results.clear()
        this.needShowAllResults = needShowAllResults
        topOptionCount = 0
        topOption = null
        hasSingleVariant = false
        var maxCount = 0
        results.forEach {
            when {
                // In show-all mode no top option is picked, and every entry, including entries
                // with zero votes, adds to topOptionCount.
                needShowAllResults -> {
                    hasSingleVariant = false
                    topOptionCount++
                }
                maxCount < it.count -> {
                    maxCount = it.count
                    topOption = it
                    hasSingleVariant = true
                    topOptionCount = 1
                }
                // While maxCount is still 0, each leading zero-count entry lands here and is
                // counted as a tie.
                maxCount == it.count -> {
                    hasSingleVariant = false
                    topOptionCount++
                }
            }

            // Entries with zero votes take part in the tie count but get no segment.
            if (it.count > 0) {
                this.results.add(it)
            }
        }
        this.results.sortWith(kotlin.Comparator { o1, o2 ->  o2.count.compareTo(o1.count) })
        requestLayout()
    }

    fun hasSingleVariant(): Boolean {
        return hasSingleVariant
    }

    fun getSimilarItemsCount(): Int {
        return topOptionCount
    }

    fun getTopItem(): ResultWrapper? {
        return topOption
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        heightV = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        widthV = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        circleHeight = heightV/2

        startCircleX = circleHeight
        startCircleY = circleHeight

        endCircleX = widthV - circleHeight
        endCircleY = circleHeight

        sidePaddings = circleHeight / 2

        val newRight = widthV - circleHeight

        var start = circleHeight
        resultsRect.clear()
        if(!hasSingleVariant) {
            results.forEach {
                // Each rectangle starts where the previous one ended and reaches to newRight, so
                // each later segment is drawn over the tail of the one before it. For width 200
                // and height 20, newRight is 190, and percents of 60 and 40 give segments that
                // start at 10 and 124.
                val rectWidth = (newRight * it.percent / 100).toInt()
                val rect = Rect(start, 0, newRight, heightV)
                resultsRect.add(rect)
                start += rectWidth
            }

            if (resultsRect.isNotEmpty()) {
                // When the last left edge sits at least circleHeight beyond newRight, it is moved
                // back to newRight. Otherwise it is moved left by circleHeight.
                val delta = resultsRect.last().left - newRight
                if (delta < circleHeight) {
                    resultsRect.last().left -= circleHeight
                } else {
                    resultsRect.last().left -= delta
                }
            }
        } else if (results.size > 0 ){
            val rectWidth = (newRight * results[0].percent / 100).toInt()
            // The right edge is the computed width itself, not start plus that width.
            val rect = Rect(start, 0, rectWidth, heightV)
            resultsRect.add(rect)
        }

        bgRect.left = sidePaddings
        bgRect.top = 0
        bgRect.bottom = heightV
        bgRect.right = newRight
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawCircle(startCircleX.toFloat(), startCircleY.toFloat(), circleHeight.toFloat(), bgPaint)
        canvas?.drawRect(bgRect, bgPaint)
        canvas?.drawCircle(bgRect.right.toFloat(), endCircleY.toFloat(), circleHeight.toFloat(), bgPaint)

        val topOptionCount = topOption?.count ?: 0
        // The top circle is drawn in the first colour, because results are sorted with the largest
        // entry first.
        if ((getSimilarItemsCount() > 0 && topOptionCount > 0)|| needShowAllResults) {
            canvas?.drawCircle(startCircleX.toFloat(), startCircleY.toFloat(), circleHeight.toFloat(), resultPaint_0)
            if (hasSingleVariant) {
                canvas?.drawRect(resultsRect[0], resultPaint_0)
                canvas?.drawCircle(resultsRect[0].right.toFloat(), endCircleY.toFloat(),  circleHeight.toFloat(), resultPaint_0)
            } else {
                // Segments are drawn in list order, so each later segment covers the right part of
                // the segment before it.
                resultsRect.forEachIndexed { index, rect ->
                    val paint = retrieveProgressPaint(index)
                    canvas?.drawRect(rect, paint)
                }
                // When resultsRect is empty this index is -1. In Kotlin -1 % 10 is -1, so the end
                // cap falls back to bgPaint.
                val paint = retrieveProgressPaint(resultsRect.size - 1)
                canvas?.drawCircle(bgRect.right.toFloat(), endCircleY.toFloat(), circleHeight.toFloat(), paint)
            }
        }
    }

    private fun retrieveProgressPaint(index: Int): Paint {
        // Any index of 0 or more maps to one of the ten result paints. A negative index returns
        // bgPaint.
        return when (index % 10) {
            0 -> resultPaint_0
            1 -> resultPaint_1
            2 -> resultPaint_2
            3 -> resultPaint_3
            4 -> resultPaint_4
            5 -> resultPaint_5
            6 -> resultPaint_6
            7 -> resultPaint_7
            8 -> resultPaint_8
            9 -> resultPaint_9
            else -> bgPaint
        }
    }

    data class ResultWrapper(val option: String? = "", val count: Int = 0, val percent: Float = 0F) {

        /**
         * Rounds to a whole number using the default locale, so a percent of 33.6 prints as "34%".
         */
        fun printPercent(): String = "${String.format("%.0f", percent)}%"

        companion object {

            /**
             * A null input gives an empty list. Each statistic's title, count and percentage are
             * copied in their original order.
             */
            fun convertFromItemStatistic(itemsStatistic: List<ItemStatistic>?): List<ResultWrapper> {
                val list = mutableListOf<ResultWrapper>()
                itemsStatistic?.forEach {
                    list.add(ResultWrapper(it.title, it.count, it.percentage))
                }
                return list
            }
        }
    }

}
