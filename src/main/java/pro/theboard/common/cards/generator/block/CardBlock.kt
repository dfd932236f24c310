/*
 * Builds a card's header view. The constructor inflates the container layout once and fills in the
 * title, the description, a video play button and an info line; generate returns that same view.
 * The info line joins a date part and the category name with a bullet. Which date is shown depends
 * on the results status, whether the period end has passed, and whether a formatted date exists.
 * build returns no answers and bindAction does nothing, so the view stays fixed after
 * construction. card must be non-null, because the date code dereferences it with !!.
 */
package pro.theboard.common.cards.generator.block

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sydalio.android.Sydalio
import com.lapioworks.cards.R
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.card_content_container.view.*
import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.parseToShortFormat

class CardBlock(context: Context,
                card: Card?,
                val cardsCategories: List<Interest>) : ContentInfoBlock {

    private val parentLay: ViewGroup
    /**
     * This one formatter both parses and reformats the dates; Z expects a numeric zone offset such
     * as +0300.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())

    init {
        parentLay = LayoutInflater.from(context).inflate(R.layout.card_content_container, null) as ViewGroup

        if (card?.title.isNullOrEmpty()) {
            parentLay.title?.visibility = View.GONE
        } else {
            parentLay.title?.let {
                Sydalio.setText(it, card?.title)
            }
        }

        if (card?.description.isNullOrEmpty()) {
            parentLay.description?.visibility = View.GONE
        } else {
            parentLay.description?.visibility = View.VISIBLE
            parentLay.description?.let {
                Sydalio.setText(it, card?.description)
            }
        }

        val button = parentLay.findViewById<Button>(R.id.playBtn)

        if (card?.videoContent.isNullOrEmpty()) {
            button?.visibility = View.GONE
        } else {
            button?.visibility = View.VISIBLE
            button?.setOnClickListener {
                // The check is repeated at click time, and only the first video block's URL is
                // opened.
                if (!card!!.videoContent.isNullOrEmpty()) {
                    val url = card.videoContent!![0].data?.url
                    if (!url.isNullOrEmpty()) {
                        val uri = card.videoContent!![0].data?.url
                        UrlUtils.openLinkCustomTabs(context, uri)
                    }
                }
            }
        }
        // answeredCard is true only when the results status equals NEVER; in that case the date
        // comes from results.created_at, otherwise from periodEnd.
        val answeredCard = card?.results?.status == CardStatisticStatus.NEVER
        val readable = if (answeredCard) {
            sdf.parseToShortFormat(card!!.results!!.created_at)
        } else {
            sdf.parseToShortFormat(card!!.periodEnd)
        }

        // A null or empty period end never counts as expired. Otherwise the card is expired when
        // the parsed end is before the current time.
        val isExpired = if (TextUtils.isEmpty(card!!.periodEnd)) {
            false
        } else {
            sdf.parse(card.periodEnd).before(Date())
        }

        val sb = StringBuilder()

        // The branches are tried in order: NEVER status with a date, expired, any formatted date,
        // then nothing. For example, a past period end with a different status gives the expired
        // label, a colon and the date, and hides the icon.
        if (card!!.results?.status === CardStatisticStatus.NEVER && readable.length > 0) {
            sb.append(Sydalio.getString(R.string.detail_card_answered_at_hint, ""))
            sb.append(": ")
            sb.append(sdf.parseToShortFormat(card!!.results!!.created_at))
            parentLay.findViewById<View>(R.id.endTimeIcon)!!.visibility = View.GONE
            parentLay.findViewById<View>(R.id.additionalInfo)?.setPadding(0, 0, 0, 0)
        } else if (isExpired) {
            sb.append(Sydalio.getString(R.string.detail_card_already_expired_label_title, ""))
            sb.append(": ")
            sb.append(sdf.parseToShortFormat(card.periodEnd))
            parentLay.findViewById<View>(R.id.endTimeIcon)!!.visibility = View.GONE
            parentLay.findViewById<View>(R.id.additionalInfo)?.setPadding(0, 0, 0, 0)
        } else if (readable.length > 0) {
            sb.append(readable)
            parentLay.findViewById<View>(R.id.endTimeIcon)!!.visibility = View.VISIBLE
            // Only the plain-date case shows the end-time icon, and it pads the text on the left
            // by the corner_radius dimension.
            val padding = context.resources.getDimension(R.dimen.corner_radius)
            parentLay.findViewById<View>(R.id.additionalInfo)?.setPadding(padding.toInt(), 0, 0, 0)
        } else {
            parentLay.findViewById<View>(R.id.endTimeIcon)!!.visibility = View.GONE
            parentLay.findViewById<View>(R.id.additionalInfo)?.setPadding(0, 0, 0, 0)
        }

        if (!card?.category?.name.isNullOrEmpty()) {
            if (sb.isNotEmpty()) {
                // The bullet goes in only after a date part, giving "date • Category"; a card with
                // only a category shows just its name.
                sb.append(" \u2022 ")
            }
            sb.append(card?.category?.name)
        }
        if (sb.isEmpty()) {
            // INVISIBLE keeps the text view's space in the layout, where GONE would collapse it.
            parentLay.findViewById<TextView>(R.id.additionalInfo).visibility = View.INVISIBLE
        } else {
            Sydalio.setText(parentLay.findViewById<View>(R.id.additionalInfo) as TextView, sb.toString())
        }

    }

    /**
     * Each call returns the same instance.
     */
    override fun generate(): View {
        return parentLay
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()
    }

    override fun bindAction(action: BlockAction, payload: Bundle) {

    }
}
