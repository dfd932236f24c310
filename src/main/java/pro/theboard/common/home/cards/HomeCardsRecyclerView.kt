/*
 * A RecyclerView that disables one chosen view while a touch gesture moves mostly horizontally. An
 * item-touch listener watches every gesture without consuming it. The view is disabled on touch
 * down and re-enabled during moves that are at least as vertical as horizontal. It is enabled
 * again when the gesture ends or is cancelled. Until setViewToBeBlocked is called, the listener
 * changes nothing.
 */
package pro.theboard.common.home.cards

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class HomeCardsRecyclerView @JvmOverloads constructor (context:Context,attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context,attrs,defStyle){
    init {
        // Keeps the blocked view disabled while the gesture runs horizontally
        addOnItemTouchListener(object : OnItemTouchListener{
            var downX = 0
            var downY = 0
            override fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean {
               when (event.action){
                   MotionEvent.ACTION_DOWN ->  {
                       downX = event.x.toInt()
                       downY = event.y.toInt()
                       viewToBeBlocked?.setEnabled(false)
                   }
                   MotionEvent.ACTION_MOVE -> {
                       // Compares displacement from the down point: moving 30 px across and 10 px
                       // down keeps the view disabled, and equal distances enable it.
                       viewToBeBlocked?.setEnabled(!(Math.abs(event.x.toInt() - downX) > Math.abs(event.y.toInt() - downY)))
                   }
                   MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                       viewToBeBlocked?.setEnabled(true)
                   }
               }
                // Returning false lets the RecyclerView and its children handle every event as
                // usual.
                return false
            }

            override fun onTouchEvent(recyclerView: RecyclerView, event: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        });
    }
    private var viewToBeBlocked:View? = null

    fun setViewToBeBlocked(view:View){
        viewToBeBlocked = view
    }

}
