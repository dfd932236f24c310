/*
 * Gives a two-span GridLayoutManager each home item's width: type 1 takes one span unless it is
 * the last service at an even adapted index, and all other types fill the row.
 */
package pro.theboard.common.home

import android.support.v7.widget.GridLayoutManager

class HomeRecyclerSizeLookup(val adapter: HomeServicesAdapter) : GridLayoutManager.SpanSizeLookup() {

    val FULL_SIZE = 2
    val HALF_SIZE = 1

    override fun getSpanSize(position: Int): Int {
        return when (adapter.getItemViewType(position)) {
            1 -> {
                // A trailing odd service takes the whole row
                val adaptedPosition = adapter.adaptServicePosition(position)
                if (adaptedPosition == adapter.serviceCount - 1 && adaptedPosition % 2 == 0) FULL_SIZE else HALF_SIZE
            }
            0 -> FULL_SIZE
            5 -> FULL_SIZE
            else -> FULL_SIZE
        }
    }
}
