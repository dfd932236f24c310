/*
 * Shows a card's single action button and turns taps into submit actions on the ContentObserver.
 * generate must run before bindAction has any effect, because it creates parentView and
 * controlAction, and earlier calls are silent no-ops. The constructor flags decide the button's
 * starting visibility, whether it is enabled, and which SubmitAction a click sends. The block
 * collects no answers, so build returns an empty list.
 */
package pro.theboard.common.cards.generator.block

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.util.ArrayList

import pro.theboard.common.cards.generator.BlockAction
import pro.theboard.common.cards.generator.ContentObserver
import pro.theboard.common.cards.generator.SubmitAction
import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.controls.ControlType
import pro.theboard.network.data.models.cards.controls.info.InfoControl
import pro.theboard.utils.UrlUtils

class ControlBlock(
    private val context: Context,
    private val control: Control,
    private val contentObserver: ContentObserver?,
    private val isVisible: Boolean = false,
    private val isEnabledControl: Boolean = false,
    private val isPollCard: Boolean = false
) : ContentInfoBlock, View.OnClickListener {

    private var parentView: View? = null
    private var controlAction: Button? = null
    private var promoUrl: String? = null


    override fun bindAction(action: BlockAction, payload: Bundle) {
        when (action) {
            // HIDE keeps the view's layout space (INVISIBLE), unlike the GONE that generate sets.
            // SHOW reverses either one.
            BlockAction.HIDE -> parentView?.visibility = View.INVISIBLE
            BlockAction.SHOW -> parentView?.visibility = View.VISIBLE
            BlockAction.ENABLE -> controlAction?.isEnabled = true
            BlockAction.DISABLE -> controlAction?.isEnabled = false
            else -> {
            }
        }
    }

    override fun generate(): View? {
        parentView = LayoutInflater.from(context).inflate(R.layout.card_control_block, null)
        // The view starts GONE unless the block is visible or the card is a poll. For example,
        // isVisible=false with isPollCard=false gives GONE.
        if (!isVisible && !isPollCard) {
            parentView?.visibility = View.GONE
        }
        controlAction = parentView?.findViewById(R.id.controlAction)
        // This runs only when the inflated layout contains the controlAction button.
        controlAction?.let {
            Sydalio.setText(controlAction, control.title)
            controlAction?.setOnClickListener(this)
            // Only PROMO controls are treated as InfoControl. For every other type promoUrl stays
            // null, which sends onClick down the plain submit path.
            if (control.type == ControlType.PROMO) {
                Sydalio.setText(controlAction, control.title)
                it.isEnabled = true
                promoUrl = (control as InfoControl).data?.promo_url
            }
            // Poll cards and enabled controls force the button on. Otherwise it keeps its inflated
            // state until ENABLE or DISABLE arrives.
            if (isEnabledControl || isPollCard) {
                it.isEnabled = true
            }
        }
        return parentView
    }

    override fun build(): ArrayList<ContentBlockAnswer> {
        return ArrayList()
    }

    override fun onClick(v: View) {
        // The branches are checked in order, so a poll card sends BUILD even when isEnabledControl
        // is also true. With both flags false and a non-empty promoUrl, the click sends PROMO and
        // then opens the link.
        if (isPollCard) {
            contentObserver?.submitCardAction(SubmitAction.BUILD)
        } else if (isEnabledControl) {
            contentObserver?.submitCardAction(SubmitAction.CANCEL)
        } else if (promoUrl.isNullOrEmpty()) {
            // Reached only for a non-promo control with neither flag set.
            contentObserver?.submitCardAction()
        } else {
            contentObserver?.submitCardAction(SubmitAction.PROMO)
            UrlUtils.openLinkCustomTabs(context, promoUrl)
        }
    }
}
