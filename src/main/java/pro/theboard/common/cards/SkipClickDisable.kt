/*
 * Attached to every skip reason except the fourth, so choosing any of them turns the comment off.
 */
package pro.theboard.common.cards

import android.view.View

/**
 * Disables the comment view on click; a null view is ignored.
 */
internal class SkipClickDisable(
        private val commentView: View?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        commentView?.isEnabled = false;
    }
}
