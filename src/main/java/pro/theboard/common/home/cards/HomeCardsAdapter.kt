/*
 * Shows a list of result cards, each with a title, a ResultCardProgressView of option counts and a
 * description line. addCards swaps in a new list and redraws everything. onBindViewHolder turns
 * each card's content into percentages and hands them to the progress view. It then reads
 * hasSingleVariant, getSimilarItemsCount and getTopItem back from that view to choose the
 * visibilities and the texts. A click listener, if set, is attached to each row as it is bound.
 */
package pro.theboard.common.home.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import pro.theboard.utils.extensions.inflate

class HomeCardsAdapter : RecyclerView.Adapter<HomeCardsAdapter.ViewHolder>() {
    private val cards = ArrayList<ResultCardWrapper>()

    /**
     * Read at bind time only, so setting it after rows are bound leaves those rows without a click
     * handler until they are rebound.
     */
    var cardResultsClickListener:OnCardsResultClickListener? = null
    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(container.inflate(R.layout.item_home_result_card))
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * Replaces the contents rather than appending, so an empty list empties the view.
     */
    fun addCards(newCards:ArrayList<ResultCardWrapper>){
        cards.clear()
        cards.addAll(newCards)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemCard = cards.get(position)
        if (cardResultsClickListener != null){
            holder.view.setOnClickListener({
                cardResultsClickListener!!.onCardResultClick(itemCard)
            })
        }

        holder.title?.let { Sydalio.setText(it, itemCard.title) }


        val cardResults = ArrayList<ResultCardProgressView.ResultWrapper>()
        itemCard.content.forEach {
            // The percent is count * 100F / total. For example, count 3 of total 12 gives 25.0. A
            // total of 0 does not throw in float division and yields Infinity or NaN.
            val resultWrapper = ResultCardProgressView.ResultWrapper(
                    it.option,it.count,it.count * 100F/it.total)
            cardResults.add(resultWrapper)
        }

        holder.replyProcess?.showResults(cardResults)

        val hasSingleVariant = holder.replyProcess?.hasSingleVariant() ?: false

        val similarItemsCount = holder.replyProcess?.getSimilarItemsCount() ?: 0
        val topItemCount = holder.replyProcess?.getTopItem()?.count ?: 0
        // The hint is formatted with an empty argument, and the count is prefixed to it separately
        // below.
        val similarHintTemplate = Sydalio.getString(R.string.home_cards_similar_opinions_hint, "")



        // This first pass decides the progress view's visibility. It is visible for a single
        // variant with a top item, or when both similar items and a top count exist. Otherwise it
        // becomes INVISIBLE and still keeps its space.
        if (hasSingleVariant && holder.replyProcess?.getTopItem() != null){
            holder.percentage?.let { Sydalio.setText(it, holder.replyProcess!!.getTopItem()!!.printPercent()) }
            holder.description?.let { Sydalio.setText(it, holder.replyProcess!!.getTopItem()!!.option)  }
            holder.percentage?.setVisibility(View.VISIBLE)
            holder.replyProcess?.setVisibility(View.VISIBLE )
        } else if (similarItemsCount > 0 && topItemCount > 0){
            holder.replyProcess?.setVisibility(View.VISIBLE)
            holder.description?.let { Sydalio.setText(it, "$similarItemsCount $similarHintTemplate:") }
            holder.percentage?.setVisibility(View.GONE)
        } else {
            holder.replyProcess?.setVisibility(View.INVISIBLE )
        }

        // This second pass settles the texts and the percentage visibility, overwriting what the
        // first pass wrote. For example, similarItemsCount 2 with top count 5 gives "2 <hint>:",
        // while a count of 0 falls back to the no-results hint.
        if (hasSingleVariant){
            if (holder.replyProcess?.getTopItem() != null){
                holder.percentage?.let { Sydalio.setText(it, holder.replyProcess!!.getTopItem()!!.printPercent()) }
                holder.description?.let { Sydalio.setText(it, holder.replyProcess!!.getTopItem()!!.option) }
            } else {
                // The texts are blanked so that a recycled holder does not keep the previous
                // card's values.
                holder.percentage?.let { Sydalio.setText(it, "") }
                holder.description?.let { Sydalio.setText(it, "") }
            }
            holder.percentage?.setVisibility(View.VISIBLE)
        } else {

            holder.description?.let {

                val descriptionText =
                    if (similarItemsCount > 0 && topItemCount > 0) "$similarItemsCount $similarHintTemplate:" else Sydalio.getString(R.string.home_cards_no_results_hint, "")

                Sydalio.setText(it,descriptionText )
            }

            holder.percentage?.setVisibility(View.GONE)
        }
    }


    /**
     * Each view is looked up as nullable, and every use goes through ?., so binding continues when
     * a layout lacks one of these ids.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView? = view.findViewById(android.support.v4.R.id.title)
        val description: TextView? = view.findViewById(pro.theboard.hyvinka.R.id.description)
        val percentage: TextView? = view.findViewById(R.id.percentage)
        val replyProcess: ResultCardProgressView? = view.findViewById(R.id.replyProgress)
    }

    /**
     * createdAt, updatedAt and content have no defaults and must always be given; this adapter
     * reads only title and content.
     */
    data class ResultCardWrapper(
            val hash: String = "",
            val title: String? = "",
            val description: String? = "",
            val createdAt: String,
            val updatedAt: String,
            val content: List<ResultContentWrapper>

    )

    data class ResultContentWrapper(
            val option: String? = "",
            val count: Int = 0,
            val total: Int = 0
    )

    interface OnCardsResultClickListener{
        fun onCardResultClick(homeSocialSettings: ResultCardWrapper)
    }
}
