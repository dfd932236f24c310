/*
 * Forwards feedback operations to a FeedbackDataStore: loading the feed, a single item and its
 * comments, posting feedback and comments, uploading images, joining or leaving, and saving or
 * clearing the feed. Each method passes its Bundle or Feed straight through and returns the
 * store's RxJava Observable unchanged. The one exception is the category list, which is converted
 * for the filter UI.
 */
package pro.theboard.network.data.repositories

import android.os.Bundle

import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.adapter.filter.FilterCategoryAdapter
import pro.theboard.network.data.models.feedback.Comment
import pro.theboard.network.data.models.feedback.Feed
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.network.data.store.FeedbackDataStore

import rx.Observable

class FeedbackDataRepository(private val feedbackStorage: FeedbackDataStore) : FeedbackRepository {

    override fun uploadImage(data: Bundle): Observable<*> {
        return feedbackStorage.uploadImage(data)
    }

    override fun getFeed(data: Bundle): Observable<Feed> {
        return feedbackStorage.getFeedList(data)
    }

    override fun addFeedback(data: Bundle): Observable<*> {
        return feedbackStorage.addFeedback(data)
    }

    override fun getCategoryList(): Observable<List<FilterCategory>> {
        // map converts each emitted category list with FilterCategoryAdapter. As an RxJava 1
        // operator it runs only once subscribed, and a store error skips the conversion and
        // reaches the subscriber as is.
        return feedbackStorage.getCategoryList().map { FilterCategoryAdapter.convertCategoriesForFilter(it) }
    }

    override fun getSingleFeedback(data: Bundle): Observable<Feedback> {
        return feedbackStorage.getSingleFeedback(data)
    }

    override fun getFeedbackComments(bndl: Bundle): Observable<List<Comment>> {
        return feedbackStorage.getFeedbackComments(bndl)
    }

    override fun addFeedbackComment(bndl: Bundle): Observable<Comment> {
        return feedbackStorage.addFeedbackComment(bndl)
    }

    override fun joinFeedback(bndl: Bundle): Observable<Any> {
        return feedbackStorage.joinFeedback(bndl)
    }

    override fun unjoinFeedback(bndl: Bundle): Observable<Any> {
        return feedbackStorage.unjoinFeedback(bndl)
    }

    override fun clearFeed(): Observable<Feed> {
        return feedbackStorage.clearFeed()
    }

    override fun saveFeed(it: Feed): Observable<Feed> {
        return feedbackStorage.saveFeed(it)
    }

}
