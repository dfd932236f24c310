/*
 * Extends SettingsPresenter to send a user report and to sign out, both through the settings use
 * case. sendReport shows loading, and ReportSubscriber reacts to the outcome. On completion it
 * hides loading, shows a long custom toast and reports true to the view. On error it hides
 * loading, shows any non-empty message and reports false. The toast's context comes from the view,
 * or from the application when there is no view.
 */
package pro.theboard.network.presenters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import pro.theboard.BoardApp;
import pro.theboard.network.data.models.retrofit.StatusResponse;
import pro.theboard.network.domain.executors.DefaultSubscriber;
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric;
import pro.theboard.network.domain.interactors.UseCase;
import pro.theboard.network.presenters.views.ReportDataView;
import pro.theboard.utils.ToastBuilder;

public class ReportPresenter extends SettingsPresenter {

    /**
     * These fields hide the parent's private ones; the implicit super() runs the parent's
     * no-argument constructor, so the parent's own view stays null.
     */
    private ReportDataView view;
    private final UseCase settingsInteractor;

    public ReportPresenter(ReportDataView view) {
        this.view = view;
        settingsInteractor = InteractorUseCaseFabric.getSettingsUseCase();
    }

    public ReportPresenter() {
        // Without a view, loading, errors and status are skipped, but the success toast still
        // appears through the application context.
        settingsInteractor = InteractorUseCaseFabric.getSettingsUseCase();
    }



    /**
     * Sends a report
     */
    public void sendReport(final Bundle data) {
        showLoading();
        // Sends the report through the settings use case.
        settingsInteractor.execute(UseCase.SEND_REPORT, data, new ReportSubscriber());
    }

    /**
     * Requests sign out
     */
    @Override
    public void signOut() {
        // Overrides the parent, which signs out through the sign-in use case, with the sign-out
        // action on the settings use case.
        settingsInteractor.execute(UseCase.SIGN_OUT, null, new DefaultSubscriber());
    }

    private void showError(String error) {
        // A null or empty message shows nothing, yet onError still reports false afterwards.
        if (view != null && !TextUtils.isEmpty(error)) {
            view.showError(error);
        }
    }

    private void onSettingsConfirmed() {
        if (view != null) {
            view.onSettingsConfirmed();
        }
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

    private Context getContext() {
        if (view != null) {
            return view.context();
        } else {
            return BoardApp.Companion.getContext();
        }
    }

    private void onReportSuccessfulySend(final boolean status) {
        if (view != null) {
           view.onReportSend(status);
        }
    }

    /**
     * Subclass of {@link DefaultSubscriber}
     */
    private final class ReportSubscriber extends DefaultSubscriber<StatusResponse> {

        @Override
        public void onCompleted() {
            // Success is judged by the stream completing; the StatusResponse itself is never
            // inspected.
            super.onCompleted();
            hideLoading();

            // notifying user
            Toast toastItem = new ToastBuilder()
                    .setCustomView(getContext(), R.layout.item_toast)
                    .setMessage(Sydalio.getString(R.string.settings_report_successful_sent, ""))
                    .setDuration(Toast.LENGTH_LONG)
                    .build();
            toastItem.show();
            // The view hears of success only after the toast is shown.
            onReportSuccessfulySend(true);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            hideLoading();
            showError(e.getMessage());
            onReportSuccessfulySend(false);
        }
    }

}
