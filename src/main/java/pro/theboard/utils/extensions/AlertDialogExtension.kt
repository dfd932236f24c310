/*
 * Extensions for AlertDialog.Builder. One inflates a layout, sets it as the dialog's custom title
 * and returns it so callers can look up its children. The other connects the "check all" box in
 * that view to a selection filter, copies its starting state and passes each toggle to a callback.
 */
package pro.theboard.utils.extensions

import android.annotation.SuppressLint
import android.support.annotation.LayoutRes
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import com.lapioworks.cards.R
import pro.theboard.common.fragments.adapter.filter.ISelectionStateFilter
import rx.functions.Action1

@SuppressLint("InflateParams")
fun AlertDialog.Builder.setupCustomView(
    activity: FragmentActivity,
    @LayoutRes layoutRes: Int
): View {
    return LayoutInflater.from(activity).inflate(layoutRes, null).also { inflatedView ->
        setCustomTitle(inflatedView)
    }
}

fun AlertDialog.Builder.setupFilterMainCheckBox(parent: View, adapter: ISelectionStateFilter, mainCheckBoxChangeAction: Action1<Boolean>) {
    val box = parent.findViewById<CheckBox>(R.id.checkAllbox)
    // The box is only switched on when everything is already selected. Otherwise it keeps the
    // state it was inflated with.
    if (adapter.isSelectedAll) {
        box.isChecked = true
    }

    box.setOnClickListener { box ->
        val isChecked = if ((box as CheckBox).isChecked) {
            adapter.checkAll()
            true
        } else {
            adapter.checkOutAll()
            false
        }

        mainCheckBoxChangeAction.call(isChecked)
    }
}
