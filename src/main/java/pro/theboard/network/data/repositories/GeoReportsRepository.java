/*
 * Declares the geo report operations as untyped Observables driven by Bundle arguments: the report
 * list, locally kept favourite and owner-created lists, submission, and flag changes.
 */
package pro.theboard.network.data.repositories;

import android.os.Bundle;

import rx.Observable;

public interface GeoReportsRepository {
    Observable getGeoReportsList(Bundle bundle);
    Observable getGeoFevouriteReportsList(Bundle bundle);
    Observable getGeoStoredReportsList(Bundle bundle);
    Observable submitGeoReportRequest(Bundle bundle);
    Observable addGeoReportToFavourite(Bundle bundle);
    Observable addGeoReportToOwnerCreated(Bundle bundle);
    Observable clearAllFavourites(Bundle bundle);
}
