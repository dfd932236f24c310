package pro.theboard.home

import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.*
import com.lapioworks.cards.R
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.theboard.common.MainActivity
import pro.theboard.common.fragments.adapter.RssPagerAdapter
import pro.theboard.common.home.HomeServicesAdapter.Companion as Row
import pro.theboard.common.home.rss.details.RSSDetailsPageFgagment
import pro.theboard.common.home.rss.feed.FavouriteRssNewsFragment
import pro.theboard.network.*
import pro.theboard.network.data.models.rss.*
import pro.theboard.storage.Account
import pro.theboard.storage.db.dao.RssRealmDAO

/**
 * Each test signs up its own account through openHomeTab and drives one MainActivity against the
 * server held by the rule below.
 */
@RunWith(RobolectricTestRunner::class)
class HomeNewsTest {

    @get:Rule
    val server = StandInServer()

    /**
     * single() fails the test unless the hub shows exactly one footer row.
     */
    private fun MainActivity.moreNews(): Button = hub().let { it.row(it.rows(Row.RSS_FOOTER).single()).findViewById(R.id.moreRssBtn) }
    private fun MainActivity.newsHeader(): View = hub().let { it.row(it.rows(Row.RSS_HEADER).single()) }

    /** Taps the news row at [index] and waits for the article pager to hold its pages. */
    private fun MainActivity.openNews(index: Int): RSSDetailsPageFgagment {
        // row() scrolls the row into view before it is clicked, so an index past the visible rows
        // still works.
        hub().row(hub().rows(Row.RSS)[index]).performClick()
        return pager()
    }

    /** The article pager, once it holds its pages. */
    private fun MainActivity.pager(): RSSDetailsPageFgagment {
        // A missing fragment, view or adapter counts as 0 pages. The wait then keeps polling
        // instead of throwing, because the fragment can be found by its tag before its pages
        // arrive.
        until(what = "the article pager") { fragment<RSSDetailsPageFgagment>()?.pages()?.adapter?.count ?: 0 > 0 }
        return fragment()!!
    }

    private fun RSSDetailsPageFgagment.pages(): ViewPager? = view?.findViewById(R.id.webPager)
    /**
     * Fails on a pager without an adapter. The cast requires the adapter to be an RssPagerAdapter.
     */
    private fun RSSDetailsPageFgagment.titles(): List<String?> =
            pages()!!.adapter!!.let { a -> (0 until a.count).map { (a as RssPagerAdapter).getItem(it)!!.title } }

    /**
     * These are ids as held in the app's local store, compared below against the server's ids.
     */
    private fun favourites(): List<Int> = RssRealmDAO().getFavouriteRss().content.map { it.id }

    /** Opens the saved news from the news header and waits for its [rows] rows; the list. */
    private fun MainActivity.openSaved(rows: Int): RecyclerView {
        newsHeader().findViewById<View>(R.id.openFavouritesBtn).performClick()
        // The count includes the loader row, so openSaved(3) waits for two saved articles.
        until(what = "the saved news") { savedView()?.findViewById<RecyclerView>(R.id.rssList)?.adapter?.itemCount == rows }
        return savedView()!!.findViewById(R.id.rssList)
    }
    private fun MainActivity.savedView(): View? = fragment<FavouriteRssNewsFragment>()?.view
    /** The titles of the saved news list's rows (the last row is the loader). */
    private fun RecyclerView.savedTitles(): List<String> = (0 until (adapter!!.itemCount - 1).coerceAtLeast(0))
            .map { row(it).findViewById<TextView>(android.support.v4.R.id.title).text.toString() }

    /**
     * The cast fails if the latest dialog Robolectric recorded is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun newsOnTheHubPageUntilFullFilterByCategoryAndOpenAnArticle() {
        val activity = openHomeTab("reader@example.fi")
        val feed = serverNews()
        // The first page is the first 10 items of the feed, in the server's order.
        assertEquals(feed.take(10).map { it.title }, activity.hubNews())
        assertEquals("More news", activity.moreNews().text.toString())

        activity.moreNews().performClick()
        // The second page brings the total to 15, the whole feed as serverNews reads it.
        until(what = "the second page") { activity.hub().rows(Row.RSS).size == 15 }
        assertEquals(feed.map { it.title }, activity.hubNews())
        // The feed is full: the button takes the user back to the top and asks for nothing more.
        assertEquals("Back to top", activity.moreNews().text.toString())
        settle(1100)
        activity.moreNews().performClick()
        settle(500)
        // "Back to top" requests nothing, so the row count stays at 15.
        assertEquals(15, activity.hub().rows(Row.RSS).size)

        // The filter: leaving out Sports is saved and the news are asked for again from the start.
        activity.newsHeader().findViewById<View>(R.id.filterBtn).performClick()
        val filter = latestAlert()
        val categories = filter.listView
        assertEquals(listOf("City news", "Sports", "Culture"),
                (0 until categories.adapter.count).map { (categories.adapter.getItem(it) as RSSCategory).name })
        // All three categories start selected, so clicking position 1 (Sports) takes it out of the
        // choice.
        categories.performItemClick(categories.adapter.getView(1, null, categories), 1, 1)
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This is the list the app should now show, fetched with the two kept categories.
        val chosen = serverNews("City news,Culture")
        until(what = "the filtered news") { activity.hubNews() == chosen.map { it.title } }
        // Ten items fit on one page, which is why the footer reads "Back to top" with nothing more
        // to load.
        assertEquals(10, chosen.size)
        assertEquals(listOf(true, false, true), Account.getUserProfile().rssCategories.map { it.isSelected })
        assertEquals("Back to top", activity.moreNews().text.toString())

        // A news item opens the article pager on it.
        val pager = activity.openNews(2)
        // The pager gets the tapped item's id and opens on the same position, 2, among the hub's
        // items.
        assertEquals(chosen[2].id, pager.arguments!!.getInt(RssItem.RSS_ID))
        assertEquals(2, pager.pages()!!.currentItem)
    }

    @Test
    fun articlePagerLoadsEachPageMoreOnSwipeStarsSharesAndHandsItsNewsToTheHub() {
        val activity = openHomeTab("pager@example.fi")
        val feed = serverNews()
        // Opening index 1 hands the pager the hub's first 10 items.
        val pager = activity.openNews(1)
        val pages = pager.pages()!!
        assertEquals(feed.take(10).map { it.title }, pager.titles())
        assertEquals(1, pages.currentItem)

        // The page shows the article's body as the server gives it.
        val body = serverJson("rss/get-rss-data?rss_item_id=${feed[1].id}").get("data").asString
        // Each page's WebView takes the news id as its view id, so the lookup by feed[1].id finds
        // that article's page.
        until(what = "the article body") { pages.findViewById<WebView>(feed[1].id)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } == body }

        // Swiping to the last page asks for the next news.
        pages.currentItem = 9
        // Page 9 is the last of the 10. Landing on it requests more, which brings the count to 13.
        until(what = "the next news") { pages.adapter!!.count == 13 }
        assertEquals(feed.take(13).map { it.title }, pager.titles())

        // The star saves the article and shows it saved; a second tap removes it.
        activity.tapMenu(R.id.star_rate)
        // Polled rather than asserted at once, because the store change is awaited.
        until(what = "the saved article") { favourites() == listOf(feed[9].id) }
        assertEquals(R.drawable.ic_star_rate_secondary_color_selected, activity.menuIcon(R.id.star_rate))
        activity.tapMenu(R.id.star_rate)
        until(what = "the removal") { favourites().isEmpty() }
        assertEquals(R.drawable.ic_baseline_star_border, activity.menuIcon(R.id.star_rate))

        // Share: the article's link goes to the app picked in the share dialog.
        installShareTarget("text/plain")
        activity.tapMenu(R.id.share_item)
        val sent = activity.shareWithFirstApp()
        assertEquals(feed[9].get("link").asString, sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(feed[9].title, sent.getStringExtra(Intent.EXTRA_SUBJECT))

        // Paging offsets: the pager's news joined the home tab's list, and "more news" goes on from there, none twice.
        activity.onBackPressed()
        settle(300)
        // The 13 items the pager loaded are now the hub's rows.
        assertEquals(feed.take(13).map { it.title }, activity.hubNews())
        activity.moreNews().performClick()
        // The wait only needs at least 15 rows. The settle then lets a duplicate append show up in
        // the equality below.
        until(what = "the rest of the news") { activity.hub().rows(Row.RSS).size >= 15 }
        settle(300)
        // The full feed with no title twice shows the request went on past the 13 already listed.
        assertEquals(feed.map { it.title }, activity.hubNews())
    }

    @Test
    fun savedNewsListRemovesOneAfterConfirmAndClearsAll() {
        val activity = openHomeTab("saver@example.fi")
        val feed = serverNews()
        // Two articles saved before (the home tab's news are in the app's store).
        RssRealmDAO().addRssItemToFavourite(feed[0].id, true)
        RssRealmDAO().addRssItemToFavourite(feed[3].id, true)

        // Two saved rows plus the loader row.
        val list = activity.openSaved(3)
        assertEquals(listOf(feed[0].title, feed[3].title), list.savedTitles())

        // Removing one asks first.
        list.row(1).findViewById<View>(R.id.starRate).performClick()
        val confirm = latestAlert()
        assertEquals("Remove saved item", confirm.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until(what = "the removal") { favourites() == listOf(feed[0].id) }
        assertEquals(listOf(feed[0].title), list.savedTitles())

        // Remove all, confirmed, empties the list and the store.
        activity.tapMenu(R.id.remove_item)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until(what = "the clearing") { favourites().isEmpty() }
        // Once emptied, the list has no loader row either, so itemCount is 0.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.savedView()!!.findViewById<View>(R.id.emptyContainer).visibility)
    }

    @Test
    fun favouriteStateIsKeptAcrossTheListAndThePager() {
        val activity = openHomeTab("keeper@example.fi")
        val feed = serverNews()
        // The star below acts on the pager's current page, item 2.
        activity.openNews(2)
        activity.tapMenu(R.id.star_rate)
        until(what = "the saved article") { favourites() == listOf(feed[2].id) }
        activity.onBackPressed()
        settle(300)

        // The saved list shows it starred; opened from there, the pager shows it saved.
        val list = activity.openSaved(2)
        assertEquals(listOf(feed[2].title), list.savedTitles())
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.starRate).visibility)
        // The row's container opens the pager. The star, as the removal test shows, asks to remove
        // instead.
        list.row(0).findViewById<View>(R.id.container).performClick()
        val pager = activity.pager()
        // Opened from the saved list, the pager holds only the saved articles.
        assertEquals(listOf(feed[2].title), pager.titles())
        assertEquals(R.drawable.ic_star_rate_secondary_color_selected, activity.menuIcon(R.id.star_rate))

        // Unstarred in the pager, it leaves the store and the saved list at once.
        activity.tapMenu(R.id.star_rate)
        until(what = "the removal") { favourites().isEmpty() }
        activity.onBackPressed()
        settle(300)
        assertNull(activity.fragment<RSSDetailsPageFgagment>())
        // The list that is already open changes without being opened again.
        assertEquals(emptyList<String>(), list.savedTitles())
        assertEquals(View.VISIBLE, activity.savedView()!!.findViewById<View>(R.id.emptyContainer).visibility)
    }
}
