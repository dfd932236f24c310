/*
 * Remote geo report store. It builds the request URL from the account's report settings on every
 * call, appending /requests.json, and sends list queries and multipart submissions through the
 * Retrofit service. Only the feed fetch and submission reach the network. The favourite,
 * stored-list and flag methods complete empty here.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pro.theboard.network.data.api.GeoReportsService;
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;
import pro.theboard.storage.Account;
import pro.theboard.utils.GalleryMediaRetriever;

import rx.Observable;

class GeoReportCloudDataStore implements GeoReportDataStore {

    private GeoReportsService restApi;

    GeoReportCloudDataStore(GeoReportsService api) {
        this.restApi = api;
    }

    @Override
    public Observable<List<ServiceList>> getGeoReportFeed(Bundle data) {
        // getString without a default, so a missing jurisdiction is passed on as null.
        String jurisdiction = data.getString("pro.theboard.hyvinka_jurisdiction_id");

        // The URL is read fresh on every call, so a settings change applies to the next request;
        // /requests.json is appended as is.
        String ekarttaUrl = Account.getAccountSettings()
                .getOpen311ReportSettings().getURL();

        ekarttaUrl = ekarttaUrl + "/requests.json";

        return this.restApi.getSingleFeedback(ekarttaUrl, "application/json",
                jurisdiction, true);
    }

    @Override
    public Observable<List<ServiceList>> getGeoFevouriteReportsList(Bundle data) {
        return Observable.empty();
    }

    @Override
    public Observable<List<ServiceList>> getGeoStoredReportsList(Bundle data) {
        return Observable.empty();
    }

    @Override
    public Observable<Object> submitGeoReportRequest(Bundle data) {
        // Every string defaults to empty and both coordinates to 0, so a sparse Bundle still
        // yields a complete form with blank fields and coordinates of 0.0.
        String apiKey = data.getString("pro.theboard.hyvinka_api_key", "");
        String description = data.getString("pro.theboard.hyvinka_description", "");
        String email = data.getString("pro.theboard.hyvinka_email", "");
        String firstName = data.getString("pro.theboard.hyvinka_first_name", "");
        String jurisdictionId = data.getString("pro.theboard.hyvinka_jurisdiction_id", "");
        Double latitude = data.getDouble("pro.theboard.hyvinka_lat", 0);
        String locationParameter = data.getString("pro.theboard.hyvinka_location_parameter", "");
        Double longitude = data.getDouble("pro.theboard.hyvinka_lon", 0);
        String phone = data.getString("pro.theboard.hyvinka_phone", "");
        String lastName = data.getString("pro.theboard.hyvinka_last_name", "");
        String serviceCode = data.getString("pro.theboard.hyvinka_service_code", "");

        // Up to three photo paths; each one that is missing or empty stays out of the upload.
        String photoPathMedia1 = data.getString("pro.theboard.hyvinka_media_1", "");
        String photoPathMedia2 = data.getString("pro.theboard.hyvinka_media_2", "");
        String photoPathMedia3 = data.getString("pro.theboard.hyvinka_media_3", "");

        // A non-empty path becomes a part named media1, media2 or media3, and an empty one becomes
        // null.
        MultipartBody.Part media1 = !TextUtils.isEmpty(photoPathMedia1)
                ? GalleryMediaRetriever.retrieveFileOnUrl("media1", photoPathMedia1)
                : null;

        MultipartBody.Part media2 = !TextUtils.isEmpty(photoPathMedia2)
                ? GalleryMediaRetriever.retrieveFileOnUrl("media2", photoPathMedia2)
                : null;

        MultipartBody.Part media3 = !TextUtils.isEmpty(photoPathMedia3)
                ? GalleryMediaRetriever.retrieveFileOnUrl("media3", photoPathMedia3)
                : null;

        // Each text field becomes a form-typed RequestBody keyed by its remote field name.
        Map<String, RequestBody> map = new HashMap<>();
        map.put("jurisdiction_id", RequestBody.create(MultipartBody.FORM, jurisdictionId));
        map.put("api_key", RequestBody.create(MultipartBody.FORM, apiKey));
        map.put("service_code", RequestBody.create(MultipartBody.FORM, serviceCode));
        map.put("address_string", RequestBody.create(MultipartBody.FORM, locationParameter));
        // Coordinates become text through String.valueOf, for example 60.25 stays 60.25 and the
        // default 0 becomes 0.0.
        map.put("lat", RequestBody.create(MultipartBody.FORM, String.valueOf(latitude)));
        map.put("long", RequestBody.create(MultipartBody.FORM, String.valueOf(longitude)));
        map.put("email", RequestBody.create(MultipartBody.FORM, email));
        map.put("first_name", RequestBody.create(MultipartBody.FORM, firstName));
        map.put("last_name", RequestBody.create(MultipartBody.FORM, lastName));
        map.put("phone", RequestBody.create(MultipartBody.FORM, phone));
        map.put("description", RequestBody.create(MultipartBody.FORM, description));

        // Same URL construction as getGeoReportFeed, read again from account settings.
        String ekarttaUrl = Account.getAccountSettings()
                .getOpen311ReportSettings().getURL();

        ekarttaUrl = ekarttaUrl + "/requests.json";

        // jurisdictionId goes both into the form map and as its own argument, followed by the
        // three optional media parts.
        return this.restApi.submitRequest(ekarttaUrl, jurisdictionId, map, media1, media2, media3);
    }

    @Override
    public Observable<Object> addGeoReportToFavourite(Bundle data) {
        // Favourite, owner-created and clear operations complete without emitting and make no
        // network call.
        return Observable.empty();
    }

    @Override
    public Observable<Object> saveGeoReportAsOwnerCreated(Bundle data) {
        return Observable.empty();
    }

    @Override
    public Observable<Object> clearAllFavourites(Bundle data) {
        return Observable.empty();
    }
}
