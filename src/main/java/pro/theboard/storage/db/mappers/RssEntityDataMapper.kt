/*
 * Maps RSS items between the network RssItem and the Realm RssItem. The two share a simple name,
 * so the storage type is written fully qualified. The batch methods apply the single-item methods
 * to each element and keep the order.
 */
package pro.theboard.storage.db.mappers

import io.realm.RealmResults
import pro.theboard.network.data.models.rss.RssItem
import kotlin.LazyThreadSafetyMode

class RssEntityDataMapper {

   companion object {
       /**
        * One shared mapper, created from Holder on first access under a lock.
        */
       val instance : RssEntityDataMapper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { Holder.INSTANCE }
   }

    fun transformFeedForDB(feed: List<RssItem>): MutableList<pro.theboard.storage.db.models.rss.RssItem>{
        return feed.map {
           transformForDB(it)
        }.toMutableList()
    }

    fun transformFeedFromDB(feed: RealmResults<pro.theboard.storage.db.models.rss.RssItem>): MutableList<RssItem>{
        return feed.map {
            transformFromDB(it)
        }.toMutableList()
    }

    fun transformForDB(entity: RssItem): pro.theboard.storage.db.models.rss.RssItem{
        val id = entity.id
        val date = entity.date
        val categoryName = entity.categoryName
        val link = entity.link
        val data = entity.data
        val favourite = entity.isFavourite
        val title = entity.title

        // The arguments are positional, so they must follow the entity constructor's order. That
        // order places categoryName into category_name and favourite into isFavourite.
        return pro.theboard.storage.db.models.rss.RssItem(id, title, date, link, data, categoryName, favourite)
    }

    fun transformFromDB(entity: pro.theboard.storage.db.models.rss.RssItem): RssItem{
        val item = RssItem()
        item.id = entity.id
        item.data = entity.data
        item.date = entity.date
        item.categoryName = entity.category_name
        item.link = entity.link
        item.title = entity.title
        item.setIsFavourite(entity.isFavourite)

        return item
    }

    private object Holder {val INSTANCE = RssEntityDataMapper()}
}
