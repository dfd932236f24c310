/*
 * Builds one chart row per statistic item: each row shows the item's title, its percentage text
 * and a DetailsResultCardProgressView bar sized from that percentage. Row colours come from a
 * resource colour array cycled by position. A row whose item carries a user answer is also
 * highlighted in that colour. Callers loop from 0 to itemCount and call getView for each index.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.models.cards.content.ItemStatistic

class ChartAdapter(context: Context, private val itemsStatistic: ArrayList<ItemStatistic>?) {
    private val inflater = LayoutInflater.from(context)
    private val cartColors = context.resources.getIntArray(R.array.cart_colors)

    val itemCount: Int
        get() = itemsStatistic?.size ?: 0

    fun getView(position: Int): View {
        val view = inflater.inflate(R.layout.card_chart_item, null)
        // A null list, or a position at or past the end, returns the freshly inflated row without
        // binding any data to it.
        val item = itemsStatistic?.takeIf { position < it.size }?.get(position) ?: return view

        view.setTitle(item)
        view.setColors(position, hasAnswer = item.answerUser != null)
        view.setPercentValue(item)
        view.configurePercentView(item)

        return view
    }

    private fun View.setTitle(card: ItemStatistic) {
        val title = this.findViewById<TextView>(R.id.title)
        title?.let { Sydalio.setText(it, card.title) }
    }

    private fun View.setColors(position: Int, hasAnswer: Boolean) {
        // Colours repeat cyclically; for example, with five colours, position 7 uses index 2.
        val color = cartColors[position % cartColors.size]

        if (hasAnswer) {
            this.findViewById<ImageView>(R.id.circle)?.setColorFilter(color)
            this.findViewById<ImageView>(R.id.centerCircle)?.visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.title)?.setTextColor(color)
            this.findViewById<TextView>(R.id.percent)?.setTextColor(color)
        }

        // Caps the title width at the full screen width minus the side padding, so a long title
        // cannot make the row wider than the screen.
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
        val padding = resources.getDimension(R.dimen.card_chart_item_side_padding)
        this.findViewById<TextView>(R.id.title)?.maxWidth = (displayWidth - padding).toInt()
        this.findViewById<DetailsResultCardProgressView>(R.id.replyProgress)?.setColor(color)
    }

    private fun View.setPercentValue(card: ItemStatistic) {
        val percentTv = this.findViewById<TextView>(R.id.percent)
        percentTv?.let { Sydalio.setText(it, "${card.percentage}%") }
    }

    private fun View.configurePercentView(card: ItemStatistic) {
        val percentView = this.findViewById<DetailsResultCardProgressView>(R.id.replyProgress)
        percentView?.showResult(DetailsResultCardProgressView.ResultWrapper.convertFromItemStatistic(card))
    }
}
