/*
 * Loads application and gamification settings over the network and publishes each result to its
 * own LiveData stream. Each fetch passes three things to handleNetworkRequest from
 * AbstractDataSource: its private MutableLiveData, the API call and the shared
 * HttpException-to-message mapper. Observers only get the read-only LiveData views.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.settings.ApplicationConfiguration

import retrofit2.HttpException

class ApplicationConfigDataSourceImpl(
    private val apiBoardService: ApplicationConfigApiService
) : AbstractDataSource(), ApplicationConfigDataSource {
    /**
     * These fields are private and mutable, and the public properties below return these same
     * instances typed as LiveData, so only this class writes to them.
     */
    private val applicationConfigLiveData =
        MutableLiveData<LiveDataValueWrapper<ApplicationConfiguration>>()
    private val gamificationConfigLiveData =
        MutableLiveData<LiveDataValueWrapper<GamificationSettings>>()
    override val applicationConfig: LiveData<LiveDataValueWrapper<ApplicationConfiguration>>
        get() = applicationConfigLiveData
    override val gamificationConfig: LiveData<LiveDataValueWrapper<GamificationSettings>>
        get() = gamificationConfigLiveData

    override suspend fun fetchApplicationConfig(bundle: Bundle?) {
        handleNetworkRequest(
            applicationConfigLiveData,
            apiBoardService.fetchApplicationConfig(),
            ::handleApplicationConfigErrors
        )
    }

    override suspend fun fetchGamificationConfig(bundle: Bundle?) {
        handleNetworkRequest(
            gamificationConfigLiveData,
            apiBoardService.fetchGamificationConfig(),
            ::handleApplicationConfigErrors
        )
    }

    /**
     * A 200 code maps to the network-troubles string, while any other code, such as 404, passes
     * the exception's own localized message through.
     */
    private fun handleApplicationConfigErrors(e: HttpException): String = when (e.code()) {
        200 -> Sydalio.getString(R.string.dialog_network_troubles, "")
        else -> e.localizedMessage
    }
}
