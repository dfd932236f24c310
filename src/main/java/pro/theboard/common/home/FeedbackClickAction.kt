/*
 * Wraps the listener's feedback callback as a no-argument function that forwards each call
 * unchanged.
 */
package pro.theboard.common.home

private class FeedbackClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : () -> Unit {
    override fun invoke() = listener.onFeedbackClick()
}
