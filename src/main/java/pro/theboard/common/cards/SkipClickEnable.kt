/*
 * Attached only to the fourth skip reason, the one whose comment is sent with the skip.
 */
package pro.theboard.common.cards

import android.view.View

/**
 * The only one of these listeners that enables the comment view.
 */
internal class SkipClickEnable(
        private val commentView: View?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        commentView?.isEnabled = true;
    }
}
