/*
 * Shows the results of a like/dislike vote block. generate inflates the layout the LayoutCreator
 * returns for the block type, and bindView sets up the vote buttons from itemsStatistic and
 * status. The fields must be filled in beforehand, because without layCreator or infoBlock an
 * empty View is returned. A PENDING status hides the vote buttons and shows a dated results
 * button. A NEVER status with statistics shows only a result button with an icon. Otherwise the
 * first two statistics fill the like and dislike buttons as disabled percentage displays.
 * setupView and getResBtn turn one statistic into a button's text, colour and icon.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.R
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.sydalio.android.Sydalio
import java.text.SimpleDateFormat
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.vote.VoteBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class VoteResultBlock(private val context: Context):ContentInfoBlock {

    var infoBlock: VoteBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null
    var status: CardStatisticStatus = CardStatisticStatus.NEVER

    override fun generate(): View {
        return layCreator?.let { lay ->
            infoBlock?.let {
                val layoutId = lay.deliverLayoutResource(it.type)
                bindView(LayoutInflater.from(context).inflate(layoutId, null))
            }
        }?:View(context)
    }

    private fun bindView(v: View?): View? = v?.let {

        if (infoBlock?.title.isNullOrEmpty()) it.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        else {
            it.findViewById<TextView>(R.id.title)?.let { textView ->
                textView.visibility = View.VISIBLE
                infoBlock?.title?.let { title ->
                    Sydalio.setText(textView, title)
                }
            }
        }

        it.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let { textView ->
            textView.visibility = View.GONE
        }

        val itemBlocks = infoBlock?.itemsStatistic
        // -1 stands for a missing list, so it fails both size checks below and leaves the buttons
        // as inflated unless the status is PENDING.
        val defaultSize:Int = -1
        val statsSize:Int = itemBlocks?.size?:defaultSize

        // Pending results hide both vote buttons and show the results date taken from the first
        // statistic; an empty or missing list leaves the date out.
        if(status == CardStatisticStatus.PENDING){
            it.findViewById<View>(com.lapioworks.cards.R.id.likeBtn)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.bg1)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.dislikeBtn)?.visibility = View.GONE

            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE
            // The Z in the pattern expects a numeric zone offset such as +0000, and the formatter
            // is handed to parseToShortFormat together with the first statistic's available_at.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let {mb->
                Sydalio.setText(mb,
                    "${Sydalio.getString(com.lapioworks.cards.R.string.main_card_scene_results_title,
                                            ""
                                        )} ${sdf.parseToShortFormat(itemBlocks?.firstOrNull()?.available_at)}")}
        } else {
            // With at least one statistic and status NEVER, both vote buttons give way to the
            // result button, whose icon comes from the first statistic's title; ":like:" gives the
            // like icon.
            if(statsSize>=1 && status==CardStatisticStatus.NEVER){
                it.findViewById<View>(com.lapioworks.cards.R.id.likeBtn)?.visibility = View.GONE
                it.findViewById<View>(com.lapioworks.cards.R.id.bg1)?.visibility = View.GONE
                it.findViewById<View>(com.lapioworks.cards.R.id.dislikeBtn)?.visibility = View.GONE
                it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE
                it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.apply {
                    icon = getResBtn(itemBlocks!![0].title)
                }
            }else if(statsSize>1){
                // Only indices 0 and 1 map to buttons, so with three statistics the third is
                // ignored.
                for(x in 0 until statsSize){
                    when(x){
                        0->{
                            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.likeBtn)?.let { mb->
                                setupView(mb, itemBlocks!![x]) }
                        }
                        1->{
                            it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.dislikeBtn)?.let { mb->
                                setupView(mb, itemBlocks!![x]) }
                        }
                        else -> {}
                    }
                }
            }
        }


        return it
    }

    /**
     * Turns a button into a disabled display. It is tagged with the statistic uuid and labelled
     * with the percentage, and it is tinted application_color when the user picked this answer and
     * ffa2a2a2 otherwise.
     */
    private fun setupView(view: MaterialButton?, item:ItemStatistic){
        view?.let {
            it.isEnabled = false
            it.tag = item.uuid
            val builder = StringBuilder()
            // A negative percentage leaves the label empty; any other value is shown followed by a
            // percent sign.
            if(item.percentage >= 0)
                builder.append("${item.percentage}%")
            Sydalio.setText(it, builder.toString())
            // The same colour state list tints both the icon and the text, so the user's own
            // answer stands out from the other button.
            val colorState =  if (item.answerUser!==null)
                ContextCompat.getColorStateList(it.context, com.lapioworks.cards.R.color.application_color)
            else ContextCompat.getColorStateList(it.context, com.lapioworks.cards.R.color.ffa2a2a2)
            it.iconTint = colorState
            it.icon = getResBtn(item.title)
            it.setTextColor(colorState)
        }
    }

    /**
     * Only the exact title ":like:" gives the like drawable, and any other title, including null,
     * gives the dislike drawable.
     */
    private fun getResBtn(title:String?): Drawable? = if(title.equals(":like:")){
        ContextCompat.getDrawable(context, com.lapioworks.cards.R.drawable.ic_like)
    }else{
        ContextCompat.getDrawable(context, com.lapioworks.cards.R.drawable.ic_dislike)
    }

    /**
     * Vote results collect no answers, so this list is always empty.
     */
    override fun build(): ArrayList<ContentBlockAnswer> = arrayListOf()

    /**
     * Actions are ignored because the vote buttons here are disabled displays.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {
    }

}
