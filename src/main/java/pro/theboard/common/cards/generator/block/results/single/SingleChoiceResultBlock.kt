/*
 * Builds the results view for a single-choice card block. generate asks layCreator for a layout
 * matching the block's type. bindView then sets the title and draws a vertical chart when the
 * layout has a chartContainer, or a horizontal summary when it has replyProgress. Both charts read
 * infoBlock.itemsStatistic and branch on status: PENDING and NEVER hide the counts, while any
 * other value, null included, shows the tallies. createBlock must set layCreator and infoBlock
 * first, otherwise generate returns a blank View; actions are ignored and no answers are produced.
 */
package pro.theboard.common.cards.generator.block.results.single

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import java.text.SimpleDateFormat
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.block.results.ChartAdapter
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.common.home.cards.ResultCardProgressView
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.single.SingleBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class SingleChoiceResultBlock(
    private val context: Context
) : ContentInfoBlock {
    var infoBlock: SingleBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null
    /**
     * Nullable, unlike in the control block; a null status is treated like available results,
     * since neither chart matches it against PENDING or NEVER.
     */
    var status: CardStatisticStatus? = CardStatisticStatus.NEVER

    override fun generate(): View {
        // Both fields are required; without either, an empty placeholder View is returned instead
        // of inflating anything.
        return if (layCreator != null && infoBlock != null) {
            val viewContainer = LayoutInflater.from(context)
                .inflate(layCreator?.deliverLayoutResource(infoBlock!!.type)!!, null)

            bindView(viewContainer)
        } else {
            View(context)
        }
    }

    private fun bindView(view: View): View {
        val title = infoBlock?.title
        if (title.isNullOrEmpty()) {
            view.findViewById<TextView?>(android.support.v4.R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView?>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView?>(android.support.v4.R.id.title)?.let {
                Sydalio.setText(it, infoBlock?.title)
            }
        }

        // The description is hidden for every layout this block inflates.
        view.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE

        // chartContainer is checked first, so a layout holding both ids gets only the vertical
        // chart, and a layout with neither keeps just its title.
        if (view.findViewById<View?>(pro.theboard.hyvinka.R.id.chartContainer) != null) {
            generateVerticalChart(view)
        } else if (view.findViewById<View?>(R.id.replyProgress) != null) {
            generateHorizontalChart(view)
        }
        return view
    }

    private fun generateVerticalChart(view: View) {
        val chartParent = view.findViewById<ViewGroup>(pro.theboard.hyvinka.R.id.chartContainer)
        val chartViewContainer = inflateChartView(chartParent)

        chartViewContainer.setBackgroundResource(android.R.color.white)

        // A null statistics list falls back to an empty list, so ChartAdapter is built over no
        // items.
        val items = infoBlock?.itemsStatistic ?: kotlin.collections.ArrayList()

        val adapter = ChartAdapter(context, items)

        // The same index i addresses the adapter row and items, pairing each row with the
        // statistic at that position.
        for (i in 0 until adapter.itemCount) {
            val view = adapter.getView(i)

            // Counts stay hidden while results are pending or never requested; a null status keeps
            // them visible.
            if (status == CardStatisticStatus.PENDING || status == CardStatisticStatus.NEVER) {
                view.findViewById<View>(R.id.replyProgress)?.visibility = View.GONE
                view.findViewById<View>(R.id.percent)?.visibility = View.GONE
            }

            chartViewContainer.findViewById<RadioGroup>(R.id.chartRadioGroup)
                .addView(
                    view, RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                    )
                )

            // A non-blank free-text answer is added as a grey text row directly after its option's
            // row in the same group.
            if (!items[i].answerUser?.value.isNullOrBlank()) {
                val margin = context.resources.getDimension(R.dimen.application_margin)
                val answer = TextView(context).apply {

                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    setTextColor(ContextCompat.getColor(context, R.color.ffa2a2a2))
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimension(R.dimen.default_text_size)
                    )
                    // Left, right and bottom padding use application_margin; top padding is zero.
                    setPadding(margin.toInt(), 0, margin.toInt(), margin.toInt())
                    Sydalio.setText(this, items[i].answerUser?.value)
                }

                chartViewContainer.findViewById<RadioGroup>(R.id.chartRadioGroup)
                    .addView(answer)
            }

        }
    }

    private fun inflateChartView(parentView: ViewGroup): View {
        val chartValueContainer = LayoutInflater.from(context).inflate(
            R.layout.answer_chart_layout, null
        )
        // Clears whatever the parent already holds so the freshly inflated chart is its only
        // child.
        parentView.removeAllViews()
        parentView.addView(chartValueContainer)
        return chartValueContainer
    }


    private fun generateHorizontalChart(view: View) {

        // PENDING: hide the summary and show the availability button. A missing or empty
        // statistics list leaves the date out.
        if (status == CardStatisticStatus.PENDING) {
            view.findViewById<View>(R.id.percentage)?.visibility = View.GONE
            view.findViewById<View>(R.id.itemTitle)?.visibility = View.GONE
            view.findViewById<View>(R.id.replyProgress)?.visibility = View.GONE
            view.findViewById<View>(R.id.bg1)?.visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.resultButton)?.visibility = View.VISIBLE
            val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent()
            )
            view.findViewById<MaterialButton>(R.id.resultButton)?.let {
                Sydalio.setText(
                    it,
                    "${Sydalio.getString(R.string.main_card_scene_results_title, "")} ${
                        dateFormat.parseToShortFormat(
                            infoBlock?.itemsStatistic?.firstOrNull()?.available_at
                        )
                    }"
                )
            }


        } else if (status == CardStatisticStatus.NEVER) {

            view.findViewById<View>(R.id.percentage)?.visibility = View.GONE
            view.findViewById<View>(R.id.itemTitle)?.visibility = View.GONE
            view.findViewById<View>(R.id.replyProgress)?.visibility = View.GONE
            // With no statistics, only the hidden summary views change.
            if (!infoBlock?.itemsStatistic.isNullOrEmpty()) {

                view.findViewById<View>(R.id.bg1)?.visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.resultButton)?.visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.resultButton)?.let {
                    Sydalio.setText(it, bindSubmitedOptions(infoBlock?.itemsStatistic))
                }
                // Single-line mode keeps even a long answer on one line of the button.
                view.findViewById<MaterialButton>(R.id.resultButton)?.setSingleLine(true)
            }

        } else {

            val title = view.findViewById<TextView?>(R.id.itemTitle)
            val percentage = view.findViewById<TextView?>(R.id.percentage)
            val progress = view.findViewById<ResultCardProgressView>(R.id.replyProgress)

            // When itemsStatistic is non-null, results is that same list object, so the sort below
            // reorders infoBlock.itemsStatistic in place for the loop that follows.
            val results = infoBlock?.itemsStatistic ?: arrayListOf()

            // Orders by count, highest first; for example counts 2, 5, 5 become 5, 5, 2.
            results.sortWith(Comparator { o1, o2 -> o2.count.compareTo(o1.count) })

            progress.showResults(ResultCardProgressView.ResultWrapper.convertFromItemStatistic(results), true)

            //Проверка, есть ли участники с одинаковым опросом
            var maxPercentage: ItemStatistic? = null
            var maxCountOfSimilar = 0
            var accentColor = 0


            var selectedIndex = 0
            // After the descending sort, the first non-zero item becomes the leader and later
            // items can only tie it or fall below it. Zero counts are skipped without advancing
            // selectedIndex. With counts 5, 5, 2 the leader is the first 5, maxCountOfSimilar ends
            // at 2 and selectedIndex at 3.
            infoBlock?.itemsStatistic?.forEach { item ->
                with(item) {
                    if (count == 0) return@with

                    if (maxPercentage == null) {
                        maxPercentage = item
                        // The color is looked up by the leader's position among the non-zero items
                        // seen so far.
                        accentColor = progress.getUserChoiceColor(selectedIndex)
                        ++selectedIndex
                        ++maxCountOfSimilar
                        return@with
                    }

                    // A strictly larger count takes over as leader and restarts the tie count at
                    // 1.
                    if (count > maxPercentage!!.count) {
                        maxPercentage = item
                        accentColor = progress.getUserChoiceColor(selectedIndex)

                        maxCountOfSimilar = 1
                        ++selectedIndex
                        return@with
                    }

                    if (count == maxPercentage!!.count) {
                        ++maxCountOfSimilar
                        ++selectedIndex
                        return@with
                    }

                    ++selectedIndex
                }
            }

            when {

                //Если совпадений больше 1, то показываем кастомный хинт
                maxCountOfSimilar > 1 -> {
                    // Ties take precedence over a single leader: with counts 5, 5, 2 the
                    // percentage view reads 2 followed by the similar-opinions hint, and only the
                    // title's color is changed, to black.
                    val anotherOpinion =
                        Sydalio.getString(R.string.home_cards_similar_opinions_hint, "")
                    title?.setTextColor(Color.BLACK)
                    percentage?.let { Sydalio.setText(it, "$maxCountOfSimilar $anotherOpinion") }
                }

                // With counts 7, 3 the title shows the first item's title in its accent color, and
                // the percentage view shows its percentage field followed by %.
                maxPercentage != null -> {
                    //Окрашиваем заголовок в цвет самого популярного варианта
                    title?.setTextColor(accentColor)
                    title?.let { Sydalio.setText(it, maxPercentage!!.title) }
                    percentage?.let { Sydalio.setText(it, "${maxPercentage!!.percentage}%") }
                }

                else -> {
                    // Reached when every count is zero or the list is empty. The title shows the
                    // no-results hint, and the figures become invisible rather than gone, so they
                    // keep their layout space.
                    title?.let {
                        Sydalio.setText(it, Sydalio.getString(R.string.home_cards_no_results_hint, ""))
                    }

                    percentage?.visibility = View.INVISIBLE
                    progress?.visibility = View.INVISIBLE

                }
            }
        }

    }

    /**
     * Text for the NEVER button. A single-item list shows that item's title whatever its answer.
     * Otherwise each item with an answerUser overwrites the result, so the last answered item
     * wins. A blank value gives its title, a value over 25 characters is cut to 25 plus "...", and
     * anything else is used as is. No answered items, or a null list, yields an empty string.
     */
    private fun bindSubmitedOptions(itemsStatistic: ArrayList<ItemStatistic>?): CharSequence? {
        if (itemsStatistic?.size == 1) {
            return itemsStatistic!![0].title
        }

        var displayableText = ""

        itemsStatistic?.forEach { item ->
            if (item?.answerUser != null) {
                displayableText = if (item?.answerUser?.value.isNullOrBlank()) {
                    item.title ?: ""
                } else if ((item?.answerUser?.value?.length ?: 0) > 25) {
                    "${item?.answerUser?.value?.subSequence(0, 25)}".plus("...")
                } else {
                    item?.answerUser?.value ?: ""
                }
            }
        }

        return displayableText
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    /**
     * Returns a new empty list, so this block adds no answers.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return arrayListOf()
    }
}
