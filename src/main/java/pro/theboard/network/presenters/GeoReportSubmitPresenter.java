package pro.theboard.network.presenters;

import android.os.Bundle;

import com.sydalio.android.Sydalio;
import com.google.gson.internal.LinkedTreeMap;
import com.lapioworks.cards.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import pro.theboard.analitics.AnaliticsEventHelper;
import pro.theboard.network.domain.executors.DefaultSubscriber;
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric;
import pro.theboard.network.domain.interactors.UseCase;
import pro.theboard.network.presenters.views.GeoReportSubmitView;

/**
 * Sends the favourite, clear-favourites, owner-saved and submit actions through the geo-reports
 * use case. The favourite and owner-saved actions show loading, and LoadingSubscriber hides it
 * again on completion or error. A submit shows loading and hands the result to
 * TestRequestSubscriber. That subscriber takes the first entry's service_request_id, logs it as an
 * analytics event and then passes it to the view. Clearing favourites shows nothing and reports
 * nothing back.
 */
public class GeoReportSubmitPresenter {
    /**
     * Null when the no-argument constructor is used; every helper checks it, so UI callbacks then
     * become no-ops while the requests still run.
     */
    private GeoReportSubmitView view;
    private UseCase geoReportInteractor;

    /**
     * Empty constructor
     */
    public GeoReportSubmitPresenter() {
        geoReportInteractor = InteractorUseCaseFabric.getGeoReportsUseCase();
    }

    public GeoReportSubmitPresenter(GeoReportSubmitView view) {
        this.view = view;
        geoReportInteractor = InteractorUseCaseFabric.getGeoReportsUseCase();
    }

    /**
     * Adds geo report to favourites
     */
    public void addGeoReportToFavourite(Bundle data) {
        showLoading();
        geoReportInteractor.execute(UseCase.GEO_REPORTS_FAVOURITE, data, new LoadingSubscriber());
    }

    /**
     * clean favorites list
     */
    public void clearAllFavourites() {
        // Needs no arguments, hence Bundle.EMPTY; a bare DefaultSubscriber means the view never
        // learns the outcome, and no loading is shown.
        geoReportInteractor.execute(UseCase.GEO_REPORTS_CLEAR_FAVOURITE, Bundle.EMPTY, new DefaultSubscriber());
    }

    /**
     * Adds geo report to the owner's saved list
     */
    public void addGeoReportToOwnerSaved(Bundle data) {
        showLoading();
        geoReportInteractor.execute(UseCase.GEO_REPORTS_OWN, data, new LoadingSubscriber());
    }

    /**
     * Submit geo report request to Open311 authority
     */
    public void submitGeoReportRequest(Bundle data) {
        showLoading();
        // The submit response is bound as a list of string maps, which TestRequestSubscriber
        // expects.
        geoReportInteractor.execute(UseCase.GEO_REPORTS_REQUEST, data, new TestRequestSubscriber());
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

    /**
     * view is notified when report is successfully send
     *
     * @param requestID of the sent report
     */
    private void onReportSubmit(final String requestID) {
        if (view != null) {
            view.onReportSubmit(requestID);
        }
    }

    /**
     * Hides the loading that a local save showed once it completes or fails.
     */
    final class LoadingSubscriber extends DefaultSubscriber<Object> {
        @Override
        public void onCompleted() {
            super.onCompleted();
            hideLoading();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            hideLoading();
        }
    }

    /**
     * Request to Open311 service.
     */
    final class RequestSubscriber extends DefaultSubscriber<LinkedTreeMap<String, LinkedTreeMap<String, String>>> {
        @Override
        public void onCompleted() {
            super.onCompleted();
            hideLoading();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            hideLoading();
            if (e instanceof SocketTimeoutException) {
                showError(Sydalio.getString(R.string.dialog_network_troubles, "Network problem"));
            } else {
                showError(Sydalio.getString(R.string.geo_report_location_error, ""));
            }
        }

        @Override
        public void onNext(LinkedTreeMap<String, LinkedTreeMap<String, String>> response) {
            super.onNext(response);
            if (response != null && response.size() > 0) {
                String requestID = response.get("request").get("service_request_id");
                new AnaliticsEventHelper().open311SubmitReport(requestID);
                onReportSubmit(requestID);
            }
        }
    }

    /**
     * Handles the submit result: onError hides loading and picks a message, and onNext extracts
     * the new request id.
     */
    final class TestRequestSubscriber extends DefaultSubscriber<ArrayList<LinkedTreeMap<String, String>>> {
        @Override
        public void onCompleted() {
            super.onCompleted();
            hideLoading();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            hideLoading();
            // Only a SocketTimeoutException maps to the network-troubles text; every other
            // failure, whatever its cause, shows the location-error text.
            if (e instanceof SocketTimeoutException) {
                showError(Sydalio.getString(R.string.dialog_network_troubles, "Network problem"));
            } else {
                showError(Sydalio.getString(R.string.geo_report_location_error, ""));
            }
        }

        @Override
        public void onNext(ArrayList<LinkedTreeMap<String, String>> requests) {
            super.onNext(requests);
            // A null or empty list delivers nothing, though onCompleted still hides loading; only
            // the first entry counts, so [{"service_request_id":"42"},{...}] yields "42", and a
            // missing key gives null to both analytics and view.
            if (requests != null && requests.size() > 0) {
                String requestID = requests.get(0).get("service_request_id");
                // The analytics event is logged before the view is notified.
                new AnaliticsEventHelper().open311SubmitReport(requestID);
                onReportSubmit(requestID);
            }
        }
    }
}
