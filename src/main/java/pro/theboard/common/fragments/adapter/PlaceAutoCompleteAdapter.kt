/*
 * Feeds Places autocomplete predictions into a two-line list row, with the primary text on the
 * first line and the secondary text on the second. Results arrive through
 * addAutocompletePredictions, which swaps in a copy of the list. getCount and getItem read that
 * list instead of the ArrayAdapter's own storage.
 */
package pro.theboard.common.fragments.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.google.android.libraries.places.api.model.AutocompletePrediction

class PlaceAutoCompleteAdapter(context: Context) : ArrayAdapter<AutocompletePrediction>(
    context,
    android.R.layout.simple_expandable_list_item_2, android.R.id.text1
), Filterable {

    private var mResultList: ArrayList<AutocompletePrediction> = arrayListOf()

    override fun getCount(): Int {
        return mResultList.size
    }

    override fun getItem(position: Int): AutocompletePrediction? {
        return mResultList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base view comes from the two-line layout, and its text is overwritten below.
        val view = super.getView(position, convertView, parent)
        val item = getItem(position)

        val primaryText = view.findViewById<TextView>(android.R.id.text1)
        val secondaryText = view.findViewById<TextView>(android.R.id.text2)
        Sydalio.setText(primaryText, item!!.getPrimaryText(STYLE_BOLD))
        Sydalio.setText(secondaryText, item.getSecondaryText(STYLE_BOLD))

        return view
    }

    fun addAutocompletePredictions(results: List<AutocompletePrediction>?) {
        if (results.isNullOrEmpty()) {
            // A null or empty result keeps the previous list and only marks the data invalid.
            notifyDataSetInvalidated()
        } else {
            mResultList = ArrayList(results)
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * One span is shared across calls, and getPrimaryText applies it to the parts of the text
         * that match the query.
         */
        private val STYLE_BOLD = StyleSpan(Typeface.BOLD)
    }
}
