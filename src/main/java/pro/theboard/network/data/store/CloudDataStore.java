/*
 * Deprecated settings store whose only networked call is sendReport. That method copies three
 * Bundle strings into a Report and posts it with the inherited authorization header. The settings
 * and gamification calls complete without emitting.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;

import pro.theboard.network.data.api.BoardService;
import pro.theboard.network.data.models.Report;
import pro.theboard.network.data.models.retrofit.StatusResponse;
import pro.theboard.utils.LocaleUtil;

import rx.Observable;

@Deprecated
public class CloudDataStore extends BaseDataStore implements SettingsDataStore {

    private BoardService restApi;

    /**
     * Receives the Retrofit service built by DataStoreFactory; the constructor is package-private,
     * so only classes in this package can create one.
     */
    CloudDataStore(BoardService api) {
        restApi = api;
    }

    @Override
    public Observable getAppSettings() {
        LocaleUtil.getLocaleCurrent().getLanguage();
        // Completes empty: subscribers get onCompleted and no settings object.
        return Observable.empty();
    }

    @Override
    public Observable getGamificationSettings() {
        return Observable.empty();
    }

    @Override
    public Observable<StatusResponse> sendReport(Bundle parameters) {
        // A missing key reads as an empty string, so a Report is always built, even from an empty
        // Bundle.
        Report report = new Report();
        report.setEmail(parameters.getString("pro.theboard.hyvinka_email", ""));
        report.setReport(parameters.getString("pro.theboard.hyvinka_report_message", ""));
        report.setMessage(parameters.getString("pro.theboard.hyvinka_reason_issue", ""));
        // The inherited AUTHORIZATION_TAG carries the account's user hash captured when this store
        // was constructed.
        return restApi.sendReport("application/json;charset=UTF-8", AUTHORIZATION_TAG, report);
    }
}
