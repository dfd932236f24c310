/*
 * Base presenter that holds an optional view and a settings use case. Its signOut sends the
 * sign-out action through the sign-in use case; ReportPresenter overrides this to use the settings
 * use case instead.
 */
package pro.theboard.network.presenters;

import android.text.TextUtils;

import pro.theboard.network.data.models.settings.UserAppSettings;
import pro.theboard.network.domain.executors.DefaultSubscriber;
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric;
import pro.theboard.network.domain.interactors.UseCase;
import pro.theboard.network.presenters.views.SettingsDataView;
import pro.theboard.storage.Account;
import pro.theboard.storage.ApplicationSettings;
import pro.theboard.utils.NetworkUtil;

import retrofit2.HttpException;

public class SettingsPresenter {

    /**
     * Null when the no-argument constructor is used; being private, it is not shared with
     * subclasses, which declare their own.
     */
    private SettingsDataView view;
    private final UseCase settingsInteractor;

    public SettingsPresenter(SettingsDataView view) {
        this.view = view;
        settingsInteractor = InteractorUseCaseFabric.getSettingsUseCase();
    }

    public SettingsPresenter() {
        settingsInteractor = InteractorUseCaseFabric.getSettingsUseCase();
    }



    /**
     * Requests sign out
     */
    public void signOut() {
        // Fetches the sign-in use case from the factory on each call instead of using
        // settingsInteractor; null data means no arguments, and the view is not notified of the
        // result.
        InteractorUseCaseFabric.getSignInUseCase().execute(UseCase.SIGN_OUT, null, new DefaultSubscriber());
    }

    private void showError(String error) {
        if (view != null && !TextUtils.isEmpty(error)) {
            view.showError(error);
        }
    }

    private void onSettingsConfirmed() {
        if (view != null) {
            view.onSettingsConfirmed();
        }
    }

    /**
     * Subclass of {@link DefaultSubscriber}
     */
    private final class SettingsSubscriber extends DefaultSubscriber<UserAppSettings> {

        @Override
        public void onCompleted() {
            onSettingsConfirmed();
        }

        @Override
        public void onError(Throwable e) {
            String messageError = handleError(e);
            showError(messageError);
        }

        /** Handles network errors and detects appropriate messages using
         * {@link NetworkUtil#detectAuthExceptionMessage(int)}
         */
        private String handleError(Throwable e) {
            String errorMessage = "";
            if (e != null && e instanceof HttpException) {
                errorMessage = NetworkUtil.detectAuthExceptionMessage(((HttpException)e).code());
            }

            return errorMessage;
        }

        @Override
        public void onNext(UserAppSettings userAppSettings) {
            super.onNext(userAppSettings);

            ApplicationSettings settings = Account.getAccountSettings();
            settings.setIsLocationPermitted(userAppSettings.getLocation() == 1);
            settings.setIsNotificationPermitted(userAppSettings.getNotifications() == 1);
        }
    }

}
