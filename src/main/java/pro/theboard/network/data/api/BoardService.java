package pro.theboard.network.data.api;

import pro.theboard.network.data.models.Report;
import pro.theboard.network.data.models.retrofit.StatusResponse;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Board service.
 */
@Deprecated
public interface BoardService {

    /**
     * The report object is serialized as the request body by the Retrofit converter.
     */
    String REPORT_ISSUE = "/api/v2/customer/issue";

    /**
     * Send issue report.
     *
     * @param contentType - type of Content-Type header.
     * @param authToken - auth token.
     * @param report - model report object.
     * @return server response status.
     */
    @POST(REPORT_ISSUE)
    Observable<StatusResponse> sendReport(@Header("Content-Type") String contentType,
                                          @Header("Authorization") String authToken,
                                          @Body Report report);

}
