/*
 * Renders a like/dislike vote card block and reports the chosen item as an answer. The layout
 * creator, info block and observer must be set (as createBlock does) before generate(); otherwise
 * a blank View is returned. generate() inflates the layout for the block type and binds the title,
 * the description and up to two image buttons, tagging each button with its item's uuid. A click
 * stores that uuid in valueUID and notifies the observer, and build() later turns valueUID into
 * the block's answer.
 */
package pro.theboard.common.cards.generator.block.surveys.vote

import android.content.Context
import android.os.Bundle
import android.support.v4.R
import android.support.v7.widget.AppCompatImageButton
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.vote.VoteBlock as PBCVoteBlock

class VoteBlock(private val context: Context): ContentInfoBlock, View.OnClickListener {

    var infoBlock: PBCVoteBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    /**
     * Uuid of the last clicked item; an empty value means nothing has been chosen yet.
     */
    private var valueUID: String = ""

    /**
     * Falls back to an empty View when either required field is unset, so callers always get a
     * View unless inflation yields null.
     */
    override fun generate(): View? {
        return if (layCreator != null && infoBlock != null) {
            val layoutResource = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            val viewLay = LayoutInflater.from(context).inflate(layoutResource, null)
            bindView(viewLay)
        } else {
            View(context)
        }
    }

    private fun bindView(connectView: View?): View? {
        if (connectView == null) return null

        // A null or empty title hides the view, so no blank gap is left; otherwise the view is
        // shown again and the text is set.
        if (infoBlock?.title.isNullOrEmpty()) {
            connectView.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        } else {
            connectView.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
            connectView.findViewById<TextView>(R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
        }

        if (infoBlock?.description.isNullOrEmpty()) {
            connectView.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        } else {
            connectView.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            connectView.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let { Sydalio.setText(it, infoBlock?.description) }
        }

        // The loop bound comes from items, but the loop reads itemsContent by the same index, so
        // itemsContent needs at least as many entries as the indices used. A null items list gives
        // -1 and skips the loop.
        val size = infoBlock?.items?.size ?: -1

        if (size >= 0) {
            for (index in 0 until size) {
                val content = infoBlock!!.itemsContent[index]
                // Only the first two items get buttons; with three items, the third is bound to
                // nothing.
                when (index) {
                    0 -> {
                        connectView.findViewById<AppCompatImageButton>(com.lapioworks.cards.R.id.likeBtn)?.apply {
                            setOnClickListener(this@VoteBlock)
                            tag = content.uuid
                            // The icon follows the item's title, not its position, so item 0 may
                            // still show the dislike icon.
                            setImageResource(getResBtnId(content.title))
                        }
                    }
                    1 -> {
                        connectView.findViewById<AppCompatImageButton>(com.lapioworks.cards.R.id.dislikeBtn)?.apply {
                            setOnClickListener(this@VoteBlock)
                            tag = content.uuid
                            setImageResource(getResBtnId(content.title))
                        }
                    }
                }
            }
        }

        return connectView
    }

    /**
     * Only the exact title ":like:" gives the like icon; any other title, including null, gives
     * the dislike icon.
     */
    private fun getResBtnId(title: String?): Int {
        return if (title.equals(":like:")) {
            com.lapioworks.cards.R.drawable.ic_like
        } else {
            com.lapioworks.cards.R.drawable.ic_dislike
        }
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        val combinedAnswer = ArrayList<ContentBlockAnswer>()
        combinedAnswer.add(retrieveValidAnswer())

        return combinedAnswer
    }

    /**
     * With no choice, every field is null and the last flag is false; otherwise the answer carries
     * the block id, the block uuid and the chosen item uuid.
     */
    private fun retrieveValidAnswer(): ContentBlockAnswer {
        return if (valueUID.isEmpty()) {
            ContentBlockAnswer(null, null, null, null, null, false)
        } else {
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, valueUID)
        }
    }

    /**
     * Both buttons store their tag, which bindView set to the item uuid, so a later click replaces
     * an earlier choice.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.lapioworks.cards.R.id.dislikeBtn -> {
                valueUID = v.tag.toString()
            }
            com.lapioworks.cards.R.id.likeBtn -> {
                valueUID = v.tag.toString()
            }
        }

        // The observer is notified on every click, with -1 when there is no info block.
        contentObserver?.submitCardAction(id = infoBlock?.id ?: -1)
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {
        //nothing
    }
}
