package pro.theboard.common.home.cards

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lapioworks.cards.R
import pro.theboard.BoardApp

/**
 * Spacing for the horizontal list of community result cards on the home screen. Each card already
 * carries half a margin on every side, so the first card gets extra space on its left and the last
 * on its right: the row then starts and ends at the page's side margin.
 */
class DividerHomeCardsDecoration : RecyclerView.ItemDecoration() {

    private val SIDE_PADDING = BoardApp.context.resources.getDimension(R.dimen.half_application_margin).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        if (position == 0) {
            outRect.left = SIDE_PADDING
        }
        if (position == state.itemCount - 1) {
            outRect.right = SIDE_PADDING
        }
    }
}
