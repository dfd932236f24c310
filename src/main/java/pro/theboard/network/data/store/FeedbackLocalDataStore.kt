/*
 * Implements FeedbackDataStore over a FeedRealmDAO instance that belongs to this object. Reads
 * wrap the DAO result in Observable.just. Writes change storage when the method is called, not
 * when the result is subscribed, and then return Observable.empty, which completes without items.
 * Uploads, comment lists and categories have no local data, so they return only empty Observables.
 */
package pro.theboard.network.data.store

import android.os.Bundle

import pro.theboard.network.data.models.feedback.Category
import pro.theboard.network.data.models.feedback.Comment
import pro.theboard.network.data.models.feedback.Feed
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.storage.db.dao.FeedRealmDAO

import rx.Observable

class FeedbackLocalDataStore() : FeedbackDataStore {

    private val storage = FeedRealmDAO()

    override fun getFeedList(data: Bundle?): Observable<Feed> {
        // Observable.just takes an already computed value, so the storage query runs at call time.
        return Observable.just(storage.getFeedList(data))
    }

    override fun clearFeed(): Observable<Feed> {
        // The deletion happens even if the returned Observable is never subscribed.
        storage.deleteAll()
        return Observable.empty()
    }

    override fun saveFeed(feed: Feed?): Observable<Feed> {
        feed?.apply {
            storage.saveAll(content)
        }
        return Observable.empty()
    }

    override fun addFeedback(data: Bundle?): Observable<Feedback> {
        data?.let {
            if(it.containsKey(Feedback.FEEDBACK_TAG)){
                 val feedback: Feedback = it.getParcelable(Feedback.FEEDBACK_TAG)
                storage.addFeedback(feedback)
            }
        }
        return Observable.empty()
    }

    override fun uploadImage(data: Bundle?): Observable<ImageIncident> {
        return Observable.empty()
    }

    override fun getFeedbackComments(bundle: Bundle?): Observable<List<Comment>> {
        return Observable.empty()
    }

    override fun addFeedbackComment(bundle: Bundle?): Observable<Comment> {
        bundle?.let {
            val comment: Comment? = it.getParcelable(Comment.COMMENT_TAG)
            comment?.let {
                // Only the parent feedback's comment count changes; the comment itself is not
                // stored locally.
                storage.updateCommentCount(it.feedbackId)
            }
        }
        return Observable.empty()
    }

    override fun getSingleFeedback(bundle: Bundle?): Observable<Feedback> {
        bundle?.let {
            // With no default given, a missing key reads as 0.
            val feedbackId = it.getInt(Feedback.FEEDBACK_ID)
            // This returns from getSingleFeedback itself, so only a null bundle reaches the empty
            // result.
            return Observable.just(storage.getSingleFeedback(feedbackId))
        }
        return Observable.empty()
    }

    override fun getCategoryList(): Observable<List<Category>> {
        return Observable.empty()
    }

    override fun joinFeedback(bundle: Bundle?): Observable<Any> {
        bundle?.let {
            // When the id key is missing, -1 is passed on to storage.
            val feedbackId = it.getInt(Feedback.FEEDBACK_ID, -1)
            storage.setJoinUserStatus(feedbackId,true)
        }
        return Observable.empty()
    }

    override fun unjoinFeedback(bundle: Bundle?): Observable<Any> {
        bundle?.let {
            val feedbackId = it.getInt(Feedback.FEEDBACK_ID, -1)
            storage.setJoinUserStatus(feedbackId,false)
        }

        return Observable.empty()
    }
}
