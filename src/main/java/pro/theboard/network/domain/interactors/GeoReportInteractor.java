/*
 * Use case that maps each geo report type code to the matching GeoReportsRepository call and
 * passes the Bundle through unchanged. UseCase.execute then schedules and subscribes to the
 * returned Observable.
 */
package pro.theboard.network.domain.interactors;

import android.os.Bundle;

import pro.theboard.network.data.repositories.GeoReportsRepository;

import rx.Observable;

public class GeoReportInteractor extends UseCase {

    private GeoReportsRepository repository;

    public GeoReportInteractor(GeoReportsRepository repository) {
        this.repository = repository;
    }

    @Override
    protected Observable buildUseCaseObservable(int useCaseType, Bundle arguments) {
        switch (useCaseType){
            case UseCase.GET_GEO_REPORTS:
                return repository.getGeoReportsList(arguments);
            case UseCase.GET_GEO_REPORTS_FAVOURITE:
                return repository.getGeoFevouriteReportsList(arguments);
            case UseCase.GET_GEO_REPORTS_STORED:
                return repository.getGeoStoredReportsList(arguments);
            case UseCase.GEO_REPORTS_REQUEST:
                return repository.submitGeoReportRequest(arguments);
            case UseCase.GEO_REPORTS_FAVOURITE:
                return repository.addGeoReportToFavourite(arguments);
            case UseCase.GEO_REPORTS_CLEAR_FAVOURITE:
                return repository.clearAllFavourites(arguments);
            case UseCase.GEO_REPORTS_OWN:
                return repository.addGeoReportToOwnerCreated(arguments);

        }
        // Any type not listed returns null. Because execute calls subscribeOn on the result
        // directly, callers must pass only the seven codes handled above.
        return null;
    }
}
