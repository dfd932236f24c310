/*
 * Renders a reaction survey block made of a title, a description and a row of faces, and records
 * which face the user chose. Its data fields are filled by createBlock before generate runs;
 * generate inflates the layout and hands the items to a FaceItemInflater, registering this block
 * as the click listener. Each click stores the chosen item's uuid and, when one was found, asks
 * the observer to submit the card; build later turns that uuid into the block's answer.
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

/**
 * Reaction block
 *
 */

class ReactionBlock(private val context: Context): ContentInfoBlock, View.OnClickListener{

    /**
     * Lazy and kept for the block's lifetime, so validate acts on the row from the most recent
     * generate call.
     */
    private val blockValidator by lazy { FaceItemInflater(context) }
    var infoBlock: pro.theboard.network.data.models.cards.content.reaction.ReactionBlock? = null
    var layCreator: LayoutCreator? = null
    /**
     * uuid of the last clicked face; empty means no valid choice yet.
     */
    private var valueUID = ""
    var contentObserver: ContentObserver? = null

    override fun generate(): View? {
        // Without both the layout creator and the block data, an empty plain View is returned
        // instead of failing.
        return if (layCreator != null && infoBlock != null){
            LayoutInflater.from(context)
                    .inflate(layCreator!!.deliverLayoutResource(this.infoBlock!!.type), null)
                    .bindView()
        } else View(context)
    }

    private fun View.bindView(): View?{
        //Datastrings
        if (this@ReactionBlock.infoBlock?.title.isNullOrEmpty()){
            findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.GONE
        } else {
            findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
            findViewById<TextView>(android.support.v4.R.id.title)?.apply {
                Sydalio.setText(this, this@ReactionBlock.infoBlock?.title)
            }
        }
        if (this@ReactionBlock.infoBlock?.description.isNullOrEmpty()){
            findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
        } else {
            findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.VISIBLE
            findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.apply {
                Sydalio.setText(this, this@ReactionBlock.infoBlock?.description)
            }
        }
        // Faces go into ratingContainer when the layout has one, otherwise straight into the root,
        // which must then be a ViewGroup.
        val additionsContainer = findViewById<ViewGroup>(com.lapioworks.cards.R.id.ratingContainer)
        //Additions
        if (!this@ReactionBlock.infoBlock?.itemsContent.isNullOrEmpty()){
            blockValidator.buildLayout(this@ReactionBlock.infoBlock!!.itemsContent, this@ReactionBlock).also { layout ->
                if (additionsContainer != null) additionsContainer.addView(layout)
                else (this as ViewGroup).addView(layout)
            }
        }
        return this
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    override fun build(): ArrayList<ContentBlockAnswer>{
        return arrayListOf<ContentBlockAnswer>().also {
            it.add(retrieveValidAnswer())
        }
    }

    private fun retrieveValidAnswer(): ContentBlockAnswer{
        // An empty choice yields an answer whose fields are all null; build always returns exactly
        // one answer.
        return if (valueUID.isEmpty()){
            ContentBlockAnswer(null, null, null)
        }else
            ContentBlockAnswer(infoBlock?.id, infoBlock?.uuid, valueUID)
    }

    override fun onClick(v: View) {
        valueUID = blockValidator.validate(v.id)
        if (valueUID.isNotEmpty()){
            contentObserver?.submitCardAction()
        }
    }

}
