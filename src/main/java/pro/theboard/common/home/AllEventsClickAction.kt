/*
 * Wraps the listener's all-events callback as a no-argument function that forwards each call
 * unchanged.
 */
package pro.theboard.common.home

private class AllEventsClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : () -> Unit {
    override fun invoke() = listener.onAllEventsClick()
}
