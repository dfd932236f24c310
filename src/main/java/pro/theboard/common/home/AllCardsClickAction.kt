/*
 * Wraps the listener's all-cards callback as a no-argument function that forwards each call
 * unchanged.
 */
package pro.theboard.common.home

private class AllCardsClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : () -> Unit {
    override fun invoke() = listener.onAllCardsClick()
}
