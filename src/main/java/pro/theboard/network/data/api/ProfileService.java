package pro.theboard.network.data.api;

import java.util.List;

import pro.theboard.network.data.models.profile.Interest;
import pro.theboard.network.data.models.profile.Profile;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Profile service.
 */
@Deprecated
public interface ProfileService {


    /**
     * The same path serves GET for reading and POST for updating.
     */
    String PROFILE = "/profile";

    /**
     * Interests come from the cards categories endpoint.
     */
    String INTERESTS = "/cards/categories";

    /**
     * Get profile.
     *
     * @param type - type of header.
     * @param authToken - auth token.
     * @return retrofit profile object.
     */
    @GET(PROFILE)
    Observable<Profile> getProfile(@Header("Content-Type") String type,
                                   @Header("Authorization") String authToken);

    /**
     * Get interest.
     *
     * @param type - type of header.
     * @param authToken - auth token.
     * @return interest object.
     */
    @GET(INTERESTS)
    Observable<List<Interest>> getInterests(@Header("Content-Type") String type,
                                            @Header("Authorization") String authToken);

    /**
     * Update profile.
     *
     * @param contentType - type of header.
     * @param authToken - auth token.
     * @param profile - retrofit profile object.
     * @return retrofit profile object.
     */
    @POST(PROFILE)
    Observable<Profile> updateProfile(@Header("Content-Type") String contentType,
                                      @Header("Authorization") String authToken,
                                      @Body Profile profile);

}
