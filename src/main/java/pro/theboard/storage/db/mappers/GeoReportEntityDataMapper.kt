/*
 * Converts geo reports in both directions between the network ServiceList model and the Realm
 * GeoReport entity, copying the same thirteen scalar fields each way. Media URLs are held as
 * strings in the network metadata and as a RealmList of GeoReportService rows, each holding one
 * URL in its name. The private helpers convert between those two forms.
 */
package pro.theboard.storage.db.mappers

import io.realm.RealmList
import io.realm.RealmResults
import java.util.LinkedList
import pro.theboard.network.data.models.feedback.geo_reports.ReportMetadata
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.storage.db.models.report.GeoReport
import pro.theboard.storage.db.models.report.GeoReportService

class GeoReportEntityDataMapper {

    companion object {
        /**
         * Builds new GeoReport objects in input order, and an empty input gives an empty list.
         * Nothing is written to Realm here.
         */
        fun transformFeedListForDB(list: List<ServiceList>): MutableList<GeoReport> {
            val items = LinkedList<GeoReport>()

            list.forEach {
                val report = GeoReport()
                report.id = it.id
                report.status = it.status
                report.address = it.address
                report.createTime = it.createTime
                report.description = it.description
                report.isFavourite = it.isFavourite
                report.latitude = it.latitude
                report.longitude = it.longitude

                report.serviceCode = it.serviceCode
                report.serviceName = it.serviceName
                report.statusNotes = it.statusNotes
                report.isOwnerCreated = it.isOwnerCreated
                report.updateTime = it.updateTime

                report.metadata = retrieveMetadataForDB(it)
                items.add(report)
            }

            return items
        }

        /**
         * Null metadata or null media_urls gives an empty RealmList, never null. For example, two
         * URLs become two GeoReportService rows in the same order.
         */
        private fun retrieveMetadataForDB(serviceList: ServiceList): RealmList<GeoReportService> {
            val list: RealmList<GeoReportService> = RealmList()
            serviceList.metadata?.media_urls?.forEach {
                val media = GeoReportService()
                media.name = it
                list.add(media)
            }
            return list
        }

        /**
         * Copies the values of each GeoReport in the query results into a new ServiceList, keeping
         * the order of the results.
         */
        fun transformFeedListFromDB(list: RealmResults<GeoReport>): MutableList<ServiceList> {
            val items = LinkedList<ServiceList>()
            list.forEach {
                val item = ServiceList()
                item.id = it.id
                item.status = it.status
                item.address = it.address
                item.createTime = it.createTime
                item.description = it.description
                item.isFavourite = it.isFavourite
                item.latitude = it.latitude
                item.longitude = it.longitude

                item.serviceCode = it.serviceCode
                item.serviceName = it.serviceName
                item.statusNotes = it.statusNotes
                item.isOwnerCreated = it.isOwnerCreated
                item.updateTime = it.updateTime
                item.metadata = retrieveMetadataFromDb(it.metadata)
                items.add(item)
            }
            return items
        }

        /**
         * Always returns a ReportMetadata. Its URL list is empty when the stored list is null or
         * empty.
         */
        private fun retrieveMetadataFromDb(list: List<GeoReportService>?): ReportMetadata {
            val mediaUrls: MutableList<String> = LinkedList()
            // The non-null assertion throws if any stored row has a null name.
            list?.forEach { dbService ->
                mediaUrls.add(dbService.name!!)
            }

            val metadata = ReportMetadata()
            metadata.setMediaUrls(mediaUrls)
            return metadata
        }
    }

}
