/*
 * Contract for feedback stores, implemented here by FeedbackCloudDataStore, together with the
 * Bundle key names callers use for paging, category and id values.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;

import java.util.List;

import pro.theboard.network.data.models.feedback.Category;
import pro.theboard.network.data.models.feedback.Comment;
import pro.theboard.network.data.models.feedback.Feed;
import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.network.data.models.feedback.ImageIncident;

import rx.Observable;

public interface FeedbackDataStore {

    /**
     * OFFSET and LIMIT drive paging: offset 0 is the first page, and the cloud store clears the
     * local feed when it loads that page.
     */
    String OFFSET = "pro.theboard.hyvinka_offset";
    String LIMIT = "pro.theboard.hyvinka_limit";
    String NEWEST_FEEDBACK_ID = "pro.theboard.hyvinka_newest_id";
    /**
     * Category value sent with each feed page request.
     */
    String CATEGORY = "pro.theboard.hyvinka_category";
    /**
     * Key names for feedback hashes; FeedbackCloudDataStore does not read them.
     */
    String FEEDBACK_HASH = "pro.theboard.hyvinka_feedback_id";
    String FEEDBACK_SHARED_HASH = "pro.theboard.hyvinka_feedback_shared_id";

    /**
     * Returns one page of the feed for the offset, limit and category in the Bundle.
     */
    Observable<Feed> getFeedList(Bundle bundle);

    /**
     * Persistence calls for a whole feed; the cloud store completes both without emitting.
     */
    Observable<Feed> saveFeed(Feed feed);

    Observable<Feed> clearFeed();

    Observable<Feedback> getSingleFeedback(Bundle bundle);

    Observable<Feedback> addFeedback(Bundle bundle);

    Observable<List<Category>> getCategoryList();

    Observable<Object> joinFeedback(Bundle bundle);

    Observable<Object> unjoinFeedback(Bundle bundle);

    Observable<List<Comment>> getFeedbackComments(Bundle bundle);

    Observable<Comment> addFeedbackComment(Bundle bundle);

    Observable<ImageIncident> uploadImage(Bundle bundle);

}
