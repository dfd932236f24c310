/*
 * Builds the result view of a multiple-choice card block from a MultiBlock's item statistics.
 * generate inflates the layout that layCreator gives for the block's type. bindView then sets the
 * title and picks a chart by which view ids that layout holds: either a vertical list of answer
 * rows built through ChartAdapter, or a single horizontal summary around a progress view. status
 * decides how much is shown: for PENDING and NEVER, percentages stay hidden, and the horizontal
 * form shows a button with a results date or the user's own choices instead. infoBlock, layCreator
 * and status must be set, for instance through createBlock, before generate is called.
 */
package pro.theboard.common.cards.generator.block.results.multi

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.R
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import com.sydalio.android.Sydalio
import java.text.SimpleDateFormat
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.results.ChartAdapter
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.common.home.cards.ResultCardProgressView
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.multi.MultiBlock
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class MultiChoiceResultBlock(private val context: Context) : ContentInfoBlock {
    /**
     * Keeps the view inflated by the latest successful generate call.
     */
    private var lay: View? = null
    var infoBlock: MultiBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    /**
     * Starts as NEVER; createBlock may replace it from extras, and it selects which branch each
     * chart builder takes.
     */
    var status: CardStatisticStatus? = CardStatisticStatus.NEVER
    var results: CardResponse? = null


    /**
     * Returns a new empty list on each call, so this block adds no answers to whatever collects
     * them.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()

    }


    /**
     * Without both layCreator and infoBlock it returns a bare empty View rather than null, so
     * callers can still add the result to a layout.
     */
    override fun generate(): View? {
        if (layCreator != null && infoBlock != null) {
            val layoutId = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            // Inflated with no parent, so no layout params from a container are applied to the
            // root here.
            val view = LayoutInflater.from(context).inflate(layoutId, null)
            this.lay = view
            return bindView(view)
        }
        return View(context)
    }

    private fun bindView(view: View?): View? {

        view?.let {
            // A null block, a null title or an empty title hides the title view; otherwise it is
            // shown with the block's title.
            if (infoBlock?.title.isNullOrEmpty()) {
                it.findViewById<TextView>(R.id.title)?.visibility = View.GONE
            } else {
                it.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
                it.findViewById<TextView>(R.id.title)?.let {
                    Sydalio.setText(it, infoBlock?.title)
                }

            }
            // The description view, when the layout has one, is hidden in every case.
            it.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
            // The vertical chart wins when the layout has a chartContainer. The horizontal form is
            // used only when that is absent and a replyProgress view exists, and neither is built
            // if both are missing.
            if (it.findViewById<View>(pro.theboard.hyvinka.R.id.chartContainer) != null) {
                generateVerticalChart(it)
            } else if (it.findViewById<View>(com.lapioworks.cards.R.id.replyProgress) != null) {
                generateHorizontalChart(it)
            }


        }
        return view
    }

    /**
     * Builds the result-button text for the NEVER state. One statistic item gives its title. With
     * several items and exactly one answered one, a 30-character answer value gives its first 25
     * characters plus "...". Otherwise, say with three answered items, it gives "3 " followed by
     * the submitted-options string. A null list falls through to "0 " and that string.
     */
    private fun bindSubmitedOptions(itemsStatistic: ArrayList<ItemStatistic>?): String {
        val sb = StringBuilder()
        val answeredResults = itemsStatistic?.filter { resultEl ->
            resultEl.answerUser != null
        }

        if (itemsStatistic?.size == 1) {
            sb.append(itemsStatistic[0].title)
        } else {

            if (answeredResults?.size == 1 && answeredResults[0].answerUser?.value != null) {
                val userAnswer = answeredResults[0].answerUser?.value!!

                if (userAnswer.length > 25) {
                    sb.append(userAnswer.subSequence(0, 25))
                    sb.append("...")
                } else {
                    sb.append(answeredResults[0].answerUser?.value)
                }
            } else {
                val str = Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_choose_one_result_options_submitted, "")
                sb.append((answeredResults?.size ?: 0).toString())
                sb.append(" ")
                sb.append(str)
            }
        }

        return sb.toString()
    }

    /**
     * Replaces chartContainer's children with a fresh chart layout and adds one row per adapter
     * item to its RadioGroup. Each row is followed by a grey text row holding the user's own
     * answer value when that value is not blank.
     */
    private fun generateVerticalChart(it: View) {

        val parentView = it.findViewById<ViewGroup>(pro.theboard.hyvinka.R.id.chartContainer)
        val chartView = inflateChartView(parentView)
        chartView.setBackgroundResource(android.R.color.white)
        val items = infoBlock?.itemsStatistic ?: ArrayList()
        val adapter = ChartAdapter(context, items)

        for (i in 0 until adapter.itemCount) {
            val view = adapter.getView(i)
            // For PENDING and NEVER, the rows show no progress bar and no percent.
            if (status == CardStatisticStatus.PENDING || status == CardStatisticStatus.NEVER) {
                view.findViewById<View>(com.lapioworks.cards.R.id.replyProgress)?.visibility = View.GONE
                view.findViewById<View>(com.lapioworks.cards.R.id.percent)?.visibility = View.GONE
            }
            chartView.findViewById<RadioGroup>(com.lapioworks.cards.R.id.chartRadioGroup).addView(view,
                RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT))
            if (!items[i].answerUser?.value.isNullOrBlank()) {
                val callResultTextView = TextView(context)
                val callResultTextViewMargin = context.resources.getDimension(com.lapioworks.cards.R.dimen.application_margin)
                callResultTextView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                callResultTextView.setTextColor(ContextCompat.getColor(context, com.lapioworks.cards.R.color.ffa2a2a2))
                callResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(com.lapioworks.cards.R.dimen.default_text_size))
                val paddingSize = callResultTextViewMargin.toInt()
                // Padding uses the application margin on the left, right and bottom and none on
                // top, so the answer text sits directly under its row.
                callResultTextView.setPadding(paddingSize, 0, paddingSize, paddingSize)
                Sydalio.setText(callResultTextView, items[i].answerUser?.value)
                chartView.findViewById<RadioGroup>(com.lapioworks.cards.R.id.chartRadioGroup).addView(callResultTextView)
            }
        }
    }

    private fun inflateChartView(parentView: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(com.lapioworks.cards.R.layout.answer_chart_layout, null)
        // Clearing the container first means a repeated generate replaces the chart instead of
        // stacking a second one.
        parentView.removeAllViews()
        parentView.addView(view)
        return view
    }


    private fun generateHorizontalChart(it: View) {
        // PENDING and NEVER both hide the percentage, title and progress and show bg1 with the
        // result button; they differ only in the button text.
        if (status == CardStatisticStatus.PENDING) {
            it.findViewById<View>(com.lapioworks.cards.R.id.percentage)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.itemTitle)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.replyProgress)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.bg1)?.visibility = View.VISIBLE
            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE
            // The trailing Z in the pattern reads a numeric zone offset such as +0000.
            val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())

            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let {
                // This reads the first item's available_at; a null or empty itemsStatistic leaves
                // the date out.
                Sydalio.setText(it, Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_title, "") + " " + inFormat.parseToShortFormat(infoBlock?.itemsStatistic?.firstOrNull()?.available_at))
            }
        } else if (status == CardStatisticStatus.NEVER) {
            it.findViewById<View>(com.lapioworks.cards.R.id.percentage)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.itemTitle)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.replyProgress)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.bg1)?.visibility = View.VISIBLE
            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE

            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let {
                Sydalio.setText(it, bindSubmitedOptions(infoBlock?.itemsStatistic))
            }
        } else {


            // Any other status shows full results: the title view gets the leading option, and the
            // percentage view gets its share or the tie count.
            val percentageView = it.findViewById<TextView>(com.lapioworks.cards.R.id.itemTitle)
            val percentValueView = it.findViewById<TextView>(com.lapioworks.cards.R.id.percentage)
            val resultView = it.findViewById<ResultCardProgressView>(com.lapioworks.cards.R.id.replyProgress)

            val items = infoBlock?.itemsStatistic ?: ArrayList()
            // Sorts in place: when itemsStatistic is not null, this reorders the block's own list,
            // so the loop below and the progress view see the same descending order.
            items.sortByDescending(ItemStatistic::count)

            resultView.showResults(ResultCardProgressView.ResultWrapper.convertFromItemStatistic(items), true)

            var maxItem: ItemStatistic? = null
            var maxColor = 0
            var choiceIndex = 0
            var matchedCount = 0

            // Pick the most chosen option among answered ones; the color index counts only non-zero items
            infoBlock?.itemsStatistic?.forEachIndexed { _, item ->
                if (item.count != 0) {
                    // Because the list is sorted descending, the first non-zero item becomes
                    // maxItem and later ones can only tie it. Example: counts 5, 5, 2, 0 give
                    // maxItem the first 5 with color index 0 and matchedCount 2; the 2 is passed
                    // over and the 0 is skipped.
                    maxItem?.let {
                        if (item.count > it.count) {
                            maxItem = item
                            matchedCount = 1
                            maxColor = resultView.getUserChoiceColor(choiceIndex)
                        } else if (item.count == it.count) {
                            matchedCount++
                        }
                    } ?: kotlin.run {
                        maxItem = item
                        matchedCount = 1
                        maxColor = resultView.getUserChoiceColor(choiceIndex)
                    }
                    choiceIndex++
                }
            }
            // A tie among the top counts shows, for example, "2 " plus the similar-opinions hint
            // in the percentage view and turns the title text black.
            if (matchedCount > 1) {
                val message = Sydalio.getString(com.lapioworks.cards.R.string.home_cards_similar_opinions_hint, "")
                percentageView?.setTextColor(Color.BLACK)
                percentValueView?.let {
                    Sydalio.setText(it, "$matchedCount $message")
                }
            } else {
                // A single leader shows its title in its progress color and its percentage, for
                // example "40%".
                if (maxItem != null) {
                    percentageView?.setTextColor(maxColor)
                    percentageView?.let {
                        Sydalio.setText(it, maxItem?.title)
                    }
                    percentValueView?.let {
                        Sydalio.setText(it, "${maxItem?.percentage}%")
                    }
                } else {
                    // maxItem stays null when every count is zero or there are no items; both text
                    // views then become INVISIBLE, which keeps their space in the layout.
                    percentageView?.let {
                        Sydalio.setText(it, Sydalio.getString(com.lapioworks.cards.R.string.home_cards_no_results_hint, ""))
                    }

                    percentageView?.visibility = View.INVISIBLE
                    percentValueView?.visibility = View.INVISIBLE
                }
            }
        }

    }

    /**
     * Ignores every action and payload; this block has nothing to react to.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

}
