package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.settings.ApplicationConfiguration

/***
 * Repository interface defining methods used to retrieve application configuration and gamification settings data
 */
interface ApplicationConfigRepository {
    /***
     * Get application configuration LiveData object, that will dispatch the data once acquired.
     * @param bndl parameters required to perform network request
     */
    suspend fun fetchApplicationConfig(bndl: Bundle): LiveData<LiveDataValueWrapper<ApplicationConfiguration>>

    /***
     * Get gamification settings configuration LiveData object, that will dispatch the data once acquired.
     * @param bndl parameters required to perform network request
     */
    suspend fun fetchGamificationConfig(bndl: Bundle): LiveData<LiveDataValueWrapper<GamificationSettings>>
}
