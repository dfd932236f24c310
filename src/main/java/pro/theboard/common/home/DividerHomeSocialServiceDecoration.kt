package pro.theboard.common.home

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lapioworks.cards.R
import pro.theboard.BoardApp

/**
 * Spacing for the horizontal rows of the home screen (the social media icons in the footer and the
 * community result cards): the first item is moved in from the left edge and the last from the
 * right edge, so the row lines up with the side padding of the other home rows.
 */
class DividerHomeSocialServiceDecoration : RecyclerView.ItemDecoration() {

    private val SIDE_PADDING = BoardApp.context.resources.getDimension(R.dimen.half_application_margin).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view being removed has no adapter position and keeps a zero offset.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        if (position == 0) {
            outRect.left = SIDE_PADDING
        }
        // A single item is both first and last, and gets padding on both sides.
        if (position == state.itemCount - 1) {
            outRect.right = SIDE_PADDING
        }
    }
}
