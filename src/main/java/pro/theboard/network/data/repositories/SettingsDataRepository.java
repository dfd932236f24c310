/*
 * Deprecated settings repository that passes report sending and app settings through to a cloud
 * settings store; account sync completes empty.
 */
package pro.theboard.network.data.repositories;

import android.os.Bundle;

import pro.theboard.network.data.store.DataStoreFactory;

import rx.Observable;

@Deprecated
class SettingsDataRepository implements SettingsRepository {

    private final DataStoreFactory dataStoreFactory = new DataStoreFactory();

    SettingsDataRepository() {
    }

    @Override
    public Observable sendReport(final Bundle parameters) {
        // A new store, and with it a new Retrofit client, is built on every call instead of being
        // kept in a field.
        return dataStoreFactory.createSettingsDataStore().sendReport(parameters);
    }

    @Override
    public Observable getAppSettings() {
        return dataStoreFactory.createSettingsDataStore().getAppSettings();
    }

    @Override
    public Observable syncAccount() {
        // Completes at once without emitting, so subscribers see only onCompleted.
        return Observable.empty();
    }
}
