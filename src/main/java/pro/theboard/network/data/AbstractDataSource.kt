package pro.theboard.network.data

import android.arch.lifecycle.MutableLiveData
import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.net.SocketTimeoutException

import kotlinx.coroutines.Deferred

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.internal.NoConnectivityException

import retrofit2.HttpException

abstract class AbstractDataSource {

    companion object {
        const val NoConnectivityExceptionCode = 200
        const val IllegalStateExceptionCode = 0
    }


    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sets the value on the main thread. Unlike postValue, a value is never dropped when the next
     * one comes before the main thread ran: requests that share one LiveData (the events pager's
     * details) each reach the observers.
     */
    private fun <T> MutableLiveData<T>.deliver(value: T) {
        mainHandler.post { this.value = value }
    }

    /**
     * Every outcome posts exactly one wrapper to liveData: success carries the awaited value with
     * status 0, each failure carries null data and false. The cast to T is unchecked, so a
     * mismatched type fails only where the value is read.
     */
    protected suspend fun <T : Any> handleNetworkRequest(liveData : MutableLiveData<LiveDataValueWrapper<T>>, def : Deferred<Any>, errorHandler : (HttpException) -> String ) {
        try{
            val data = def.await()
            liveData.deliver(LiveDataValueWrapper(data as T, "",0, true))
        }
        catch (exp : NoConnectivityException){
            liveData.deliver(LiveDataValueWrapper(null,exp.localizedMessage, 0 ,false))
        }
        catch(exp: IllegalStateException){
            liveData.deliver(LiveDataValueWrapper(null,"", 0 ,false))
        }
        catch (exp : SocketTimeoutException){
            liveData.deliver(LiveDataValueWrapper(null,exp.localizedMessage, 0 ,false))
        }
        catch (exp : IOException){
            liveData.deliver(LiveDataValueWrapper(null,"", 0 ,false))
        }
        catch (exp : HttpException){
            val msg = errorHandler(exp)
            val status = exp.code()
            liveData.deliver(LiveDataValueWrapper(null,msg,status ,false))
        }
    }

}
