/*
 * Declares settings access: raw Observables for app and gamification settings, and a report sender
 * that reads message, debug information and reason from one Bundle under the keys below.
 */
package pro.theboard.network.data.store;

import android.os.Bundle;

import pro.theboard.network.data.models.retrofit.StatusResponse;

import rx.Observable;

public interface SettingsDataStore {

    String REPORT_MESSAGE = "pro.theboard.hyvinka_report_message";
    String DEBUG_INFORMATION = "pro.theboard.hyvinka_debug_report";
    String REASON = "pro.theboard.hyvinka_reason_issue";

    Observable getAppSettings();
    Observable getGamificationSettings();
    Observable<StatusResponse> sendReport(Bundle information);
}
