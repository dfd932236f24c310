/*
 * Smooth-scrolls a NestedScrollView to the end of its last child.
 */
package pro.theboard.utils.extensions

import android.support.v4.widget.NestedScrollView

fun NestedScrollView.scrollToBottom(){
    val lastChild = getChildAt(childCount - 1)
    val bottom = lastChild.bottom + paddingBottom
    // For example, bottom 2000, scrollY 500 and height 800 give a delta of 700.
    val delta = bottom - (scrollY + height)
    smoothScrollBy(0, delta)
}
