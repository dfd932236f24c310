/*
 * Deprecated contract for sending a report, fetching app settings and syncing an account.
 */
package pro.theboard.network.data.repositories;

import android.os.Bundle;

import rx.Observable;

@Deprecated
public interface SettingsRepository {

    Observable sendReport(final Bundle parameters);

    Observable getAppSettings();

    Observable syncAccount();
}
