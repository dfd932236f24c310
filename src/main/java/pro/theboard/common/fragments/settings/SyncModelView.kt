/*
 * Requests a sync code from the cloud settings repository with RxJava and hands every result to
 * one MutableLiveData. The work is subscribed on a scheduler built from DefaultExecutor and
 * observed on DefaultPostExecutionSubscriber's scheduler, and results and errors are written with
 * postValue. Each syncAccount() call starts a new request but returns the same LiveData, so
 * observers attached once see every later result.
 */
package pro.theboard.common.fragments.settings

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import pro.theboard.network.data.repositories.RepositoryFactory
import pro.theboard.network.data.repositories.SettingsRepository
import pro.theboard.network.domain.executors.DefaultExecutor
import pro.theboard.network.domain.executors.DefaultPostExecutionSubscriber
import pro.theboard.network.domain.executors.DefaultSubscriber

import retrofit2.HttpException

import rx.schedulers.Schedulers

class SyncModelView : ViewModel() {

    private var repositiryCloud: SettingsRepository = RepositoryFactory.getCloudSettingsRepository()

    private val syncLiveData = MutableLiveData<SyncAccountResponse?>()

    /**
     * responseCode defaults to 201, which SyncFragment treats as success.
     */
    data class SyncAccountResponse(val code: String, val responseCode: Int = 201)

    override fun onCleared() {
        // Drops the last result when the ViewModel is cleared.
        syncLiveData.value = null
        super.onCleared()
    }

    fun syncAccount(): LiveData<SyncAccountResponse?> {
        repositiryCloud.syncAccount()
                .observeOn(DefaultPostExecutionSubscriber().scheduler)
                .subscribeOn(Schedulers.from(DefaultExecutor()))
                .subscribe(object : DefaultSubscriber<SyncModelView.SyncAccountResponse>() {
                    // HTTP errors are posted with their status; any other failure is posted
                    // with a response code of -1, which the screen shows as an error.
                    override fun onError(e: Throwable?) {
                        if (e != null && e is HttpException) {
                            syncLiveData.postValue(SyncModelView.SyncAccountResponse("", e.code()))
                        } else {
                            syncLiveData.postValue(SyncModelView.SyncAccountResponse("", -1))
                        }
                    }

                    override fun onNext(code: SyncModelView.SyncAccountResponse) {
                        syncLiveData.postValue(code)
                    }
                })
        // Returned before the request completes; the result arrives later through postValue.
        return syncLiveData
    }
}
