/*
 * Renders a like/dislike vote block that highlights the current choice and reports it only when
 * build() is called. After createBlock sets the info block, layout creator and observer,
 * generate() inflates the layout for the block type and binds the title, the description and up to
 * two buttons, tagging each with its item's uuid. The button views are kept in fields so onClick
 * can retint both of them: the chosen one gets application_color and the other the ffa2a2a2 color.
 * onClick also stores the uuid in valueUID, which build() reads; unlike VoteBlock, a click does
 * not notify the observer.
 */
package pro.theboard.common.cards.generator.block.surveys.vote

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.R
import android.support.v4.content.ContextCompat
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
import pro.theboard.network.data.models.cards.content.vote.VoteBlock

class VotePollBlock(private val context: Context): ContentInfoBlock, View.OnClickListener {

    var infoBlock: PBCVoteBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null
    /**
     * Both buttons are held so a click can retint the button that was not clicked. They stay null
     * until generate() binds them.
     */
    var likeBtn: AppCompatImageButton? = null
    var dislikeBtn: AppCompatImageButton? = null

    /**
     * Uuid of the selected item; an empty value means nothing has been chosen.
     */
    private var valueUID: String = ""

    /**
     * Returns a blank View when the layout creator or info block is unset.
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

        // A null or empty title hides the view; otherwise the view is made visible and filled.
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

        // If the layout lacks either id, that field stays null and every later ?. call on it is
        // skipped.
        likeBtn = connectView.findViewById(com.lapioworks.cards.R.id.likeBtn)
        dislikeBtn = connectView.findViewById(com.lapioworks.cards.R.id.dislikeBtn)

        val itemsContent = infoBlock?.itemsContent
        // -1 only when itemsContent is null, which skips the loop; an empty list runs it zero
        // times.
        val size = itemsContent?.size ?: -1

        if (size >= 0) {
            for (index in 0 until size) {
                val content = infoBlock!!.itemsContent[index]
                // Index 0 binds the like button and index 1 the dislike button; items past the
                // second are ignored.
                when (index) {
                    0 -> {
                        likeBtn?.apply {
                            setOnClickListener(this@VotePollBlock)
                            tag = itemsContent!![index].uuid
                            // The icon depends on the item title, so it may not match the button's
                            // position.
                            setImageResource(getResBtnId(content.title))
                        }
                    }
                    1 -> {
                        dislikeBtn?.apply {
                            setOnClickListener(this@VotePollBlock)
                            tag = itemsContent!![index].uuid
                            setImageResource(getResBtnId(content.title))
                        }
                    }
                }
            }
        }

        return connectView
    }

    private fun getResBtnId(title: String?): Int {
        // Only an exact ":like:" title selects the like icon; null or any other title selects the
        // dislike icon.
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

    private fun retrieveValidAnswer(): ContentBlockAnswer {
        return if (valueUID.isEmpty()) {
            // Even without a choice, the answer keeps the block id, with a false last flag.
            ContentBlockAnswer(infoBlock?.id, null, null, null, null, false)
        } else {
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, valueUID)
        }
    }

    /**
     * Each branch tints the pressed button with application_color and the other with the ffa2a2a2
     * color, so only the current choice looks selected. A click on any other view changes nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.lapioworks.cards.R.id.dislikeBtn -> {
                dislikeBtn?.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, com.lapioworks.cards.R.color.application_color)))
                likeBtn?.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, com.lapioworks.cards.R.color.ffa2a2a2)))
                valueUID = v.tag.toString()
            }
            com.lapioworks.cards.R.id.likeBtn -> {
                dislikeBtn?.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, com.lapioworks.cards.R.color.ffa2a2a2)))
                likeBtn?.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, com.lapioworks.cards.R.color.application_color)))
                valueUID = v.tag.toString()
            }
        }
    }

    /**
     * This block reacts to no external actions.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
        //nothing
    }
}

/**
 * The infoBlock parameter type resolves to the network model through the explicit import, not to
 * this package's VoteBlock view class. The function returns the same instance after setting all
 * three fields.
 */
fun VotePollBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: VoteBlock,
        contentObserver: ContentObserver?
): VotePollBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    return this
}
