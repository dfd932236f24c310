/*
 * Feedback store backed by the REST service. Each method reads its arguments from a Bundle, adds
 * the inherited authorization header and returns the Retrofit Observable. The feed and
 * new-feedback calls also pass results to the local feedback repository inside map, so that
 * happens only when a response arrives. saveFeed and clearFeed complete empty here and never reach
 * the network.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;

import java.util.List;

import okhttp3.MultipartBody;

import pro.theboard.network.data.api.FeedbackService;
import pro.theboard.network.data.models.feedback.Category;
import pro.theboard.network.data.models.feedback.Comment;
import pro.theboard.network.data.models.feedback.Feed;
import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.network.data.models.feedback.ImageIncident;
import pro.theboard.network.data.repositories.RepositoryFactory;
import pro.theboard.utils.GalleryMediaRetriever;

import rx.Observable;
import rx.functions.Func1;

class FeedbackCloudDataStore extends BaseDataStore implements FeedbackDataStore {

    private FeedbackService restApi;

    FeedbackCloudDataStore(FeedbackService api) {
        restApi = api;
    }

    @Override
    public Observable<ImageIncident> uploadImage(Bundle params) {
        // The Bundle holds the image location under image_feed_incident; GalleryMediaRetriever
        // turns it into a multipart part named image.
        String imageUrl = params.getString("image_feed_incident");
        MultipartBody.Part file = GalleryMediaRetriever.retrieveFileOnUrl("image", imageUrl);
        return restApi.uploadImage(AUTHORIZATION_TAG, file);
    }


    @Override
    public Observable<Feed> getFeedList(Bundle params) {

        // getInt falls back to 0, so a missing offset or limit is sent as 0.
        final int offset = params.getInt(OFFSET);
        int limit = params.getInt(LIMIT);
        params.getInt(NEWEST_FEEDBACK_ID);
        // Category is null when the key is absent, since getString has no default here.
        String category = params.getString(CATEGORY);

        return this.restApi.getFeedbackListByOffset("application/json",
                AUTHORIZATION_TAG, category, limit, offset)
                .map(new Func1<Feed, Feed>() {
                    @Override
                    public Feed call(Feed feedback) {
                        // Offset 0 marks the first page, so the local feed is cleared before
                        // saving; a later page, for example offset 50 with limit 50, is saved
                        // without clearing.
                        if (offset == 0) {
                            RepositoryFactory.getLocalFeedbackRepository().clearFeed();
                        }
                        // Each call builds a new local repository instance through
                        // RepositoryFactory.
                        RepositoryFactory.getLocalFeedbackRepository().saveFeed(feedback);
                        return feedback;
                    }
                });
    }


    @Override
    public Observable<Feedback> addFeedback(Bundle params) {
        // The outgoing feedback arrives as a Parcelable under FEEDBACK_TAG; getParcelable yields
        // null if it is missing.
        Feedback feedback = params.getParcelable(Feedback.FEEDBACK_TAG);
        return this.restApi.addFeedback("application/json", AUTHORIZATION_TAG, feedback)
                .map(new Func1<Feedback, Feedback>() {
                         @Override
                         public Feedback call(Feedback feedback) {
                             // The feedback returned by the server, not the one sent, is wrapped
                             // in a new Bundle under the same tag for the local repository.
                             Bundle params = new Bundle();
                             params.putParcelable(Feedback.FEEDBACK_TAG, feedback);
                             RepositoryFactory.getLocalFeedbackRepository().addFeedback(params);
                             return feedback;
                         }
                     }
                );
    }

    @Override
    public Observable<List<Category>> getCategoryList() {
        return restApi.getCategoryList("application/json", AUTHORIZATION_TAG);

    }

    @Override
    public Observable<Object> joinFeedback(Bundle params) {
        // A missing id becomes -1 and is still sent; only the id is set on an otherwise empty
        // Feedback body.
        int feedbackID = params.getInt(Feedback.FEEDBACK_ID, -1);
        Feedback feedback = new Feedback();
        feedback.setId(feedbackID);
        return restApi.joinFeedback("application/json", AUTHORIZATION_TAG, feedback);

    }

    @Override
    public Observable<Object> unjoinFeedback(Bundle params) {
        // Mirrors joinFeedback: same -1 default and an id-only Feedback body.
        int feedbackID = params.getInt(Feedback.FEEDBACK_ID, -1);
        Feedback feedback = new Feedback();
        feedback.setId(feedbackID);
        return restApi.unjoinFeedback("application/json", AUTHORIZATION_TAG, feedback);
    }

    @Override
    public Observable<List<Comment>> getFeedbackComments(Bundle params) {
        // A missing id defaults to 0 here, unlike the -1 used by join and unjoin.
        int feedbackID = params.getInt(Feedback.FEEDBACK_ID, 0);
        return restApi.getFeedbackComments("application/json", AUTHORIZATION_TAG, feedbackID);
    }

    @Override
    public Observable<Comment> addFeedbackComment(Bundle params) {

        // The comment is forwarded exactly as taken from the Bundle; if the key is missing, it is
        // null.
        Comment comment = params.getParcelable(Comment.COMMENT_TAG);
        return this.restApi.addFeedbackComment("application/json", AUTHORIZATION_TAG, comment);

    }

    @Override
    public Observable<Feed> saveFeed(Feed feed) {
        // Completes without emitting and makes no network call.
        return Observable.empty();
    }

    @Override
    public Observable<Feed> clearFeed() {
        // Also completes empty; the first-page clearing happens in getFeedList through the local
        // repository instead.
        return Observable.empty();
    }

    @Override
    public Observable<Feedback> getSingleFeedback(Bundle params) {

        // getInt without a default, so a missing id is sent as 0.
        int feedbackId = params.getInt(Feedback.FEEDBACK_ID);
        return restApi.getSingleFeedback("application/json", AUTHORIZATION_TAG, feedbackId);
    }
}
