/*
 * Declares the feedback operations callers rely on: feed paging and clearing, joining and
 * unjoining, single items, comments, categories, new feedback and image upload. Each result
 * arrives as an RxJava Observable, and most inputs are packed into a Bundle.
 */
package pro.theboard.network.data.repositories;

import android.os.Bundle;

import java.util.List;

import pro.theboard.common.fragments.adapter.filter.FilterCategory;
import pro.theboard.network.data.models.feedback.Comment;
import pro.theboard.network.data.models.feedback.Feed;
import pro.theboard.network.data.models.feedback.Feedback;

import rx.Observable;

public interface FeedbackRepository {
    Observable<List<FilterCategory>> getCategoryList();

    Observable<Feed> getFeed(Bundle bundle);

    Observable<Feed> saveFeed(Feed feed);

    Observable<Object> joinFeedback(Bundle bundle);

    Observable<Object> unjoinFeedback(Bundle bundle);

    Observable<Feedback> getSingleFeedback(Bundle bundle);

    Observable<Comment> addFeedbackComment(Bundle bundle);

    /**
     * Takes no Bundle because clearing applies to the whole stored feed.
     */
    Observable<Feed> clearFeed();

    Observable addFeedback(Bundle bundle);

    Observable uploadImage(Bundle bundle);

    Observable<List<Comment>> getFeedbackComments(Bundle bundle);

}
