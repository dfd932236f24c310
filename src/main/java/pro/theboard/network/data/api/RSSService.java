package pro.theboard.network.data.api;

import java.util.List;

import pro.theboard.network.data.models.rss.RssFeed;
import pro.theboard.network.data.models.rss.RssItem;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import rx.Observable;

/**
 * RSS service.
 */
@Deprecated
public interface RSSService {

    /**
     * RSS category names are plain strings.
     */
    String CATEGORIES = "/rss/get-categories";
    /**
     * FEED serves both getRssFeed overloads; the one without categories simply leaves that query
     * out.
     */
    String FEED = "/rss/get-feed";
    /**
     * Single items are looked up by rss_item_id.
     */
    String FEED_ITEM = "/rss/get-rss-data";

        /**
         * Get list of rss feed categories.
         *
         * @param type - mime type of content.
         * @param authToken - auth token.
         * @return list of categories title.
         */
    @GET(CATEGORIES)
    Observable<List<String>> getRssCategories(@Header("Content-Type") String type,
                                              @Header("Authorization") String authToken);

    /**
     * Get rss feed.
     *
     * @param type - mime type of content.
     * @param authToken - auth token.
     * @param categories - categories.
     * @param limit - limit of feed.
     * @param offset - offset.
     * @return rss feed.
     */
    @GET(FEED)
    Observable<RssFeed> getRssFeed(@Header("Content-Type") String type,
                                   @Header("Authorization") String authToken,
                                   @Query("categories") String categories,
                                   @Query("limit") int limit,
                                   @Query("offset") int offset);

    /**
     * Get rss feed.
     *
     * @param type - mime type of content.
     * @param authToken - auth token.
     * @param limit - limit for page.
     * @param offset - offset.
     * @return rss feed.
     */
    @GET(FEED)
    Observable<RssFeed> getRssFeed(@Header("Content-Type") String type,
                                   @Header("Authorization") String authToken,
                                   @Query("limit") int limit,
                                   @Query("offset") int offset);

    /**
     * Get rss item.
     *
     * @param type - mime type of content.
     * @param authToken - auth token.
     * @param id - rss item id.
     * @return rss item.
     */
    @GET(FEED_ITEM)
    Observable<RssItem> getRssItem(@Header("Content-Type") String type,
                                   @Header("Authorization") String authToken,
                                   @Query("rss_item_id") int id);


}
