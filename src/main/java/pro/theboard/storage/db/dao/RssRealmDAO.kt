/*
 * Keeps RSS items in the default Realm and converts between the network RssItem model and the
 * stored RssItem entity with RssEntityDataMapper. Feed reads are sorted by date with the newest
 * first and are filtered by a category list or the favourite flag. Writes upsert whole feeds,
 * replace one item's data, set or reset favourite flags, and delete stored items. getRssItem and
 * getRssCategories return empty Observables.
 */
package pro.theboard.storage.db.dao

import android.os.Bundle
import android.text.TextUtils

import io.realm.Realm
import io.realm.Sort

import java.util.LinkedList

import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.store.RssDataStore
import pro.theboard.storage.db.mappers.RssEntityDataMapper
import pro.theboard.storage.db.models.rss.RssItem

import rx.Observable

/**
 * Realm-backed RSS store; getDefaultRealmInstance refreshes the instance only when no transaction
 * is open, since Realm does not allow refresh inside one. Each method closes the instance it got.
 */
class RssRealmDAO : RssDataStore {

    private fun getDefaultRealmInstance(): Realm {
        val realm = Realm.getDefaultInstance()
        if (!realm.isInTransaction)
            realm.refresh()
        return realm
    }

    /**
     * When withFavourites is true every item is deleted. Otherwise only items with isFavourite
     * false are removed, so favourites stay. The empty Observable is returned after the commit.
     */
    fun dropRSS(withFavourites: Boolean): Observable<Any> {

        val realm = getDefaultRealmInstance()
        realm.beginTransaction()
        if (withFavourites)
            realm.where(RssItem::class.java).findAll().deleteAllFromRealm()
        else
            realm.where(RssItem::class.java).equalTo("isFavourite", false).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
        return Observable.empty()
    }

    /**
     * Only an item that already exists is changed, and only its data field. An id with no stored
     * row leaves the database as it is and inserts nothing.
     */
    fun saveItem(rssItem: pro.theboard.network.data.models.rss.RssItem) {

        val realm = getDefaultRealmInstance()
        val realmRssResult = realm.where(RssItem::class.java).equalTo("id", rssItem.id)
                .findAll()

        // firstOrNull() yields null on an empty result, so the null check covers a missing id.
        val realmRssItem = realmRssResult.firstOrNull()
        if (realmRssItem != null) {
            realm.beginTransaction()
            realmRssItem.data = rssItem.data
            realm.copyToRealmOrUpdate(realmRssItem)
            realm.commitTransaction()
        }
        realm.close()
    }

    override fun save(content: List<pro.theboard.network.data.models.rss.RssItem>?) {

        // A null list, or a null result from the mapper, becomes an empty LinkedList, so the
        // transaction still commits with nothing copied.
        val rss = (if (content == null) null else RssEntityDataMapper.instance.transformFeedForDB(content))
                ?: LinkedList()
        val realm = getDefaultRealmInstance()
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(rss)
        realm.commitTransaction()
        realm.close()
    }

    override fun getFavouriteRss(): RssFeed {
        val realm = getDefaultRealmInstance()
        val rssFeedResult = realm.where(RssItem::class.java).sort("date", Sort.DESCENDING)
                .equalTo("isFavourite", true)
                .findAll()
        // The results are mapped before close because they cannot be read afterwards. totalCount
        // is the mapped size, so three favourites give totalCount 3.
        val rssFeed = RssEntityDataMapper.instance.transformFeedFromDB(rssFeedResult)
        realm.close()
        return RssFeed().apply {
            totalCount = rssFeed.count()
            content = rssFeed
        }
    }


    override fun getRssFeed(bndl: Bundle?): Observable<RssFeed> = Observable.just(getRssFeedCollection(bndl))


    fun getRssFeedCollection(bndl: Bundle?): RssFeed {

        val realm = getDefaultRealmInstance()
        val realmQuery = realm.where(RssItem::class.java)

        // The category value is a comma-separated list. A null bundle gives no filter. A missing
        // key gives "", which splits into one empty entry that is skipped, so all items are
        // returned.
        val category = bndl?.getString("pro.theboard.hyvinka_category", "")
        val categories = category?.split(",")

        if (categories != null && categories.isNotEmpty()) {
            var firstCondition = true
            // For "news,sports" the query becomes category_name == news OR category_name ==
            // sports. For ",sports" no leading or() is added.
            for (cat in categories) {
                if (!TextUtils.isEmpty(cat)) {
                    // or() is placed only between conditions that were actually added.
                    if (!firstCondition) {
                        realmQuery.or()
                    }
                    realmQuery.equalTo("category_name", cat)
                    firstCondition = false
                }
            }
        }
        val rssFeedResult = realmQuery.sort("date", Sort.DESCENDING)
                .findAll()
        // Only content is set on this RssFeed, so totalCount keeps its default value.
        val rssFeed = RssEntityDataMapper.instance.transformFeedFromDB(rssFeedResult)
        realm.close()
        return RssFeed().apply {
            content = rssFeed
        }
    }

    override fun getRssItem(bndl: Bundle?): Observable<pro.theboard.network.data.models.rss.RssItem> {
        return Observable.empty()
    }

    override fun getRssCategories(bndl: Bundle?): Observable<List<String>> {
        return Observable.empty()
    }

    override fun addRssItemToFavourite(id: Int, isFavourite: Boolean) {

        // Ids of zero or below are ignored. All matching rows are changed in one transaction.
        if (id > 0) {
            val realm = getDefaultRealmInstance()
            val realmResult = realm.where(RssItem::class.java).equalTo("id", id).findAll()
            realm.beginTransaction()
            for (it in realmResult) {
                it.isFavourite = isFavourite
                realm.copyToRealmOrUpdate(it)
            }
            realm.commitTransaction()
            realm.close()
        }


    }

    /**
     * The loop only schedules asynchronous updates through updateFavouriteRssMark. The outer
     * transaction writes nothing itself.
     */
    override fun resetFavouriteRSS() {

        val realm = getDefaultRealmInstance()
        val rss = realm.where(RssItem::class.java).equalTo("isFavourite", true).findAll()
        realm.beginTransaction()
        for (rssItem in rss) {
            updateFavouriteRssMark(rssItem.id, false)
        }
        realm.commitTransaction()
        realm.close()
    }

    private fun updateFavouriteRssMark(newsId: Int, isMarked: Boolean) {
        // An id of zero is accepted here, while addRssItemToFavourite requires an id above zero.
        if (newsId >= 0) {
            val realm = getDefaultRealmInstance()
            realm.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(realxm: Realm) {
                    val items = realxm.where(RssItem::class.java).equalTo("id", newsId).findAll()
                    for (item in items) {
                        item.isFavourite = isMarked
                        realxm.copyToRealmOrUpdate(item)
                    }
                }
            })
            realm.close()
        }
    }
}
