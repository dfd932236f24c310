/*
 * Merges the remote geo report feed with the local report database. A fresh remote list triggers
 * deletion of unmarked local rows, takes favourite and owner-created flags from the stored rows,
 * and is saved back. Every other call goes straight to one of the two stores. Both stores are
 * built once in the constructor and kept for the life of the repository, so each instance opens
 * its own cloud client.
 */
package pro.theboard.network.data.repositories;

import android.os.Bundle;

import java.util.List;

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;
import pro.theboard.network.data.store.DataStoreFactory;
import pro.theboard.network.data.store.GeoReportDataStore;
import pro.theboard.storage.db.dao.ReportRealmDAO;

import rx.Observable;
import rx.functions.Func1;

class GeoReportsDataRepository implements GeoReportsRepository {

    private GeoReportDataStore cloudStore;
    private ReportRealmDAO localStore;

    GeoReportsDataRepository(){
        cloudStore = new DataStoreFactory().createGeoReportsDataStore();
        localStore = new ReportRealmDAO();
    }

    @Override
    public Observable getGeoReportsList(final Bundle bundle) {
        // The boolean under "is_network_broken" (false when absent) chooses the path: true fetches
        // remotely, false reads only the local feed.
        boolean networkAvailable = bundle.getBoolean("is_network_broken", false);
        if (networkAvailable) {
            // Local deletion, flagging and saving all run inside map, so they happen only when the
            // remote list arrives and are skipped entirely if the request fails.
            return cloudStore.getGeoReportFeed(bundle)
                    .map((Func1<List<ServiceList>, List<ServiceList>>) serviceLists -> {
                        //drop the reports that are not marked before saving the new feed.
                        localStore.dropAllNotMarkedReports();

                        //mark reports that are favourite.
                        List<ServiceList> favourites = localStore.getGeoFavouriteReportsList();
                        // Matching uses ServiceList equality through contains and indexOf, so only
                        // the first equal entry in the new list is flagged; the flag is set on the
                        // new object so it survives the save below.
                        for (ServiceList favourite : favourites) {
                            if(serviceLists.contains(favourite)){
                                int index = serviceLists.indexOf(favourite);
                                ServiceList report = serviceLists.get(index);
                                report.setFavourite(true);
                            }
                        }

                        //mark reports that the owner created.
                        List<ServiceList> storedReports = localStore.getGeoStoredReportList();
                        // Same matching as for favourites, so one report can end up with both
                        // flags, for example a favourite the user also created.
                        for (ServiceList stored : storedReports) {
                            if(serviceLists.contains(stored)){
                                int index = serviceLists.indexOf(stored);
                                ServiceList report = serviceLists.get(index);
                                report.setOwnerCreated(true);
                            }
                        }

                        //save the now marked reports
                        localStore.saveGeoReports(serviceLists);
                        // The list returned to subscribers is the same flagged list that was
                        // saved, not a re-read from the database.
                        return serviceLists;
                    });
        } else {
            // Offline path: the Bundle goes unchanged to the local query, with no remote call.
            return localStore.getGeoReportFeed(bundle);
        }
    }

    @Override
    public Observable getGeoFevouriteReportsList(Bundle bundle) {
        return localStore.getGeoFevouriteReportsList(bundle);
    }

    @Override
    public Observable getGeoStoredReportsList(Bundle bundle) {
        return localStore.getGeoStoredReportsList(bundle);
    }

    @Override
    public Observable submitGeoReportRequest(Bundle bundle) {
        // The local submit runs at once when this method is called, before the remote Observable
        // exists, so it takes effect even if the upload later fails or is never subscribed.
        localStore.submitGeoReportRequest(bundle);
        return cloudStore.submitGeoReportRequest(bundle);
    }

    @Override
    public Observable addGeoReportToFavourite(Bundle bundle) {
        // Favourite, owner-created and clear operations touch only the local store.
        return localStore.addGeoReportToFavourite(bundle);
    }

    @Override
    public Observable addGeoReportToOwnerCreated(Bundle bundle) {
        return localStore.saveGeoReportAsOwnerCreated(bundle);
    }

    @Override
    public Observable clearAllFavourites(Bundle bundle) {
        return localStore.clearAllFavourites(bundle);
    }
}
