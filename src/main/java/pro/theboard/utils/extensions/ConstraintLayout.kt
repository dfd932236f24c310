/*
 * Animates one child's visibility inside a ConstraintLayout with a 100 ms AutoTransition. It
 * clones the current constraints, changes only that view's visibility and applies them back.
 */
package pro.theboard.utils.extensions

import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.transition.AutoTransition
import android.support.transition.TransitionManager
import android.view.View

fun ConstraintLayout.beginViewVisibilityTransition(view: View?, isVisible: Boolean = true, visibility: Int = -1) {
    view ?: return

    // -1 means no explicit visibility, so isVisible picks VISIBLE or INVISIBLE. If the view
    // already has the requested visibility, the method returns before any transition starts.
    if (visibility != -1 && view.visibility == visibility) return
    val transition = AutoTransition()
    transition.duration = 100
    TransitionManager.beginDelayedTransition(this, transition)
    ConstraintSet().apply {
        clone(this@beginViewVisibilityTransition)
        if (visibility != -1) setVisibility(view.id, visibility) else setVisibility(view.id, if (isVisible) View.VISIBLE else View.INVISIBLE)
    }
            .applyTo(this@beginViewVisibilityTransition)
}
