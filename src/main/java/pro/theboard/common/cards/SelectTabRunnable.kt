/*
 * Runnable that selects the given tab when run; a null tab is ignored.
 */
package pro.theboard.common.cards

import android.support.design.widget.TabLayout

internal class SelectTabRunnable(
        private val tab: TabLayout.Tab?
) : Runnable {
    override fun run() {
        tab?.select();
    }
}
