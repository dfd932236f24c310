/*
 * Relays a service's id and url, either of which may be null, unchanged to the listener.
 */
package pro.theboard.common.home

private class ServiceClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : (String?, String?) -> Unit {
    override fun invoke(id: String?, url: String?) = listener.onServiceClick(id, url)
}
