/*
 * Declares card operations as suspend functions that each return a LiveData of
 * LiveDataValueWrapper, so callers must run in a coroutine and observe the result. Most take their
 * parameters in a Bundle; only fetchCardsStatistic takes none.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.statistic.StatisticData

interface CardsRepository {

    suspend fun fetchCards(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Card>>>
    suspend fun fetchCard(bndl: Bundle): LiveData<LiveDataValueWrapper<Card>>
    suspend fun fetchCardsStatistic(): LiveData<LiveDataValueWrapper<List<StatisticData>>>
    /**
     * The result is typed Any, so callers cannot rely on a typed payload from sendCardEvent.
     */
    suspend fun sendCardEvent(bndl: Bundle): LiveData<LiveDataValueWrapper<Any>>
    suspend fun fetchUserResults(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Card>>>
    suspend fun fetchCommunityResults(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Card>>>
    suspend fun uploadImage(bndl: Bundle): LiveData<LiveDataValueWrapper<ImageIncident>>
    suspend fun submitAnswers(bndl: Bundle): LiveData<LiveDataValueWrapper<CardResponse>>
}
