package pro.theboard.network.data

import android.arch.lifecycle.MutableLiveData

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


    /**
     * How each outcome reaches liveData: posted to the main thread, where a value posted before it
     * ran gives way to the later one. A data source whose LiveData is shared by requests in flight
     * together overrides this.
     */
    protected open fun <T> MutableLiveData<T>.deliver(value: T) = postValue(value)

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
            liveData.deliver(LiveDataValueWrapper(null,"", IllegalStateExceptionCode ,false))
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
        catch (exp : RuntimeException){
            liveData.deliver(LiveDataValueWrapper(null,"", 0 ,false))
        }
    }

}
