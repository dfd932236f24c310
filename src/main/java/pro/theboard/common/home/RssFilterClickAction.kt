/*
 * Passes the list of selected RSS category wrappers straight to the listener's filter callback.
 */
package pro.theboard.common.home

private class RssFilterClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : (List<HomeServicesAdapter.RSSCategoryWrapper>) -> Unit {
    override fun invoke(selected: List<HomeServicesAdapter.RSSCategoryWrapper>) = listener.onRssFilterClick(selected)
}
