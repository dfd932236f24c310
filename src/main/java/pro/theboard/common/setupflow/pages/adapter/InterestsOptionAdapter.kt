/*
 * Shows a list of options in a RecyclerView where any number can be selected at once.
 * onBindViewHolder styles each row from its Option's isSelected flag: a selected row gets a check
 * icon and white text on the selected background, and an unselected row gets an add icon and text
 * in the application colour on the unselected background. A tap goes to changeSelectionState,
 * which flips the flag in the shared list, reports the option to clickListener and rebinds that
 * row. The companion converts between Option and the profile Interest model, keeping id, title and
 * selection.
 */
package pro.theboard.common.setupflow.pages.adapter

import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.setup_flow_option_item.view.*

import pro.theboard.network.data.models.profile.Interest
import pro.theboard.utils.extensions.inflate

/**
 * Taps change the options inside this list in place, so a caller holding the same ArrayList sees
 * selection changes without a copy.
 */
class InterestsOptionAdapter(val list: ArrayList<Option> = ArrayList<Option>()) : RecyclerView.Adapter<InterestsOptionAdapter.ViewHolder>() {

    /**
     * May be null; taps then still toggle selection, but no one is told.
     */
    var clickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(container: ViewGroup, p1: Int): InterestsOptionAdapter.ViewHolder
            = ViewHolder(container.inflate(R.layout.setup_flow_option_item))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = list[position]
        with(holder) {
            // Text goes through Sydalio so the title can be replaced by its managed translation.
            item?.let { Sydalio.setText(it, option.title) }
            // Both branches set the icon, tint, text colour and background, because a recycled
            // holder still has the styling of the row it last showed.
            if (option.isSelected) {
                with(icon) {
                    this?.setImageResource(R.drawable.ic_done)
                    this?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(icon!!.context, android.R.color.white))
                }
                with(item) {
                    this?.setTextColor(ContextCompat.getColor(item.context, android.R.color.white))
                    this?.setBackgroundResource(R.drawable.bg_setup_flow_option_selected)
                }
            } else {
                with(icon) {
                    this?.setImageResource(R.drawable.ic_round_add)
                    this?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(icon!!.context, R.color.application_color))
                }
                with(item) {
                    this?.setTextColor(ContextCompat.getColor(item.context, R.color.application_color))
                    this?.setBackgroundResource(R.drawable.bg_setup_flow_option_unselected)
                }
            }
            // The listener is set again on every bind so that it uses the position of the row now
            // shown in this holder.
            item?.setOnClickListener {
                // Blanks the icon at once; the rebind requested by notifyItemChanged then sets the
                // icon that matches the new state.
                icon?.setImageResource(0)
                changeSelectionState(position)
            }
        }
    }

    // Multiple choice: only the tapped option is toggled
    private fun changeSelectionState(position: Int) {
        list.forEachIndexed { index, option ->
            if (index == position) {
                option.isSelected = !option.isSelected
                clickListener?.OnItemClick(option)
            }
        }
        // Only the tapped row is rebound, because no other option changes in multiple choice.
        notifyItemChanged(position)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val item = view.item
        val icon = view.icon

    }

    data class Option(val id: Int = -1, val title: String, var isSelected: Boolean)

    interface OnItemClickListener {
        fun OnItemClick(option: Option)
    }

    companion object {
        /**
         * Builds a new list in the same order; for example, Option(3, "Music", true) becomes
         * Interest(3, "Music", true).
         */
        fun mapOptions(options: List<Option>): List<Interest> {
            val list = ArrayList<Interest>()
            options.forEachIndexed { _, category -> list.add(Interest(category.id, category.title, category.isSelected)) }
            return list
        }

        /**
         * Reverse of mapOptions: Interest's name and isMarked become the Option's title and
         * isSelected.
         */
        fun mapInterests(options: List<Interest>): List<Option> {
            val list = ArrayList<Option>()
            options.forEachIndexed { _, category -> list.add(Option(category.id, category.name, category.isMarked)) }
            return list
        }
    }
}
