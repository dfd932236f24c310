package pro.theboard.network.data.api;

import java.util.List;

import okhttp3.MultipartBody;

import pro.theboard.network.data.models.feedback.Category;
import pro.theboard.network.data.models.feedback.Comment;
import pro.theboard.network.data.models.feedback.Feed;
import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.network.data.models.feedback.ImageIncident;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Feed back service api.
 */
public interface FeedbackService {

    /**
     * Paged with limit and offset, or with last_id in the deprecated variant.
     */
    String GET_FEEDBACK = "/feedback/list-pagination";

    String CREATE_FEEDBACK = "/feedback/create";

    String SINGLE_FEEDBACK = "/feedback/view";

    /**
     * Takes multipart uploads, so no Content-Type header is passed; Retrofit sets the multipart
     * boundary itself.
     */
    String UPLOAD_IMAGES = "/image/upload";

    String GET_COMMENTS = "/feedback/comments-list";

    String ADD_COMMENTS = "/feedback/add-comment";

    /**
     * Join and unjoin send the whole feedback object as the body.
     */
    String JOIN_FEEDBACK = "/feedback/join";

    String UNJOIN_FEEDBACK = "/feedback/unjoin";

    String GET_CATEGORIES = "/feedback/categories";

    /**
     * Get categories list.
     *
     * @param contentType - type of Content-Type header.
     * @param token - auth token
     * @return categories observable.
     */
    @GET(GET_CATEGORIES)
    Observable<List<Category>> getCategoryList(@Header("Content-Type") String contentType,
                                  @Header("Authorization") String token);

    /**
     * Get list of current feedback objects contain in an feed.
     *
     * @param contentType - type of Content-Type header.
     * @param token - auth token
     * @param categories - ids of categories
     * @param limit - feedback limits
     * @param offset - current count of feedbacks
     * @return feedback list observable.
     */
    @GET(GET_FEEDBACK)
    Observable<Feed> getFeedbackListByOffset(@Header("Content-Type") String contentType,
                                                    @Header("Authorization") String token,
                                                    @Query("categories") String categories,
                                                    @Query("limit") int limit,
                                                    @Query("offset") int offset);

    /**
     * Get list of current feedback objects contain in an feed.
     *
     * @param contentType - type of Content-Type header.
     * @param token - auth token
     * @param categories - ids of categories
     * @param limit - feedback limits
     * @param lastId - last feedback id
     * @return feedback list observable.
     */
    @Deprecated
    @GET(GET_FEEDBACK)
    Observable<Feed> getFeedbackListByLastId(@Header("Content-Type") String contentType,
                                             @Header("Authorization") String token,
                                             @Query("categories") String categories,
                                             @Query("limit") int limit,
                                             @Query("last_id") int lastId);

    /**
     * Create new feedback.
     *
     * @param contentType - type of Content-Type header.
     * @param token - auth token
     * @param feedback - feedback object.
     * @return feedback object.
     */
    @POST(CREATE_FEEDBACK)
    Observable<Feedback> addFeedback(@Header("Content-Type") String contentType,
                                     @Header("Authorization") String token,
                                     @Body Feedback feedback);

    /**
     * Get current feedback by id
     *
     * @param contentType - content type
     * @param token - auth token
     * @param id - feedback id
     * @return return single Observable which will emit a data event of Feedback object
     */
    @GET(SINGLE_FEEDBACK)
    Observable<Feedback> getSingleFeedback(@Header("Content-Type") String contentType,
                                           @Header("Authorization") String token,
                                           @Query("id") int id);

    /**
     * Join user to feedback
     *
     * @param contentType - type of Content-Type header.
     * @param token - auth token
     * @param feedback - feedback object.
     * @return server response.
     */
    @POST(JOIN_FEEDBACK)
    Observable<Object> joinFeedback(@Header("Content-Type") String contentType,
                                               @Header("Authorization") String token,
                                               @Body Feedback feedback);

    /**
     * Unjoin user from feedback
     *
     * @param contentType - type of Content-Type header.
     * @param token - auth token
     * @param feedback - feedback object.
     * @return server response.
     */
    @POST(UNJOIN_FEEDBACK)
    Observable<Object> unjoinFeedback(@Header("Content-Type") String contentType,
                                    @Header("Authorization") String token,
                                    @Body Feedback feedback);
    /**
     * Upload image to server
     *
     * @param token - auth token
     * @param part - image part.
     * @return ImageIncident object
     */
    @Multipart
    @POST(UPLOAD_IMAGES)
    Observable<ImageIncident> uploadImage(@Header("Authorization") String token,
                               @Part MultipartBody.Part part);

    /**
     * Get comments of feedback.
     *
     * @param contentType - content type for request.
     * @param token - auth token
     * @param id - feedback id.
     * @return list of feedback comments.
     */
    @GET(GET_COMMENTS)
    Observable<List<Comment>> getFeedbackComments(@Header("Content-Type") String contentType,
                                                         @Header("Authorization") String token,
                                                         @Query("feedback_id") int id);

    /**
     * Add new comment to feedback.
     *
     * @param contentType - content type for request.
     * @param token - auth token
     * @param comment - comment instance.
     * @return comment instance.
     */
    @POST(ADD_COMMENTS)
    Observable<Comment> addFeedbackComment(@Header("Content-Type") String contentType,
                                           @Header("Authorization") String token,
                                           @Body Comment comment);

}
