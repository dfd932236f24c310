/*
 * Exposes a WebView's horizontal scroll limits through canScroll while telling the framework that
 * it cannot scroll horizontally.
 */
package pro.theboard.common.custom_views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ExtendedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
        WebView(context, attrs) {

    fun canScroll(direction: Int): Boolean {
        val offset = computeHorizontalScrollOffset()
        val range: Int = computeHorizontalScrollRange()
        val extend = computeHorizontalScrollExtent()
        // Example: a range of 1000 and an extent of 400 give 600, so scrolling right is allowed
        // while offset is below 599.
        val maxScrollableRange = range - extend

        // Do not try to scroll when the web page has no scrollable content.
        if (maxScrollableRange == 0) return false
        return if (direction < 0) {
            offset > 0
        } else offset < maxScrollableRange - 1
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return false
    }
}
