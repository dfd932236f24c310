/*
 * Shows RSS categories as rows with a name and a checkbox, and changes their selection in place.
 * Single and bulk changes go through setItemState or inversePositionState, which also keep
 * changedItems as the set of positions whose state differs from where it started. The bulk methods
 * refresh the list once, after the loop. Counts and the all-selected check scan every item on each
 * call.
 */
package pro.theboard.common.fragments.adapter.filter

import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.util.LinkedList

import pro.theboard.network.data.models.rss.RSSCategory

class RssFilterCategoryAdapter(context: FragmentActivity, resource: Int, textViewResourceId: Int = R.id.text1, objects: List<RSSCategory>) :
        ArrayAdapter<RSSCategory>(context, resource, textViewResourceId, objects), ISelectionStateFilter {
    /**
     * Positions whose selection has been flipped an odd number of times; only rememberAction
     * changes it.
     */
    private val changedItems: ArrayList<Int> = ArrayList<Int>()


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val view = super.getView(position, convertView, parent)
        if (item != null) {
            val textView: TextView = view.findViewById(R.id.text1)
            Sydalio.setText(textView, item.name)
            val checkBox: CompoundButton = view.findViewById(com.facebook.stetho.R.id.checkbox)
            checkBox.isChecked = item.isSelected
            view.visibility = View.VISIBLE
        } else {
            // A null item hides the recycled row rather than showing its old text.
            view.visibility = View.GONE
        }
        return view
    }

    override fun checkAll() {
        for (i in 0..count - 1) {
            setItemState(i, true)
        }
        notifyDataSetChanged()
    }

    override fun checkOutAll() {
        for (i in 0..count - 1) {
            setItemState(i, false)
        }
        notifyDataSetChanged()
    }

    override fun setItemState(position: Int, state: Boolean) {
        getItem(position)?.let {
            // Only a real change is recorded, so checkAll on an already checked item leaves
            // changedItems alone; unchecking it later adds the position, and checking it again
            // removes it.
            if(it.isSelected != state) rememberAction(position)
            it.isSelected = state
        }
    }

    // Toggles whether the position is tracked as changed
    private fun rememberAction(position: Int) {
        if (changedItems.contains(position)) {
            changedItems.remove(position)
        } else {
            changedItems.add(position)
        }
    }

    override fun inversePositionState(position: Int) {
        getItem(position)?.let { it.isSelected = !it.isSelected }
        notifyDataSetChanged()
        rememberAction(position)
    }

    override fun getSelectedCount(): Int {
        var selected = 0
        for (i in 0..count - 1) {
            getItem(i)?.let { if (it.isSelected) selected++ }
        }
        return selected
    }

    override fun isSelectedAll(): Boolean {
       // With no items both sides are zero, so an empty list counts as all selected.
       return getCheckedCategoryNames().size == count
    }

    private fun getCheckedCategoryNames(): List<String> {
        val list = LinkedList<String>()
        for (i in 0..count - 1) {
            getItem(i)?.let {
                if (it.isSelected) {
                    val name = it.name ?: ""
                    list.add(name)
                }
            }
        }
        return list
    }

    fun getCollection(): List<RSSCategory> {
        val list = LinkedList<RSSCategory>()
        for (i in 0..count - 1)  list.add(getItem(i))
        return list
    }
}
