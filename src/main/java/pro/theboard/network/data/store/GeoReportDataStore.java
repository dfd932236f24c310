/*
 * Declares the contract for geo report data sources. Every operation takes its inputs from one
 * Bundle and returns an rx Observable. The string constants are the Bundle keys for a report's
 * fields: contact details, description, coordinates, up to three media entries, service code and
 * name, flags, creation time and jurisdiction. The three list queries emit lists of ServiceList,
 * and the other four operations emit a plain Object.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;

import java.util.List;

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;

import rx.Observable;

public interface GeoReportDataStore {
    /**
     * Each key is a fixed namespaced string. An implementation finds a value only under the same
     * constant the caller used to put it, so callers should use these constants, never retyped
     * strings.
     */
    String API_KEY = "pro.theboard.hyvinka_api_key";
    String EMAIL = "pro.theboard.hyvinka_email";
    String FIRST_NAME = "pro.theboard.hyvinka_first_name";
    String SECOND_NAME = "pro.theboard.hyvinka_last_name";
    String PHONE = "pro.theboard.hyvinka_phone";
    String DESCRIPTION = "pro.theboard.hyvinka_description";
    String LATITUDE = "pro.theboard.hyvinka_lat";
    String LONGUTIDE = "pro.theboard.hyvinka_lon";
    String MEDIA_1 = "pro.theboard.hyvinka_media_1";
    String MEDIA_2 = "pro.theboard.hyvinka_media_2";
    String MEDIA_3 = "pro.theboard.hyvinka_media_3";
    String SERVICE_CODE = "pro.theboard.hyvinka_service_code";
    String SERVICE_NAME = "pro.theboard.hyvinka_service_name";
    String FAVOURITE = "pro.theboard.hyvinka_favourite";
    String STORED = "pro.theboard.hyvinka_stored";
    String TIME_CREATE = "pro.theboard.hyvinka_time_create";
    String LOCATION_PARAMETER = "pro.theboard.hyvinka_location_parameter";
    String JURISDICTION_ID = "pro.theboard.hyvinka_jurisdiction_id";


    Observable<List<ServiceList>> getGeoReportFeed(Bundle args);
    Observable<List<ServiceList>> getGeoFevouriteReportsList(Bundle args);
    Observable<List<ServiceList>> getGeoStoredReportsList(Bundle args);
    Observable<Object> clearAllFavourites(Bundle args);
    Observable<Object> addGeoReportToFavourite(Bundle args);
    Observable<Object> submitGeoReportRequest(Bundle args);
    Observable<Object> saveGeoReportAsOwnerCreated(Bundle args);
}
