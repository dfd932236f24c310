/*
 * Turns a yes/no model block into an inflated view whose two buttons record the chosen item, then
 * reports that choice as one answer. createBlock must set infoBlock, layCreator and
 * contentObserver before generate runs. generate then picks the layout for the model's type, and
 * bindView fills in the text and wires the buttons. A click stores the item uuid in valueUID and
 * notifies the observer, and build reads valueUID back.
 */
package pro.theboard.common.cards.generator.block.surveys.yesno

import android.content.Context
import android.os.Bundle
import android.support.v4.R
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock as YesNoModelBlock

class YesNoBlock(context: Context) : ContentInfoBlock, View.OnClickListener {

    /**
     * Holds the uuid of the tapped item, copied from the button tag in onClick. It stays empty
     * until a yes or no button is clicked, and retrieveValidAnswer treats empty as no answer.
     */
    private var valueUID: String = ""
    override fun getId(): Int {
        return super.getId()
    }

    var infoBlock: YesNoModelBlock? = null
    private val context = context
    var layCreator: LayoutCreator? = null

    var contentObserver: ContentObserver? = null

    /**
     * Copies both properties into locals so the null check smart-casts them. If createBlock has
     * not set them, a blank View comes back instead of the inflated layout.
     */
    override fun generate(): View? {
        val layCreator = layCreator
        val infoBlock = infoBlock
        if (layCreator != null && infoBlock != null) {
            val layout = layCreator.deliverLayoutResource(infoBlock.type)
            val inflater = LayoutInflater.from(this.context)
            return bindView(inflater.inflate(layout, null))
        }
        return View(context)
    }

    /**
     * Hides the title and description views when the model text is null or empty, so no blank line
     * shows; otherwise it makes them visible and sets the text.
     */
    private fun bindView(view: View?): View? {
        view?.run {
            infoBlock?.run {
                if (title.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.title)?.visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.title)?.let { Sydalio.setText(it, title) }
                }

                if (description.isNullOrEmpty()) {
                    findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
                } else {
                    findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
                    findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let { Sydalio.setText(it, description) }
                }
            }

            // Maps items by position: item 0 goes to the yes button, item 1 to the no button, and
            // any further items are ignored. With only one item, the no button gets no listener or
            // tag. Each tag holds the item uuid that onClick reads back.
            infoBlock?.itemsContent?.run {
                val size = this?.size ?: -1
                if (size >= 0) {
                    for (i in 0 until size) {
                        when (i) {
                            0 -> findViewById<AppCompatButton>(com.lapioworks.cards.R.id.yesBtn)?.let {
                                it.setOnClickListener(this@YesNoBlock)
                                it.tag = get(i).uuid
                                Sydalio.setText(it, get(i).title)
                            }
                            1 -> findViewById<AppCompatButton>(com.lapioworks.cards.R.id.noBtn)?.let {
                                it.setOnClickListener(this@YesNoBlock)
                                it.tag = get(i).uuid
                                Sydalio.setText(it, get(i).title)
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
        return view
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        val outAnswers = ArrayList<ContentBlockAnswer>()
        outAnswers.add(retrieveValidAnswer())
        return outAnswers
    }

    /**
     * With no selection, every field is null and the last argument is false. Otherwise the answer
     * carries the block id, the block uuid and the selected item uuid.
     */
    private fun retrieveValidAnswer(): ContentBlockAnswer {
        return when {
            valueUID.isEmpty() -> {
                ContentBlockAnswer(null, null, null, null, null, false)
            }
            else -> {
                val blockId = infoBlock?.id
                val blockuuId = infoBlock?.uuid
                ContentBlockAnswer(blockId, blockuuId, valueUID)
            }
        }
    }

    /**
     * Each yes or no click overwrites the earlier choice, so the last tap wins.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.lapioworks.cards.R.id.yesBtn, com.lapioworks.cards.R.id.noBtn -> {
                valueUID = v.tag.toString()
            }
            else -> {
                /* no op */
            }
        }
        // Runs for every click this listener receives, and passes -1 as the id when no model is
        // set.
        contentObserver?.submitCardAction(id = infoBlock?.id ?: -1)
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

}

/**
 * Sets the three properties that generate and onClick read and returns the same instance, so it
 * can be chained straight into generate.
 */
fun YesNoBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: YesNoModelBlock,
        contentObserver: ContentObserver?
): YesNoBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    return this
}
