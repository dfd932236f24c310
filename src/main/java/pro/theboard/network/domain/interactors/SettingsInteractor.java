/*
 * Use case that routes INITIAL_SETTINGS to getAppSettings, and SEND_REPORT to sendReport with the
 * given Bundle.
 */
package pro.theboard.network.domain.interactors;

import android.os.Bundle;

import pro.theboard.network.data.repositories.SettingsRepository;

import rx.Observable;

class SettingsInteractor extends UseCase {

    SettingsRepository repository;

    protected SettingsInteractor(SettingsRepository repository) {
        this.repository = repository;
    }

    @Override
    protected Observable buildUseCaseObservable(int useCaseType, Bundle arguments) {

        switch (useCaseType){
            case INITIAL_SETTINGS:
                return repository.getAppSettings();
            case SEND_REPORT:
                return repository.sendReport(arguments);

        }
        // Any other code, including GAMIFICATION_SETTINGS, yields null, and execute cannot chain
        // schedulers onto null.
        return null;
    }

}
