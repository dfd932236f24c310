/*
 * Renders a reaction poll from a ReactionBlock and turns the user's click into a survey answer.
 * createBlock sets the block, layout creator and observer, and must run before generate, or
 * generate returns an empty View. bindView inflates the layout, fills title and description, and
 * has the validator build the option views with this object as their click listener. Each click
 * stores the validator's result for the clicked view id, and build reports it as a single answer.
 */
package pro.theboard.common.cards.generator.block.surveys.reaction

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sydalio.android.Sydalio

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.reaction.ReactionBlock

class ReactionPollBlock(private val context: Context) : ContentInfoBlock, View.OnClickListener {
    var infoBlock: ReactionBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null
    /**
     * Built lazily on first use, and one instance serves both buildLayout and validate.
     */
    private val blockValidator: ReactionValidator by lazy { FaceItemInflater(context) }
    /**
     * Starts empty, meaning no option has been chosen yet.
     */
    private var valueUID: String = ""

    override fun bindAction(action: BlockAction, payload: Bundle) {
        // Do nothing
    }

    override fun generate(): View? {
        return if (null != layCreator && null != infoBlock) {
            // deliverLayoutResource maps the block's type to the layout id that gets inflated.
            val rLayout = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            bindView(LayoutInflater.from(context).inflate(rLayout, null))
        } else {
            // Returns a blank View rather than null when createBlock has not set the block or
            // layout creator.
            View(context)
        }
    }

    private fun bindView(view: View?): View? {
        if (null == view) return null

        /**
         * Show title and description only when they have text
         */
        if (infoBlock?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
            view.findViewById<TextView>(android.support.v4.R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
        }
        if (infoBlock?.description.isNullOrEmpty()) {
            view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        } else {
            view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            view.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }
        }

        val container = view.findViewById<ViewGroup>(com.lapioworks.cards.R.id.ratingContainer)
        val userOption = infoBlock?.itemsContent
        if (!userOption.isNullOrEmpty()) {
            val childLayout = blockValidator.buildLayout(userOption, this)
            // If the layout has no ratingContainer, the options go into the root view, which then
            // must be a ViewGroup or the cast throws.
            container?.addView(childLayout) ?: (view as ViewGroup).addView(childLayout)
        }
        return view
    }

    override fun build(): ArrayList<ContentBlockAnswer> =
            ArrayList<ContentBlockAnswer>().apply { add(retrieveValidAnswer()) }

    /**
     * With no choice, the answer carries only the block id and false; otherwise it carries the id,
     * uuid and chosen value.
     */
    private fun retrieveValidAnswer() = if (valueUID.isEmpty()) {
        ContentBlockAnswer(infoBlock?.id, null, null, null, null, false)
    } else {
        ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, valueUID)
    }

    override fun onClick(v: View) {
        // Each click overwrites the previous choice, so only the last tapped option is answered.
        valueUID = blockValidator.validate(v.id)
    }
}

fun ReactionPollBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: ReactionBlock,
        contentObserver: ContentObserver?
): ReactionPollBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    return this
}
