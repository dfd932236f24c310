/*
 * Static factory that builds each use case from a repository obtained through RepositoryFactory.
 * Every call creates a new interactor, so each returned UseCase keeps its own subscription.
 */
package pro.theboard.network.domain.interactors;

import pro.theboard.network.data.repositories.AuthRepository;
import pro.theboard.network.data.repositories.GeoReportsRepository;
import pro.theboard.network.data.repositories.ProfileRepository;
import pro.theboard.network.data.repositories.RepositoryFactory;
import pro.theboard.network.data.repositories.SettingsRepository;

public class InteractorUseCaseFabric {

    public static UseCase getSignInUseCase(){
        AuthRepository authRepository = RepositoryFactory.getCloudAuthRepository();
        return new AuthorizationInteractor(authRepository);
    }

    @Deprecated
    public static UseCase getSettingsUseCase(){
        // Differs from getSettingUseCase only in its repository: getSettingsRepository here,
        // getCloudSettingsRepository there.
        SettingsRepository settingsRepository = RepositoryFactory.getSettingsRepository();
        return new SettingsInteractor(settingsRepository);
    }

    public static UseCase getSettingUseCase() {
        // The resulting SettingsInteractor handles only the INITIAL_SETTINGS and SEND_REPORT
        // codes.
        SettingsRepository settingsRepository = RepositoryFactory.getCloudSettingsRepository();
        return new SettingsInteractor(settingsRepository);
    }

    public static UseCase getGeoReportsUseCase(){
        GeoReportsRepository repository = RepositoryFactory.getGeoReportsRepository();
        return new GeoReportInteractor(repository);
    }

    public static UseCase getProfileUseCase() {
        ProfileRepository repository = RepositoryFactory.getProfileRepository();
        return new ProfileInteractor(repository);
    }
}
