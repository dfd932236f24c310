package pro.theboard.common.custom_views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * A pager of web pages: a sideways drag scrolls a wide page (an ExtendedWebView) until its edge is
 * reached, and only then turns the page.
 */
class WebViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    /**
     * Returning true leaves the drag to the web page; false lets the pager turn the page.
     */
    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        // A drag to the right (dx > 0) scrolls the page towards its left edge, hence -dx.
        if (v is ExtendedWebView) {
            return v.canScroll(-dx)
        }
        // Any other view keeps ViewPager's own check of the child views under the touch point.
        return super.canScroll(v, checkV, dx, x, y)
    }
}
