/*
 * Declares how application and gamification settings are loaded: each suspend fetch method
 * publishes its result on the matching LiveData wrapper stream instead of returning it.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.settings.ApplicationConfiguration

interface ApplicationConfigDataSource {
    val applicationConfig: LiveData<LiveDataValueWrapper<ApplicationConfiguration>>
    val gamificationConfig: LiveData<LiveDataValueWrapper<GamificationSettings>>
    suspend fun fetchApplicationConfig(bundle: Bundle?)
    suspend fun fetchGamificationConfig(bundle: Bundle?)
}
