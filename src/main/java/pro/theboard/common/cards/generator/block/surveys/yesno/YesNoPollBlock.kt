/*
 * Builds a yes/no poll view from a model block, tracks which of its two buttons was chosen and
 * shows the choice by recoloring the buttons. createBlock sets the model and layout source, and
 * generate inflates the layout for the model's type. bindView keeps both buttons in yesBtn and
 * noBtn so onClick can recolor them later. The selection lives in valueUID, which build turns into
 * a single answer. Unlike YesNoBlock, a click here does not call the content observer.
 */
package pro.theboard.common.cards.generator.block.surveys.yesno

import android.content.Context
import android.os.Bundle
import android.support.v4.R
import android.support.v4.content.ContextCompat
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

class YesNoPollBlock(context: Context) : ContentInfoBlock, View.OnClickListener {

    override fun getId(): Int {
        return super.getId()
    }

    /**
     * Set in bindView; they stay null until generate has run, and until then onClick's null-safe
     * calls do nothing.
     */
    var yesBtn: AppCompatButton? = null
    var noBtn: AppCompatButton? = null
    /**
     * Uuid read from the clicked button's tag; empty means no choice has been made yet.
     */
    private var valueUID: String = ""
    var infoBlock: YesNoModelBlock? = null
    private val context = context
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    /**
     * Returns a blank View when createBlock has not supplied both the layout creator and the
     * model.
     */
    override fun generate(): View? {
        val layCreator = layCreator
        val infoBlock = infoBlock
        if (layCreator != null && infoBlock != null) {
            return bindView(LayoutInflater.from(this.context).inflate(layCreator.deliverLayoutResource(infoBlock.type), null))
        }
        return View(context)
    }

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

            // The buttons are stored before the items are bound, so the item loop and later clicks
            // use the same references.
            yesBtn = findViewById(com.lapioworks.cards.R.id.yesBtn)
            noBtn = findViewById(com.lapioworks.cards.R.id.noBtn)

            // Item 0 labels and tags the yes button, item 1 the no button, and further items are
            // ignored. The tags hold item uuids that onClick copies into valueUID.
            infoBlock?.itemsContent?.run {
                val size = this.size ?: -1
                if (size >= 0) {
                    for (i in 0 until size) {
                        when (i) {
                            0 -> yesBtn?.let {
                                it.setOnClickListener(this@YesNoPollBlock)
                                it.tag = get(i).uuid
                                Sydalio.setText(it, get(i).title)
                            }
                            1 -> noBtn?.let {
                                it.setOnClickListener(this@YesNoPollBlock)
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

    /**
     * Always returns a list with exactly one answer, built from the current selection.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        val outAnswers = ArrayList<ContentBlockAnswer>()
        outAnswers.add(retrieveValidAnswer())
        return outAnswers
    }

    /**
     * Without a selection, the answer still carries the block id but has no uuid or value and has
     * false as its last argument. With a selection, it holds the block id, the block uuid and the
     * selected item uuid.
     */
    private fun retrieveValidAnswer(): ContentBlockAnswer {
        return when {
            valueUID.isEmpty() -> {
                ContentBlockAnswer(infoBlock?.id, null, null, null, null, false)
            }
            else -> {
                val blockId = infoBlock?.id
                val blockuuId = infoBlock?.uuid
                ContentBlockAnswer(blockId, blockuuId, valueUID)
            }
        }
    }

    /**
     * The tapped button gets application_color and the other button the second color resource, so
     * exactly one button looks selected. Repeated taps switch the choice back and forth, and
     * clicks from other view ids change nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.lapioworks.cards.R.id.yesBtn -> {
                valueUID = v.tag.toString()
                yesBtn?.setTextColor(ContextCompat.getColor(context, com.lapioworks.cards.R.color.application_color))
                noBtn?.setTextColor(ContextCompat.getColor(context, com.lapioworks.cards.R.color.ffa2a2a2))
            }
            com.lapioworks.cards.R.id.noBtn -> {
                noBtn?.setTextColor(ContextCompat.getColor(context, com.lapioworks.cards.R.color.application_color))
                yesBtn?.setTextColor(ContextCompat.getColor(context, com.lapioworks.cards.R.color.ffa2a2a2))
                valueUID = v.tag.toString()
            }
            else -> {
            }
        }
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

}

/**
 * Sets the properties that generate needs and returns the same instance, so a call can be chained
 * before generate.
 */
fun YesNoPollBlock.createBlock(
        layCreator: LayoutCreator,
        infoBlock: YesNoModelBlock,
        contentObserver: ContentObserver?
): YesNoPollBlock {
    this.infoBlock = infoBlock
    this.layCreator = layCreator
    this.contentObserver = contentObserver
    return this
}
