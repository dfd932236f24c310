/*
 * Renders the result view for a rating card with up to two panes, the user's own answer and the
 * community average. generate inflates the layout chosen for the block type, and bindView decides
 * which panes and backgrounds stay visible. The status and avg fields both drive that decision, so
 * they must be set before generate runs. Inside bindView, setupView fills one pane according to
 * the block's icon template, and setSmileImage maps an integer rating to a smile drawable. The
 * block collects no answers and reacts to no actions.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sydalio.android.Sydalio

import java.text.SimpleDateFormat

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.hyvinka.R
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.rating.DataContent
import pro.theboard.network.data.models.cards.content.rating.RatingBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

/**
 * Result block for rating cards: shows the user's answer and the community average.
 */
class RatingResultBlock(private val context: Context) : ContentInfoBlock {
    var layCreator: LayoutCreator? = null
    var infoBlock: RatingBlock? = null
    var contentObserver: ContentObserver? = null

    /**
     * Only PENDING is tested here. It takes priority over every other state in bindView.
     */
    var status: CardStatisticStatus? = CardStatisticStatus.NEVER
    /**
     * A negative value means there is no community average. It selects the user-only layout in
     * bindView and defaults to -1.
     */
    var avg: Float = -1.0F

    /**
     * Without a layout creator and a block, this returns an empty View(context) instead of an
     * inflated layout.
     */
    override fun generate(): View? = if (layCreator != null && infoBlock != null) {
        val resID = layCreator!!.deliverLayoutResource(infoBlock!!.type)
        LayoutInflater.from(context).inflate(resID, null).let {
            bindView(it)
        }
    } else View(context)

    private fun bindView(view: View?): View? {
        if (view == null) return null

        view.findViewById<TextView>(R.id.description)?.visibility = View.GONE

        val data: DataContent? = infoBlock?.data
        var answerUser: ItemStatistic? = null

        // Stays at -1 when there is no block or no statistics list. Only a count above 1 enables
        // the two-pane layout.
        var statisticsCount = -1
        infoBlock?.let { infoBlock ->
            infoBlock.itemsStatistic?.let { statsList ->
                statisticsCount = statsList.size
            }

            with(infoBlock) {
                itemsStatistic?.forEach {
                    // The last item with a non-null answerUser wins, because each match overwrites
                    // the variable.
                    if (it.answerUser != null) answerUser = it
                }
            }
        }

        // Ratings 1 to 5 map to the five active smile drawables in order. Null, 0 or any value
        // above 5 falls back to the star drawable.
        fun setSmileImage(icon: ImageView?, rating: Int?) {
            when (rating) {
                1 -> icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_rating_1_0_active)
                2 -> icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_rating_1_1_active)
                3 -> icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_rating_1_2_active)
                4 -> icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_rating_1_3_active)
                5 -> icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_rating_1_4_active)

                else -> {
                    icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_card_rating_star)
                }
            }
        }



        // fills a pane with the user's answer or, by default, the community average
        fun setupView(view: View?, itemStat: ItemStatistic? = null, isCommunityPane: Boolean = true) {
            // The view is either the left or the right container. Each one holds its own title,
            // counter and icon, looked up by the same ids.
            val title: TextView? = view?.findViewById(android.support.v4.R.id.title)
            val counter: TextView? = view?.findViewById(com.lapioworks.cards.R.id.iconCounter)
            val icon: ImageView? = view?.findViewById(android.support.v4.R.id.icon)

            val hasUserAnswer = itemStat?.answerUser != null
            // Only the user's own pane gets the application colour; community panes and panes
            // without an answer are grey. The colour is applied even when data is null or the icon
            // template is not recognised.
            val color = if (hasUserAnswer && !isCommunityPane) {
                ContextCompat.getColorStateList(context, com.lapioworks.cards.R.color.application_color)
            } else {
                ContextCompat.getColorStateList(context, com.lapioworks.cards.R.color.ffa2a2a2)
            }
            title?.setTextColor(color)

            if (data != null) {

                val myAnswerStr = Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_card_my_answer_hint,
                        "")
                val communityAnswerStr = Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_filter_community,
                        "")

                // Only "smiles", "stars" and "numbers" set any text. Any other template leaves the
                // pane with just the title colour.
                when (data.iconTemplate) {
                    "smiles" -> {
                        counter?.visibility = View.GONE

                        //set smiles icon
                        if (hasUserAnswer && !isCommunityPane) {
                            // The user's answer title must parse as an integer. Text that is not
                            // numeric becomes null and shows the star.
                            setSmileImage(icon, itemStat!!.title?.toIntOrNull())
                            title?.let { Sydalio.setText(it, myAnswerStr) }
                        } else {
                            // toInt truncates the average. With avg 3.7 the third smile is shown,
                            // while 0.5 becomes 0 and shows the star.
                            val intValue = avg.toInt()
                            setSmileImage(icon, intValue)

                            title?.let { Sydalio.setText(it, communityAnswerStr) }
                        }
                    }

                    "stars" -> {
                        icon?.setImageResource(com.lapioworks.cards.R.drawable.ic_card_rating_star)

                        if (hasUserAnswer && !isCommunityPane) {
                            counter?.let { Sydalio.setText(it, itemStat!!.title) }
                            title?.let { Sydalio.setText(it, myAnswerStr) }
                        } else {
                            // The average is shown unrounded through Float.toString, so 4.25
                            // appears as "4.25".
                            counter?.let { Sydalio.setText(it, avg.toString()) }
                            title?.let { Sydalio.setText(it, communityAnswerStr) }
                        }
                    }

                    "numbers" -> {
                        counter?.visibility = View.GONE
                        icon?.visibility = View.GONE

                        // The dimension is already in pixels, so COMPLEX_UNIT_PX avoids scaling it
                        // a second time.
                        title?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                context.resources.getDimension(com.lapioworks.cards.R.dimen.default_text_size))
                        if (hasUserAnswer && !isCommunityPane) {
                            title?.let { Sydalio.setText(it, myAnswerStr + ": " + itemStat!!.title.toString()) }
                        } else {
                            title?.let { Sydalio.setText(it, "$communityAnswerStr: $avg") }
                        }
                    }
                }
            }
        }

        when {
            // The branches are tested top to bottom and the first match wins. With status NEVER,
            // avg 4.2, an answer and three statistics, neither pane is hidden: left shows the user
            // and right shows the community.
            status == CardStatisticStatus.PENDING -> {
                //case when card in pending mode (answer sent, results not available yet)

                view.findViewById<View>(com.lapioworks.cards.R.id.leftBtnContainer).visibility = View.GONE
                view.findViewById<View>(com.lapioworks.cards.R.id.rightBtnContainer).visibility = View.GONE
                view.findViewById<View?>(com.lapioworks.cards.R.id.bg1)?.visibility = View.GONE
                view.findViewById<View?>(com.lapioworks.cards.R.id.bg2)?.visibility = View.VISIBLE
                view.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE

                // The pattern expects a numeric zone offset such as +0300 and uses the current app
                // locale.
                val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
                view.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let {
                    Sydalio.setText(it,
                            Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_title, "") + " " +
                                    parser.parseToShortFormat(answerUser?.available_at))
                }

            }

            // The user's answer goes into the right container with user styling, and the left pane
            // and its background are hidden.
            avg < 0 -> {
                //no community average: only the right pane is shown
                //other will hide
                setupView(view.findViewById(com.lapioworks.cards.R.id.rightBtnContainer), answerUser, false)

                view.findViewById<View>(com.lapioworks.cards.R.id.leftBtnContainer).visibility = View.GONE
                view.findViewById<View>(com.lapioworks.cards.R.id.bg1).visibility = View.GONE

            }

            // When avg is non-negative but the user has not answered, the right container shows
            // the community average with default arguments.
            answerUser == null -> {
                //user has not answered: only the community pane is shown
                view.findViewById<View>(com.lapioworks.cards.R.id.leftBtnContainer).visibility = View.GONE
                view.findViewById<View?>(com.lapioworks.cards.R.id.bg1)?.visibility = View.GONE

                setupView(view.findViewById(com.lapioworks.cards.R.id.rightBtnContainer))
            }

            // Two panes need more than one statistic item. With only one item, the else branch
            // hides everything.
            statisticsCount > 1 -> {
                // case we have 2panes community and my
                setupView(view.findViewById(com.lapioworks.cards.R.id.leftBtnContainer), answerUser, false)
                setupView(view.findViewById(com.lapioworks.cards.R.id.rightBtnContainer))

            }

            else -> {
                //otherwise hide both panes and backgrounds
                view.findViewById<View>(com.lapioworks.cards.R.id.leftBtnContainer).visibility = View.GONE
                // Both panes and both backgrounds are hidden. This happens when there is an answer
                // and an average but at most one statistic item.
                view.findViewById<View>(com.lapioworks.cards.R.id.rightBtnContainer).visibility = View.GONE
                view.findViewById<View?>(com.lapioworks.cards.R.id.bg1)?.visibility = View.GONE
                view.findViewById<View?>(com.lapioworks.cards.R.id.bg2)?.visibility = View.GONE

            }

        }

        return view
    }

    /**
     * A result block submits nothing, so it returns an empty list.
     */
    override fun build(): ArrayList<ContentBlockAnswer> =
            ArrayList()

    override fun bindAction(action: BlockAction, payload: Bundle) {
    }
}
