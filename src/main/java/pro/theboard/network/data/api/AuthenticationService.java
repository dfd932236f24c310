package pro.theboard.network.data.api;

import pro.theboard.common.fragments.settings.SyncModelView;
import pro.theboard.network.data.models.retrofit.StatusResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Authentication service.
 */
@Deprecated
public interface AuthenticationService {

   /**
    * Paths are relative to the Retrofit base url.
    */
   String REGISTER_DEVICE = "/api/v2/customer/register_device";

   String SYNC_CODE_REQUEST = "/auth/request-code";

   String SIGN_OUT = "/api/v2/customer/logout";

   /**
    * Send device token to web server.
    *
    * @param type - type of header.
    * @param version - version of header.
    * @param token - auth token.
    * @param firebaseToken - device token.
    * @param type_device - device type.
    * @return observable status response object.
    */
   @POST(REGISTER_DEVICE)
   @FormUrlEncoded
   Observable<StatusResponse> sendToken(@Header("Content-Type") String type,
                                        @Header("auth-version") int version,
                                        @Header("Authorization") String token,
                                        @Field("device_token") String firebaseToken,
                                        @Field("device_type") int type_device);

   /**
    * Request account synchronization code.
    *
    * @param token - auth token.
    * @return synchronization response observable.
    */
   @GET(SYNC_CODE_REQUEST)
   Observable<SyncModelView.SyncAccountResponse> syncAccount(@Header("Authorization") String token);

   /**
    * Sign out current customer.
    *
    * @param type - type of header.
    * @param version - version of header.
    * @param token - auth token.
    * @return status response observable.
    */
   @POST(SIGN_OUT)
   Observable<StatusResponse> signOut(@Header("Content-Type") String type,
                                      @Header("auth-version") int version,
                                      @Header("Authorization") String token);

}
