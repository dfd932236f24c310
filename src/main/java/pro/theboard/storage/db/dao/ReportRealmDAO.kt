/*
 * Serves geo reports stored in the default Realm as ServiceList models by mapping GeoReport rows
 * through GeoReportEntityDataMapper, and writes Bundle fields or mapped lists back as rows.
 * Methods that touch the database open their own instance with Realm.getDefaultInstance and call
 * refresh first, so queries see the latest committed data. Reads filter on the status, favourite
 * or stored columns. Writes run in explicit transactions or through executeTransactionAsync.
 * submitGeoReportRequest does no work and returns an empty Observable.
 */
package pro.theboard.storage.db.dao

import android.os.Bundle
import android.text.TextUtils

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.network.data.store.GeoReportDataStore
import pro.theboard.storage.db.mappers.GeoReportEntityDataMapper
import pro.theboard.storage.db.models.report.GeoReport
import pro.theboard.storage.db.models.report.GeoReportService
import pro.theboard.utils.DateUtil

import rx.Observable

class ReportRealmDAO : GeoReportDataStore {

    /**
     * Observable.just receives an already mapped list, so the query and mapping run when this
     * method is called, not when the Observable is subscribed.
     */
    override fun getGeoReportFeed(bndl: Bundle?): Observable<List<ServiceList>> {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        // locally created reports are stored with status "sub" and are left out of the feed
        val realmResults = realm.where(GeoReport::class.java).notEqualTo("status", "sub").findAll()
        // Mapping has to finish before close because RealmResults stop being usable once their
        // instance is closed; finally closes the instance even if the mapper throws.
        try {
            return Observable.just(GeoReportEntityDataMapper.transformFeedListFromDB(realmResults))
        } finally {
            realm.close()
        }
    }

    override fun getGeoFevouriteReportsList(bndl: Bundle?): Observable<List<ServiceList>> {
        val realmResult = retrieveFavouriteReportsList()
        return Observable.just(GeoReportEntityDataMapper.transformFeedListFromDB(realmResult))
    }

    /**
     * The returned results are tied to the instance opened here, so callers map them straight
     * away.
     */
    private fun retrieveFavouriteReportsList(): RealmResults<GeoReport> {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        return realm.where(GeoReport::class.java).equalTo("favourite", true).findAll()
    }

    override fun getGeoStoredReportsList(bndl: Bundle?): Observable<List<ServiceList>> {
        val realmResult = retrieveStoredReportsList()
        return Observable.just(GeoReportEntityDataMapper.transformFeedListFromDB(realmResult))
    }

    private fun retrieveStoredReportsList(): RealmResults<GeoReport> {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        return realm.where(GeoReport::class.java).equalTo("stored", true).findAll()
    }

    fun getGeoStoredReportList() : List<ServiceList> {
        val realmResult = retrieveStoredReportsList()
        return GeoReportEntityDataMapper.transformFeedListFromDB(realmResult)
    }

    fun getGeoFavouriteReportsList() : List<ServiceList> {
        val realmResult = retrieveFavouriteReportsList()
        return GeoReportEntityDataMapper.transformFeedListFromDB(realmResult)
    }


    /**
     * Deletes only reports whose favourite and stored flags are both not true; for example, a row
     * with favourite=false and stored=true is kept.
     */
    fun dropAllNotMarkedReports() {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        realm.beginTransaction()
        realm.where(GeoReport::class.java).notEqualTo("favourite", true).notEqualTo("stored", true).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }


    /**
     * A null bundle skips all work; either way the result is an empty Observable that completes
     * without items.
     */
    override fun saveGeoReportAsOwnerCreated(bndl: Bundle?): Observable<Any> {
        if (bndl != null) {
            val report = GeoReport()
            // Without a service_list_id the id becomes the current time in milliseconds as a
            // string.
            report.id = bndl.getString("service_list_id", System.currentTimeMillis().toString())
            report.isFavourite = bndl.getBoolean("pro.theboard.hyvinka_favourite", false)
            report.isOwnerCreated = bndl.getBoolean("pro.theboard.hyvinka_stored", false)
            report.serviceCode = bndl.getString("pro.theboard.hyvinka_service_code", "")
            report.serviceName = bndl.getString("pro.theboard.hyvinka_service_name", "")
            report.description = bndl.getString("pro.theboard.hyvinka_description", "")
            report.address = bndl.getString("pro.theboard.hyvinka_location_parameter", "")
            report.longitude = bndl.getDouble("pro.theboard.hyvinka_lon")
            report.latitude = bndl.getDouble("pro.theboard.hyvinka_lat")
            report.status = "sub"
            // createTime is filled with the current time in the yyyy-MM-dd'T'HH:mm:ss format only
            // when it is empty.
            if (TextUtils.isEmpty(report.createTime))
                report.createTime = DateUtil.getDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                        System.currentTimeMillis())

            val media = RealmList<GeoReportService>()


            // Media links are read in order and each is checked only when the one before it was
            // present. With link 1 set, link 2 empty and link 3 set, the list holds one entry.
            var mediaLink = bndl.getString("pro.theboard.hyvinka_media_1")
            if (!TextUtils.isEmpty(mediaLink)) {
                media.add(GeoReportService(mediaLink))
                mediaLink = bndl.getString("pro.theboard.hyvinka_media_2")
                if (!TextUtils.isEmpty(mediaLink)) {
                    media.add(GeoReportService(mediaLink))
                    mediaLink = bndl.getString("pro.theboard.hyvinka_media_3")
                    if (!TextUtils.isEmpty(mediaLink))
                        media.add(GeoReportService(mediaLink))
                }
            }
            report.metadata = media
            val realm = Realm.getDefaultInstance()
            refresh(realm)
            realm.beginTransaction()
            // On failure the transaction is cancelled and the exception is rethrown from the call
            // itself, so no Observable is returned; finally still closes the instance.
            try {
                realm.copyToRealm(report)
                realm.commitTransaction()
            } catch (e: Exception) {
                realm.cancelTransaction()
                throw e
            } finally {
                realm.close()
            }
        }
        return Observable.empty()
    }

    override fun addGeoReportToFavourite(bndl: Bundle?): Observable<Any> {
        getGeoFavouriteReportsList()
        if (bndl != null) {
            // A missing id becomes an empty string and a missing flag becomes false, so a bundle
            // without the flag unmarks the report.
            val id = bndl.getString("service_list_id", "")
            val isFavourite = bndl.getBoolean("pro.theboard.hyvinka_favourite")
            updateFavouriteReportMark(id, isFavourite)
        }
        return Observable.empty()


    }

    /**
     * The transaction body runs asynchronously on the Realm instance passed to execute and sets
     * the flag on every row whose id matches.
     */
    private fun updateFavouriteReportMark(id: String, isMarked: Boolean) {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val reports = realm.where(GeoReport::class.java).equalTo("id", id).findAll()
                for (rep in reports) {
                    rep.isFavourite = isMarked
                    realm.copyToRealmOrUpdate(rep)
                }
            }

        })
        realm.close()
    }

    override fun submitGeoReportRequest(bndl: Bundle?): Observable<Any> {
        return Observable.empty()
    }

    /**
     * copyToRealmOrUpdate inserts new rows and replaces existing ones with the same primary key,
     * all in one transaction.
     */
    fun saveGeoReports(reports: List<ServiceList>) {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        val entityList = GeoReportEntityDataMapper.transformFeedListForDB(reports)
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(entityList)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Refreshing inside an open transaction is not allowed by Realm, so the call is skipped in
     * that case.
     */
    private fun refresh(realm: Realm) {
        if (!realm.isInTransaction)
            realm.refresh()
    }

    /**
     * The query returns managed objects, so setting the flag inside the transaction is enough and
     * the commit saves it. No copy call is needed.
     */
    override fun clearAllFavourites(bndl: Bundle?): Observable<Any?> {
        val realm = Realm.getDefaultInstance()
        refresh(realm)
        realm.beginTransaction()
        val favouriteReports = realm.where(GeoReport::class.java).equalTo("favourite", true).findAll()
        for (rep in favouriteReports) {
            rep.isFavourite = false

        }
        realm.commitTransaction()
        realm.close()
        return Observable.empty()
    }
}
