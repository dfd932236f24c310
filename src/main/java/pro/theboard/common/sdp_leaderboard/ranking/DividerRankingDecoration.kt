package pro.theboard.common.sdp_leaderboard.ranking

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lapioworks.cards.R
import pro.theboard.BoardApp

/**
 * Draws a thin line between two neighbouring rows, inset by startPadding and endPadding pixels;
 * the last row gets no line. By default the line keeps the application margin on both sides.
 */
open class DividerRankingDecoration(
    private val startPadding: Int = BoardApp.context.resources.getDimension(R.dimen.application_margin).toInt(),
    private val endPadding: Int = startPadding
) : RecyclerView.ItemDecoration() {

    private val DIVIDER_HEIGHT = BoardApp.context.resources.getDimension(R.dimen.divider_height).toInt()
    private val paint = Paint().apply { color = ContextCompat.getColor(BoardApp.context, R.color.main_divider) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every row reserves the line's height, the last one included, though onDraw paints none
        // under it.
        outRect.bottom = DIVIDER_HEIGHT
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + startPadding
        val right = parent.width - parent.paddingRight - endPadding
        // Only attached children are visited, so the last visible child gets no line. With 0 or 1
        // children nothing is drawn.
        for (index in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(index)
            // The line starts below the child's bottom margin, inside the space reserved by
            // getItemOffsets.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + DIVIDER_HEIGHT).toFloat(), paint)
        }
    }
}
