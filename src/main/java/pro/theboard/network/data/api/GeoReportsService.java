/*
 * Retrofit calls to a GeoReports server, whose address is passed on each call through @Url; each
 * call returns an RxJava Observable. One call posts a multipart request, and the other fetches the
 * service list for a jurisdiction.
 */
package pro.theboard.network.data.api;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

/**
 * GeoReports service api.
 */
public interface GeoReportsService {

    /**
     * Text fields go in the part map, keyed by part name. media, media2 and media3 are each sent
     * as a separate part, and Retrofit leaves a null part out of the body.
     */
    @Multipart
    @POST
    Observable<Object> submitRequest(@Url() String baseUrl,
                                     @Query("jurisdiction_id") String jurisdiction,
                                     @PartMap Map<String, RequestBody> fileRequestBodies,
                                     @Part MultipartBody.Part media,
                                     @Part MultipartBody.Part media2,
                                     @Part MultipartBody.Part media3);

    /**
     * Fetches the services for jurisdiction_id, sending extensions as a true or false query value.
     */
    @GET()
    Observable<List<ServiceList>> getSingleFeedback(@Url() String baseUrl,
                                                    @Header("Content-Type") String content_type,
                                                    @Query("jurisdiction_id") String jurisdiction_id,
                                                    @Query("extensions") boolean ext);
}
