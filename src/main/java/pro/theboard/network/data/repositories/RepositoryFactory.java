/*
 * Static factory that hands out a new repository on every call; nothing is cached. Cloud variants
 * therefore build fresh data stores, and with them new Retrofit and OkHttp clients, each time they
 * are asked.
 */
package pro.theboard.network.data.repositories;

import pro.theboard.network.data.store.DataStoreFactory;
import pro.theboard.network.data.store.FeedbackDataStore;
import pro.theboard.network.data.store.FeedbackLocalDataStore;
import pro.theboard.network.data.store.SettingsDataStore;

public class RepositoryFactory {

    /**
     * Wraps the local data store; FeedbackCloudDataStore calls this for each fetched page and each
     * new feedback item to mirror results locally.
     */
    public static FeedbackRepository getLocalFeedbackRepository() {
        return new FeedbackDataRepository(new FeedbackLocalDataStore());
    }

    /**
     * Same repository class as the local one, but backed by the REST store from DataStoreFactory.
     */
    public static FeedbackRepository getCloudFeedbackRepository() {
        FeedbackDataStore cloudDataStore = new DataStoreFactory().createFeedbackDataStore();
        return new FeedbackDataRepository(cloudDataStore);
    }

    public static AuthRepository getCloudAuthRepository() {
        return new AuthDataRepository();
    }

    public static SettingsRepository getCloudSettingsRepository() {
        // Uses the V3 settings store, unlike getSettingsRepository, which returns the deprecated
        // SettingsDataRepository.
        SettingsDataStore dataStore = new DataStoreFactory().createSettingsDataStoreV3();
        return new SettingDataRepository(dataStore);
    }

    public static SettingsRepository getSettingsRepository() {
        return new SettingsDataRepository();
    }

    /**
     * Returns the same SettingsRepository type and class as getSettingsRepository.
     */
    public static SettingsRepository getReportsRepository(){
        return new SettingsDataRepository();
    }

    public static GeoReportsRepository getGeoReportsRepository(){
        return new GeoReportsDataRepository();
    }

    public static ProfileRepository getProfileRepository(){
        return new ProfileDataRepository();
    }

}
