/*
 * Turns any View click into a call of the supplied lambda, without reading which view was clicked.
 */
package pro.theboard.common.home

import android.view.View

internal class CardsClickListener(private val onCardsClick: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        onCardsClick()
    }
}
