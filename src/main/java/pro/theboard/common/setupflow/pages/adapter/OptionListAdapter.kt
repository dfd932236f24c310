/*
 * Shows a single-choice list of options in a RecyclerView. onBindViewHolder shows the icon and the
 * white-on-selected styling only for the selected row, and sets a tap listener that calls
 * changeSelectionState. That method flips the tapped option, clears every other option, reports
 * the tapped one to clickListener and rebinds the whole list. mapGenders builds the starting
 * options from Gender values.
 */
package pro.theboard.common.setupflow.pages.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.setup_flow_option_item.view.*

import pro.theboard.network.data.models.profile.Gender
import pro.theboard.utils.extensions.inflate

open class OptionListAdapter(val list: ArrayList<Option> = ArrayList<Option>()) : RecyclerView.Adapter<OptionListAdapter.ViewHolder>() {

    var clickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(container: ViewGroup, p1: Int): OptionListAdapter.ViewHolder
            = ViewHolder(container.inflate(R.layout.setup_flow_option_item))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = list[position]
        with(holder) {
            item?.let { Sydalio.setText(it, option.title) }
            // Every branch resets visibility, colour and background, because recycled holders keep
            // the previous row's look.
            if (option.isSelected) {
                icon?.visibility = View.VISIBLE
                with(item) {
                    this?.setTextColor(ContextCompat.getColor(item.context, android.R.color.white))
                    this?.setBackgroundResource(R.drawable.bg_setup_flow_option_selected)
                }
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift
                // when selection changes.
                icon?.visibility = View.INVISIBLE
                with(item) {
                    this?.setTextColor(ContextCompat.getColor(item.context, R.color.application_color))
                    this?.setBackgroundResource(R.drawable.bg_setup_flow_option_unselected)
                }
            }
            item?.setOnClickListener {
                changeSelectionState(position)
            }
        }
    }

    // Single choice: toggles the tapped option and deselects all others
    private fun changeSelectionState(position: Int) {
        list.forEachIndexed { index, option ->
            if (index == position) {
                // Tapping the selected option again clears it. With A selected, tapping A leaves
                // nothing selected, and tapping B leaves only B selected.
                option.isSelected = !option.isSelected
                clickListener?.OnItemClick(option)
            } else {
                option.isSelected = false
            }
        }
        // Rebinds every row, because the option that was selected before may be anywhere in the
        // list.
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val item = view.item
        val icon = view.icon

    }

    data class Option(val title: String, var isSelected: Boolean)

    interface OnItemClickListener {
        fun OnItemClick(option: Option)
    }

    companion object {
        /**
         * Each option starts unselected and is titled with translatedName. Option has no id, so
         * only the name and the order carry over.
         */
        fun mapGenders(genders: List<Gender>): List<Option> =
                genders
                        .map { Option(it.translatedName, false) }
    }


}
