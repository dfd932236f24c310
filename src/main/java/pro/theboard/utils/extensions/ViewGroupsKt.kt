/*
 * Inflates a layout with this group's LayoutParams but does not attach the view to it.
 */
package pro.theboard.utils.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int): View{
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}
