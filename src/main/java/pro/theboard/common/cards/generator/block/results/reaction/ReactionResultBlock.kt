/*
 * Renders a reaction block's results card. generate asks the LayoutCreator for the layout that
 * matches the block type, inflates it, and bindView fills it in. bindView sets or hides the title,
 * hides the description, and then acts on status. For PENDING it shows the date when results
 * become available; for NEVER, and for other statuses when there is more than one item, it
 * attaches the face layout from FaceItemInflater. The fields must be set, usually through
 * createBlock, before generate is called. The block gives no answers and ignores actions.
 */
package pro.theboard.common.cards.generator.block.results.reaction

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.text.SimpleDateFormat

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

internal class ReactionResultBlock(private val context: Context) : ContentInfoBlock {

    /**
     * Created on first use, so nothing is built while the status is PENDING.
     */
    private val blockValidator: ReactionValidator by lazy { FaceItemInflater(context) }

    var layCreator: LayoutCreator? = null
    var infoBlock: ReactionBlock? = null
    var contentObserver: ContentObserver? = null
    /**
     * Defaults to NEVER unless createBlock reads another status from its extras.
     */
    var status = CardStatisticStatus.NEVER

    /**
     * If either layCreator or infoBlock is null, a blank View is returned instead of the inflated
     * layout.
     */
    override fun generate(): View? = layCreator?.let { lc ->
        infoBlock?.let {
            val res = lc.deliverLayoutResource(it.type)
            bindView(LayoutInflater.from(context).inflate(res, null))
        }
    } ?: View(context)

    private fun bindView(view: View?): View? {
        view?.let { v ->
            if (!this.infoBlock?.title.isNullOrEmpty()) {
                v.findViewById<TextView>(R.id.title)?.also {
                    it.visibility = View.VISIBLE
                    Sydalio.setText(it, this.infoBlock?.title)
                }
            } else  {
                v.findViewById<TextView>(R.id.title)?.visibility = View.GONE
            }
            v.findViewById<TextView>(R.id.description)?.visibility = View.GONE

            val container = v.findViewById<ViewGroup>(R.id.ratingContainer)
            // Gives the item count, or -1 when there is no list; it is checked only for statuses
            // other than PENDING and NEVER.
            val counter = this.infoBlock?.itemsStatistic?.size ?: -1
            if (status == CardStatisticStatus.PENDING) {
                // Results are not available yet: show the date they will be
                v.findViewById<View>(R.id.bg1)?.visibility = View.VISIBLE
                v.findViewById<MaterialButton>(R.id.resultButton)?.also {
                    it.visibility = View.VISIBLE
                    // Parses ISO-like timestamps with a numeric zone offset, e.g.
                    // "2020-01-01T10:00:00+0000"; the first item's available_at is taken as the
                    // date for the whole block, and an empty or missing list leaves the date out.
                    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
                    // The results title is formatted with an empty argument and then followed by a
                    // space and the short date.
                    Sydalio.setText(it, "${Sydalio.getString(R.string.main_card_scene_results_title,
                            "")} ${df.parseToShortFormat(this.infoBlock?.itemsStatistic?.firstOrNull()?.available_at)}")
                }
            } else if (status == CardStatisticStatus.NEVER){
                // With NEVER the inflater takes the lone-icon path, marking only the faces the
                // user answered.
                blockValidator.buildLayout(this.infoBlock!!.itemsStatistic, status).apply {
                    // When the layout has no ratingContainer, the faces are added to the root
                    // view, which must then be a ViewGroup.
                    container?.addView(this) ?: (view as ViewGroup).addView(this)
                }
            } else {
                // For INSTANT and other statuses, faces are drawn only when there are at least two
                // items; with 3 items they are shown, but with 1, 0 or -1 the block shows just its
                // title.
                if (counter > 1) {
                    blockValidator.buildLayout(this.infoBlock!!.itemsStatistic, status).apply {
                        container?.addView(this) ?: (view as ViewGroup).addView(this)
                    }
                } else {}
            }
        }
        return view
    }

    /**
     * Contributes no answers.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return arrayListOf()
    }

    /**
     * Actions are ignored.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
    }
}
