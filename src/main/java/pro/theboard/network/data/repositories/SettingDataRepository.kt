/*
 * Supplies settings calls: reports and app settings go to the injected SettingsDataStore, while
 * account sync uses an auth store from DataStoreFactory.
 */
package pro.theboard.network.data.repositories

import android.os.Bundle

import pro.theboard.common.fragments.settings.SyncModelView
import pro.theboard.network.data.store.DataStoreFactory
import pro.theboard.network.data.store.SettingsDataStore

import rx.Observable

class SettingDataRepository(val settingsDataStoreV3: SettingsDataStore) : SettingsRepository {

    override fun syncAccount(): Observable<SyncModelView.SyncAccountResponse> {
        // A new factory and auth store are created on every call; nothing here caches them.
        return DataStoreFactory().createAuthDataStore().syncAccount()
    }

    override fun sendReport(data: Bundle): Observable<*> {
        return settingsDataStoreV3.sendReport(data)
    }

    override fun getAppSettings(): Observable<*>  {
        return settingsDataStoreV3.getAppSettings()
    }
}
