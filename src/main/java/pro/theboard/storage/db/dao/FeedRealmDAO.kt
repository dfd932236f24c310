/*
 * Caches feedback items in Realm's default database and returns them as network Feedback objects.
 * Each method except retrieveFeedById opens its own default Realm and closes it before returning.
 * FeedEntityDataMapper converts between the network models and the Realm Feedback rows in both
 * directions. Bulk delete and save use synchronous transactions, while single-item writes use
 * asynchronous ones, and getFeedList filters the cached list, newest first, by a comma-separated
 * category string taken from a Bundle.
 */
package pro.theboard.storage.db.dao

import android.os.Bundle
import android.text.TextUtils
import io.realm.Realm
import io.realm.Sort
import java.util.LinkedList
import pro.theboard.network.data.models.feedback.Feed
import pro.theboard.network.data.models.feedback.Feedback as FeedItemEntity
import pro.theboard.storage.db.mappers.FeedEntityDataMapper
import pro.theboard.storage.db.models.feed.Feedback

class FeedRealmDAO {

    fun deleteAll() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(Feedback::class.java)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Mapping runs before the transaction opens, so a mapper exception leaves no transaction open.
     */
    fun saveAll(feedbackList: List<FeedItemEntity>) {

        val items: List<Feedback> = FeedEntityDataMapper.transformFeedListForDB(feedbackList)

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        // copyToRealmOrUpdate matches rows by primary key, so stored items are overwritten, new
        // ones are inserted and rows absent from the list are kept.
        realm.copyToRealmOrUpdate(items)
        realm.commitTransaction()
        realm.close()
    }

    fun getFeedList(data: Bundle?): Feed {
        // A null Bundle or a missing key gives an empty string, which means no category filter.
        val category: String = data?.getString("pro.theboard.hyvinka_category", "") ?: ""
        val realm = Realm.getDefaultInstance()
        // The results are mapped to plain objects before close, because Realm results cannot be
        // read once their instance is closed.
        val feedItems = FeedEntityDataMapper.transformFeedListFromDB(
            realm.where(Feedback::class.java).sort("createdAt", Sort.DESCENDING).findAll()
        )
        realm.close()

        val list = LinkedList<FeedItemEntity>()

        val categoryIds = category.split(",")
        // Splitting "" yields [""], so an empty first entry means no filter; "3,,7" yields three
        // entries, and the empty one is skipped below.
        if (categoryIds.isNotEmpty() && categoryIds[0].isNotEmpty()) {
            for (feedbackItem in feedItems) {
                val itemCategories = feedbackItem.categories
                // Each matching filter entry adds the item, so "3,3" adds an item whose first
                // category is 3 twice.
                for (filter in categoryIds) {
                    if (!TextUtils.isEmpty(filter)) {
                        // A non-numeric entry makes parseInt throw NumberFormatException.
                        val filterInt = Integer.parseInt(filter)
                        // Only the first category of each item is compared, and an item with no
                        // categories is skipped.
                        if (itemCategories.isNotEmpty() && itemCategories[0] == filterInt) {
                            list.add(feedbackItem)
                        }
                    }
                }
            }
        } else {
            list.addAll(feedItems)
        }

        val feedEntity = Feed()
        feedEntity.content = list
        feedEntity.totalCount = -1
        return feedEntity
    }

    fun addFeedback(feedback: FeedItemEntity) {
        val item = FeedEntityDataMapper.transformFeedbackForDB(feedback)
        val realm = Realm.getDefaultInstance()
        // The write runs on a background thread, so the method returns before the item is stored.
        realm.executeTransactionAsync { realmTrans ->
            realmTrans.copyToRealmOrUpdate(item)
        }
        realm.close()
    }

    fun getSingleFeedback(feedbackId: Int): FeedItemEntity {
        val realm = Realm.getDefaultInstance()
        val item = realm.where(Feedback::class.java).equalTo("id", feedbackId).findFirst()
        val result = FeedEntityDataMapper.transformFeedbackFromDB(item)
        realm.close()
        return result
    }

    fun updateCommentCount(feedbackId: Int) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync { realmTrans ->
            val feedback = retrieveFeedById(realmTrans, feedbackId)
            if (feedback != null) {
                feedback.commentsCount += 1
                realmTrans.copyToRealmOrUpdate(feedback)
            }
        }
        realm.close()
    }

    /**
     * The caller owns realm; the returned row is live and can be read only while that instance
     * stays open.
     */
    fun retrieveFeedById(realm: Realm, feedbackId: Int): Feedback? {
        return realm.where(Feedback::class.java).equalTo("id", feedbackId).findFirst()
    }

    fun setJoinUserStatus(feedbackId: Int, isJoined: Boolean) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync { realmTrans ->
            val feedback = retrieveFeedById(realmTrans, feedbackId)
            if (feedback != null) {
                feedback.isJoined = isJoined
                // For example, joined_count 4 becomes 5 when joining and 3 when leaving; the
                // previous isJoined is not checked, so two joins in a row count twice.
                feedback.joined_count = if (isJoined)
                    feedback.joined_count + 1
                else
                    feedback.joined_count - 1

                realmTrans.copyToRealmOrUpdate(feedback)
            }
        }
        realm.close()
    }

}
