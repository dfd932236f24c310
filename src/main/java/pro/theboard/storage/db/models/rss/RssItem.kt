/*
 * Realm entity for a stored RSS item, keyed by id. Every parameter has a default, which gives the
 * no-argument constructor that Realm needs.
 */
package pro.theboard.storage.db.models.rss

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RssItem(
        @PrimaryKey var id: Int = 0,
        var title: String = "",
        var date: Long = 0,
        var link: String = "",
        var data: String? = null,
        var category_name: String? = null,
        var isFavourite: Boolean = false
) : RealmObject()
