/*
 * Builds a read-only result view for an upload card block. generate asks the LayoutCreator for the
 * layout that matches the block type, and bindView fills that layout from infoBlock, status and
 * coverImageType. Those fields must be set first, for example through createBlock, because
 * generate returns an empty View while layCreator or infoBlock is null. A PENDING status shows
 * only the results button, labelled with the date of the user's answer entry. Other statuses show
 * the user's comment and a thumbnail of the uploaded image. build and bindAction do nothing, so
 * the block adds no answers.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.R
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.common.cards.list.CardsAdapter
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.upload.UploadBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat
import pro.theboard.utils.transformations.RoundedTransformation

class UploadResultBlock(private val context: Context): ContentInfoBlock {

    var infoBlock: UploadBlock? = null
    var layCreator: LayoutCreator? = null
    var contentObserver: ContentObserver? = null
    var status: CardStatisticStatus = CardStatisticStatus.NEVER
    /**
     * Holds the ordinal of a CardsAdapter.Type, or -1 when unknown, and only decides the colour of
     * the comment text.
     */
    var coverImageType: Int = -1
    override fun generate(): View {
        val view = layCreator?.let { lay ->
            infoBlock?.let { infBlock ->
                val layoutId = lay.deliverLayoutResource(infBlock.type)
                // A resource id that is not positive counts as no layout, so an empty View is
                // returned instead of inflating one.
                if (layoutId > 0)
                    bindView(LayoutInflater.from(context).inflate(layoutId, null))
                else View(context)
            }
        }?: View(context)
        return view
    }

    private fun bindView(v: View?): View? = v?.let {
        if (infoBlock?.title.isNullOrEmpty()) it.findViewById<TextView>(R.id.title)?.visibility = View.GONE
        else {
            it.findViewById<TextView>(R.id.title)?.let { textView ->
                textView.visibility = View.VISIBLE
                infoBlock?.title?.let { txtContent ->
                    Sydalio.setText(textView, txtContent)
                }
            }
        }

        // The description is hidden in every result view, whatever the block holds.
        it.findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.let { textView ->
            textView.visibility = View.GONE
        }

        // The label reads as the comment hint string followed by a colon.
        it.findViewById<TextView>(com.lapioworks.cards.R.id.commentTag)?.let { tv ->
            Sydalio.setText(
                tv,
                Sydalio.getString(
                    com.lapioworks.cards.R.string.main_card_new_card_comment_hint,
                    ""
                ) + ":"
            )
        }


        val infoTv = it.findViewById<TextView>(com.lapioworks.cards.R.id.userComment)
        // Horizontal cover cards get white comment text, and any other value, including the
        // default -1, gives black.
        if (coverImageType == CardsAdapter.Type.HORIZONTAL.ordinal) infoTv?.setTextColor(Color.WHITE)
        else infoTv?.setTextColor(Color.BLACK)

        // the last statistic entry that carries the user's answer
        val statisticUpload = infoBlock?.itemsStatistic?.let { statsList ->
            statsList.filter { stat -> stat.answerUser != null }.lastOrNull()
        }

        // When pending, the comment and preview are hidden and bg2 and the results button are
        // shown; the button reads the results title plus the short-format available_at of the
        // user's answer entry.
        if (status == CardStatisticStatus.PENDING) {
            it.findViewById<View>(com.lapioworks.cards.R.id.userComment)?.visibility = View.GONE
            it.findViewById<View>(pro.theboard.hyvinka.R.id.photoPreview)?.visibility = View.GONE
            it.findViewById<View>(com.lapioworks.cards.R.id.bg2)?.visibility = View.VISIBLE
                it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.visibility = View.VISIBLE
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())
                it.findViewById<MaterialButton>(com.lapioworks.cards.R.id.resultButton)?.let { mb ->
                    Sydalio.setText(
                        mb,
                        "${Sydalio.getString(
                            com.lapioworks.cards.R.string.main_card_scene_results_title,
                            ""
                        )} ${sdf.parseToShortFormat(statisticUpload!!.available_at)}"
                    )
                }
        } else {

            // True only when infoBlock and its data are both non-null.
            val hasStats: Boolean = (infoBlock?.data?:null) != null

            // The comment appears only when the user's answer has a payload and the block has
            // data; otherwise the comment and its label are both hidden.
            if (statisticUpload?.answerUser?.payload !== null && hasStats) {
                if (infoTv!==null) {
                    Sydalio.setText(infoTv!!, statisticUpload!!.answerUser!!.payload.toString())
                }
            } else {
                infoTv?.visibility = View.GONE
                it.findViewById<TextView>(com.lapioworks.cards.R.id.commentTag)?.visibility = View.GONE
            }

            // The preview is refreshed for every status except PENDING, even when the comment was
            // hidden.
            updateImagePreview(it, statisticUpload)
        }
        return it
    }

    private fun updateImagePreview(it: View, answerUpload: ItemStatistic?) {

        val img = it.findViewById<ImageView>(pro.theboard.hyvinka.R.id.photoPreview)

        // The answer's value serves both as the image source for Picasso and as the extra passed
        // to the preview screen.
        if (answerUpload?.answerUser?.value != null) {

            // getDimension returns pixels as a float and toInt truncates it, so 12.75 becomes 12.
            val radius = context.resources.getDimension(com.lapioworks.cards.R.dimen.corner_radius).toInt()

            // fit scales the image to the ImageView's measured size before the rounded-corner
            // transformation is applied.
            Picasso.get().load(answerUpload.answerUser!!.value).fit().transform(RoundedTransformation(radius, 0)).into(img)

            // Tapping the thumbnail opens ImageViewActivity, passing the same value under the
            // "single_image_preview" key.
            img?.setOnClickListener {
                val ivPreviewIntent = Intent(context, ImageViewActivity::class.java)
                ivPreviewIntent.putExtra(
                    "single_image_preview",
                    answerUpload.answerUser!!.value
                )
                context.startActivity(ivPreviewIntent)
            }

        } else {
            // INVISIBLE keeps the preview's space in the layout, unlike the GONE used in the
            // pending branch.
            img?.visibility = View.INVISIBLE
        }

    }

    /**
     * Result blocks collect no answers, so this list is always empty.
     */
    override fun build(): ArrayList<ContentBlockAnswer> = arrayListOf()

    /**
     * Actions are ignored because the result view holds no input to update.
     */
    override fun bindAction(action: BlockAction, payload: Bundle) {

    }
}
