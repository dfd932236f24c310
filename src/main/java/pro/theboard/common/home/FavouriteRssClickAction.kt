/*
 * Wraps the listener's favourite-RSS callback as a no-argument function that forwards each call.
 */
package pro.theboard.common.home

private class FavouriteRssClickAction(private val listener: HomeServicesAdapter.OnServiceClickListener) : () -> Unit {
    override fun invoke() = listener.onFavouriteRssClick()
}
