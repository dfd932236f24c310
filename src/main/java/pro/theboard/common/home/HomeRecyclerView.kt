/*
 * RecyclerView whose enabled flag turns its own scrolling and touch interception on and off.
 */
package pro.theboard.common.home

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

class HomeRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    // While disabled, touches are consumed without scrolling
    override fun onTouchEvent(event: MotionEvent) = !isEnabled || super.onTouchEvent(event)

    /**
     * When disabled this returns false, so touches still reach the children instead of starting a
     * scroll.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return isEnabled && super.onInterceptTouchEvent(event)
    }
}
