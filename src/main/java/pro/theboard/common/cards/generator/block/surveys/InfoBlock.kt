package pro.theboard.common.cards.generator.block.surveys

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio

import java.util.ArrayList

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.info.InfoBlock as InfoContentBlock

/**
 * Text-only block: shows the title and description of an info block, or of the question of the
 * block that follows it. It takes no answer.
 */
class InfoBlock(private val context: Context) : ContentInfoBlock {

    /**
     * Both infoBlock and layCreator must be set, normally by createBlock, or generate() returns an
     * empty View.
     */
    var infoBlock: InfoContentBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null

    /**
     * Without a layout creator or block data, or when the creator has no layout for the type
     * (-1), an empty View is returned.
     */
    override fun generate(): View? {
        val creator = layCreator ?: return View(context)
        val block = infoBlock ?: return View(context)
        val resource = creator.deliverLayoutResource(block.type)
        if (resource <= 0) return View(context)
        // Inflated with no parent, so the root's layout_* params are ignored until the caller adds
        // the view.
        return bindView(LayoutInflater.from(context).inflate(resource, null))
    }

    private fun bindView(view: View?): View? {
        // A null view yields null, not the empty View that generate() falls back to.
        view ?: return null

        // Title and description are hidden when empty, so no blank gap is left.
        if (infoBlock?.title.isNullOrEmpty()) {
            // Title uses the support library's R and description uses the app's R, so the layout
            // must declare these exact ids.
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
        return view
    }

    /**
     * This block has no state, so actions are ignored.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

    /**
     * An info block gives no answer.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()
    }
}
