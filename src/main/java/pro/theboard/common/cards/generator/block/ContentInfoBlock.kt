/*
 * Contract for a card block: generate builds its view, bindAction applies BlockAction commands,
 * and build collects its answers.
 */
package pro.theboard.common.cards.generator.block

import android.os.Bundle
import android.view.View

import java.util.ArrayList

import pro.theboard.common.cards.generator.BlockAction

interface ContentInfoBlock {

    fun getId(): Int {
        return -1
    }

    fun bindAction(action: BlockAction, payload: Bundle = Bundle.EMPTY)

    fun generate(): View?

    fun build(): ArrayList<ContentBlockAnswer>
}
