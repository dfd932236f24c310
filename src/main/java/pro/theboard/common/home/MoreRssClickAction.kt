/*
 * Wraps the listener's more-RSS callback as a no-argument function that forwards each call
 * unchanged.
 */
package pro.theboard.common.home

private class MoreRssClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : () -> Unit {
    override fun invoke() = listener.onMoreRssClick()
}
