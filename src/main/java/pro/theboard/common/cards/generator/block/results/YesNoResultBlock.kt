/*
 * Renders a read-only results view for a yes/no card block. generate inflates the layout that
 * layCreator picks for the block's type and passes it to bindView. bindView picks a layout from
 * the status field and the item statistics list, and setupView then fills each answer button. The
 * fields must be set, normally through createBlock, before generate is called, or a blank View
 * comes back. No action is handled, and build yields no answers.
 */
package pro.theboard.common.cards.generator.block.results

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.text.SimpleDateFormat

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.cards.generator.block.ContentInfoBlock
import pro.theboard.common.cards.generator.layout.LayoutCreator
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.cards.content.yesno.YesNoBlock
import pro.theboard.network.data.models.cards.responce.CardStatisticStatus
import pro.theboard.utils.LocaleUtil
import pro.theboard.utils.extensions.parseToShortFormat

class YesNoResultBlock(private val context: Context) : ContentInfoBlock {
    var layCreator: LayoutCreator? = null
    var infoBlock: YesNoBlock? = null
    var contentObserver: ContentObserver? = null
    /**
     * Nullable and NEVER by default; bindView only compares it with PENDING and NEVER.
     */
    var status: CardStatisticStatus? = CardStatisticStatus.NEVER

    override fun bindAction(action: BlockAction, payload: Bundle) {

    }

    override fun generate(): View? {
        // If either field is missing, this returns an empty placeholder View instead of an
        // inflated layout.
        val view = if (layCreator == null || infoBlock == null) {
            View(context)
        } else {
            val layoutResource = layCreator!!.deliverLayoutResource(infoBlock!!.type)
            // The layout is inflated with no parent, so its root layout params are not resolved
            // against a container here.
            val view = LayoutInflater.from(context).inflate(layoutResource, null)
            bindView(view)
        }
        return view
    }

    private fun bindView(view: View?): View? {
        view?.apply {
            if (infoBlock?.title.isNullOrEmpty()) {
                findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.GONE
            } else {
                findViewById<TextView>(android.support.v4.R.id.title)?.visibility = View.VISIBLE
                findViewById<TextView>(android.support.v4.R.id.title)?.let { Sydalio.setText(it, infoBlock?.title) }
            }

            // The description is hidden in every case.
            findViewById<TextView>(pro.theboard.hyvinka.R.id.description)?.visibility = View.GONE
            val items = infoBlock?.itemsStatistic
            // -1 marks a missing list, so it fails both the count == 1 and count > 1 checks below.
            val count = items?.size ?: -1

            // PENDING replaces the yes/no buttons with one result button showing the results-title
            // string followed by the first item's available_at. An empty or null itemsStatistic
            // list leaves the date out.
            if (status == CardStatisticStatus.PENDING) {
                findViewById<View>(R.id.yesBtn)?.visibility = View.GONE
                findViewById<View>(R.id.bg1)?.visibility = View.GONE
                findViewById<View>(R.id.noBtn)?.visibility = View.GONE

                findViewById<MaterialButton>(R.id.resultButton)?.visibility = View.VISIBLE
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtil.getLocaleCurrent())

                findViewById<MaterialButton>(R.id.resultButton)?.apply {
                    Sydalio.setText(
                        this,
                        "${Sydalio.getString(R.string.main_card_scene_results_title, "")} ${items?.firstOrNull()?.let {
                            formatter.parseToShortFormat(it.available_at)
                        } ?: ""}"
                    )
                }
            } else if (count == 1 && status == CardStatisticStatus.NEVER) {
                // The single-item case applies only while status is NEVER: the two answer buttons
                // and bg1 are hidden, and the result button shows that item's title. With one item
                // and any other non-PENDING status, nothing below the title changes.
                findViewById<View>(R.id.yesBtn)?.visibility = View.GONE
                findViewById<View>(R.id.bg1)?.visibility = View.GONE
                findViewById<View>(R.id.noBtn)?.visibility = View.GONE

                findViewById<MaterialButton>(R.id.resultButton)?.visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.resultButton)?.apply {
                    Sydalio.setText(this, items!![0].title)
                }
            } else if (count > 1) {
                // Only indexes 0 and 1 are bound: the first item fills yesBtn, the second fills
                // noBtn, and any further items are skipped, so three items still bind just two
                // buttons.
                for (i in 0 until count) {
                    when (i) {
                        0 -> {
                            setupView(findViewById(R.id.yesBtn), items!![i])
                        }
                        1 -> setupView(findViewById<MaterialButton>(R.id.noBtn), items!![i])
                    }
                }
            }
        }
        return view
    }

    /**
     * Turns a button into a disabled result label tagged with the item's uuid. A non-negative
     * percentage is appended, so title Yes with 40 gives "Yes: 40%", while a negative percentage
     * shows the title alone. A non-null answerUser colours the text with application_color;
     * otherwise the grey colour resource is used.
     */
    private fun setupView(btn: MaterialButton?, item: ItemStatistic) {
        btn?.let {
            it.isEnabled = false
            it.tag = item.uuid

            val text = StringBuilder(item.title.toString())
            if (item.percentage >= 0) {
                text.append(": ${item.percentage}%")
            }

            Sydalio.setText(it, text.toString())

            if (item.answerUser != null) {
                it.setTextColor(ContextCompat.getColorStateList(it.context, R.color.application_color))
            } else {
                it.setTextColor(ContextCompat.getColorStateList(it.context, R.color.ffa2a2a2))
            }
        }
    }

    /**
     * A results block collects no answers, so the list is always empty.
     */
    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()
    }
}
