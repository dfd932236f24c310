/*
 * Declares RSS operations for the feed, favourites, categories, clearing and single items, each
 * taking a Bundle and returning an untyped Observable.
 */
package pro.theboard.network.data.repositories;

import android.os.Bundle;

import rx.Observable;

public interface RssRepository {
    Observable getRssFeed(Bundle bundle);
    Observable getFavouriteRssFeed(Bundle bundle);
    Observable addRSSToFavourites(Bundle bundle);
    Observable getRssCategories(Bundle bundle);
    Observable clearRss(Bundle bundle);
    Observable getRssItem(Bundle bundle);
}
