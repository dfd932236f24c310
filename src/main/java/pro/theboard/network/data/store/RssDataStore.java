/*
 * Declares RSS data access. Bundle keys carry paging (limit and offset), the favourite flag, item
 * id and category. The category, feed and item queries return Observables, while the favourite,
 * save and reset calls run synchronously.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;

import java.util.List;

import pro.theboard.network.data.models.rss.RssFeed;
import pro.theboard.network.data.models.rss.RssItem;

import rx.Observable;

public interface RssDataStore {
    String RSS_LIMIT = "pro.theboard.hyvinka_limit";
    String RSS_OFFSET = "pro.theboard.hyvinka_offset";
    String FAVOURITE = "pro.theboard.hyvinka_favourite";
    String RSS_ITEM_ID = "pro.theboard.hyvinka_rss_id";
    String RSS_CATEGORY = "pro.theboard.hyvinka_category";

    Observable<List<String>> getRssCategories(Bundle params);
    Observable<RssFeed> getRssFeed(Bundle params);
    Observable<RssItem> getRssItem(Bundle params);
    RssFeed getFavouriteRss();
    void save(List<RssItem> rssList);
    /**
     * Takes the item as an int plus a flag directly, not through a Bundle.
     */
    void addRssItemToFavourite(int rssItem, boolean favourite);
    void resetFavouriteRSS();

}
