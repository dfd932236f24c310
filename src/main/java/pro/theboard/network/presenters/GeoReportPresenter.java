/*
 * Asks the shared geo-reports use case for one of three lists of service requests and passes the
 * outcome to an optional view. Each request shows loading first and hides it when the request
 * completes or fails. A received list goes to onReportsReceive, and a failure's message goes to
 * showError. Every view call is skipped while the view is null.
 */
package pro.theboard.network.presenters;

import android.os.Bundle;

import java.util.List;

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;
import pro.theboard.network.domain.executors.DefaultSubscriber;
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric;
import pro.theboard.network.domain.interactors.UseCase;
import pro.theboard.network.presenters.views.GeoReportView;

public class GeoReportPresenter {
    /**
     * Taken from the constructor as given and never cleared here, so it may be null; each helper
     * checks it before use.
     */
    private GeoReportView view;
    private UseCase geoReportInteractor;

    public GeoReportPresenter(GeoReportView view) {
        this.view = view;
        geoReportInteractor = InteractorUseCaseFabric.getGeoReportsUseCase();
    }

    public void getServiceRequestList(Bundle data) {
        showLoading();
        // All three list requests share the use case and subscriber and differ only in action
        // code: service requests, owner, favourites.
        geoReportInteractor.execute(UseCase.GET_GEO_REPORTS, data, new GeoReportSubscriber());
    }

    public void getOwnerRequestList(Bundle data) {
        showLoading();
        geoReportInteractor.execute(UseCase.GET_GEO_REPORTS_STORED, data, new GeoReportSubscriber());
    }

    public void getFavouriteRequestList(Bundle data) {
        showLoading();
        geoReportInteractor.execute(UseCase.GET_GEO_REPORTS_FAVOURITE, data, new GeoReportSubscriber());
    }

    private void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    private void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    private void showError(final String error) {
        if (view != null) {
            view.showError(error);
        }
    }

    private void deliverGeoReports(final List<ServiceList> receivedData) {
        if (view != null) {
            view.onReportsReceive(receivedData);
        }
    }

    /**
     * A fresh subscriber is created per request, so concurrent requests do not share state; onNext
     * delivers the list before onCompleted hides loading.
     */
    private class GeoReportSubscriber extends DefaultSubscriber<List<ServiceList>> {
        @Override
        public void onCompleted() {
            super.onCompleted();
            hideLoading();
        }

        @Override
        public void onError(Throwable e) {
            // Unlike onCompleted and onNext, this does not call the superclass method, and it
            // passes e.getMessage() to the view even when that is null.
            hideLoading();
            showError(e.getMessage());
        }

        @Override
        public void onNext(List<ServiceList> serviceLists) {
            super.onNext(serviceLists);
            deliverGeoReports(serviceLists);
        }

    }

}
