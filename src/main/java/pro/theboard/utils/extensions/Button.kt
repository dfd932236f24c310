/*
 * Tints each compound drawable of a button with a color resource through an SRC_ATOP filter,
 * skipping empty drawable slots.
 */
package pro.theboard.utils.extensions

import android.graphics.PorterDuff
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.widget.Button

fun Button.setDrawableTint(@ColorRes resId: Int) {
    compoundDrawablesRelative.forEach { drawable ->
        drawable?.setColorFilter(ContextCompat.getColor(context, resId), PorterDuff.Mode.SRC_ATOP)
    }
}
