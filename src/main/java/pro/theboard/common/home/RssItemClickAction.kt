/*
 * Forwards a clicked RSS item wrapper, which may be null, unchanged to the listener.
 */
package pro.theboard.common.home

private class RssItemClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : (HomeServicesAdapter.RSSWrapper?) -> Unit {
    override fun invoke(rss: HomeServicesAdapter.RSSWrapper?) = listener.onRssItemClick(rss)
}
