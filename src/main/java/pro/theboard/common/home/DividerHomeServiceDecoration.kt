/*
 * Sets the spacing around each home list item from its adapter view type. getItemOffsets gives
 * every item a bottom gap first, then overrides edges per type. Service items (type 1) go to
 * configureServicePaddings, which spaces the two columns by position parity. That method treats a
 * lone trailing service the same way HomeRecyclerSizeLookup does, so a full-width service gets
 * even side padding.
 */
package pro.theboard.common.home

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lapioworks.cards.R
import pro.theboard.BoardApp

class DividerHomeServiceDecoration : RecyclerView.ItemDecoration() {

    /**
     * Read once per decoration from the application context, so BoardApp.context must be ready at
     * construction; toInt drops fractional pixels.
     */
    private val VERTICAL_PADDING = BoardApp.context.resources.getDimension(R.dimen.corner_radius).toInt()
    private val SIDE_PADDING = BoardApp.context.resources.getDimension(R.dimen.half_application_margin).toInt()
    private val EVENT_TOP_PADDING = BoardApp.context.resources.getDimension(R.dimen.application_margin).toInt()
    private val EVENT_BOTTOM_PADDING = BoardApp.context.resources.getDimension(R.dimen.border_width).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Default bottom gap; types with no branch below, such as 0 and 5, keep only this.
        outRect.bottom = VERTICAL_PADDING

        val position = parent.getChildAdapterPosition(view)
        // The cast throws if the list uses any other adapter.
        val adapter = parent.adapter as HomeServicesAdapter
        // Offsets depend on the adapter's item view type
        when (adapter.getItemViewType(position)) {
            1 -> configureServicePaddings(outRect, position, parent)

            2 -> {
                // A negative bottom lets the next item overlap this one by VERTICAL_PADDING
                // pixels; type 8 gets the same offsets.
                outRect.bottom = -VERTICAL_PADDING
                outRect.top = EVENT_TOP_PADDING
                outRect.left = SIDE_PADDING
                outRect.right = SIDE_PADDING
            }
            3 -> {
                outRect.left = SIDE_PADDING
                outRect.right = SIDE_PADDING
                outRect.bottom = -EVENT_BOTTOM_PADDING
                // Negative top and bottom pull this item into both neighbours; type 9 matches this
                // case.
                outRect.top = -VERTICAL_PADDING
            }

            4 -> {
                outRect.right = SIDE_PADDING
                outRect.left = SIDE_PADDING
                outRect.top = -SIDE_PADDING
            }

            6 -> {
                outRect.bottom = SIDE_PADDING
                outRect.right = SIDE_PADDING
                outRect.left = SIDE_PADDING
            }

            7 -> {
                outRect.bottom = SIDE_PADDING
            }

            8 -> {
                outRect.bottom = -VERTICAL_PADDING
                outRect.top = EVENT_TOP_PADDING
                outRect.left = SIDE_PADDING
                outRect.right = SIDE_PADDING
            }

            9 -> {
                outRect.left = SIDE_PADDING
                outRect.right = SIDE_PADDING
                outRect.bottom = -EVENT_BOTTOM_PADDING
                outRect.top = -VERTICAL_PADDING
            }

            10 -> {
                outRect.right = SIDE_PADDING
                outRect.left = SIDE_PADDING
                outRect.top = -SIDE_PADDING
            }
        }
    }

    /**
     * Example with serviceCount 5: adapted position 4 is last and even, so both sides get
     * SIDE_PADDING. Otherwise odd positions get SIDE_PADDING on the left and even ones on the
     * right, with VERTICAL_PADDING on the other side. Parity uses the raw position, not the
     * adapted one.
     */
    private fun configureServicePaddings(outRect: Rect, position: Int, parent: RecyclerView) {
        outRect.top = VERTICAL_PADDING

        val adapter = parent.adapter as HomeServicesAdapter

        val adaptedPosition = adapter.adaptServicePosition(position)
        val adaptedAdapter = parent.adapter as HomeServicesAdapter
        if (adaptedPosition == adaptedAdapter.serviceCount - 1 && adaptedPosition % 2 == 0) {
            outRect.left = SIDE_PADDING
            outRect.right = SIDE_PADDING
        } else when (position % 2) {
            1 -> {
                outRect.right = VERTICAL_PADDING
                outRect.left = SIDE_PADDING
            }

            0 -> {
                outRect.right = SIDE_PADDING
                outRect.left = VERTICAL_PADDING
            }
        }
    }
}
