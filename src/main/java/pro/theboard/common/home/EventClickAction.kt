/*
 * Forwards an event click, including a null wrapper, unchanged to the listener's onEventClick.
 */
package pro.theboard.common.home

private class EventClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : (HomeServicesAdapter.EventWrapper?) -> Unit {
    override fun invoke(wrapper: HomeServicesAdapter.EventWrapper?) = listener.onEventClick(wrapper)
}
