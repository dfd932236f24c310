package pro.theboard.network.presenters;

import android.os.Bundle;

import pro.theboard.network.data.models.retrofit.StatusResponse;
import pro.theboard.network.domain.executors.DefaultSubscriber;
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric;
import pro.theboard.network.domain.interactors.UseCase;
import pro.theboard.utils.RealtimeLogger;

import timber.log.Timber;

/**
 * class that handles registration of device to FCM server
 */
public class FcmRegistrationPresenter {
    /**
     * Holds the sign-in use case, which serves the registration action.
     */
    private final UseCase authInteractor;

    public FcmRegistrationPresenter() {
        authInteractor = InteractorUseCaseFabric.getSignInUseCase();
    }

    /**
     * Sends registration data to server.
     */
    public void registerDevice(Bundle data) {
        // The registration request of the sign-in use case.
        authInteractor.execute(UseCase.REGISTER_DEVICE, data, new RegisterSubscriber());
    }

    /** unsubscribe from interactor
     */
    public void destroy() {
        authInteractor.unsubscribe();
    }

    private final class RegisterSubscriber extends DefaultSubscriber<StatusResponse> {

        @Override
        public void onNext(StatusResponse response) {
            Timber.d("Gcm registered successfully");
            // The subscription is released after the first result or error, so one presenter
            // handles a single registration attempt.
            destroy();
        }

        @Override
        public void onError(Throwable e) {
            RealtimeLogger.getLogger().logEvent("RegisterSubscriber onError error : " + e.getMessage());
            Timber.w(e, "Gcm is not registered");
            destroy();
        }
    }
}
