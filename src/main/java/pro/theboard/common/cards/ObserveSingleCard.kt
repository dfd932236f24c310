/*
 * Fetches a single card using the bundle and opens it once loaded. Failed or null results are
 * ignored.
 */
package pro.theboard.common.cards

import android.arch.lifecycle.Observer
import android.os.Bundle

internal suspend fun CardsPollsFragment.observeSingleCard(bndl: Bundle) {
    viewModel.fetchSingleCard(bndl).await().observe(
        this,
        Observer {
            if (it != null && it.isSuccessful) {
                openSharedCard(it.value)
            }
        }
    )
}
