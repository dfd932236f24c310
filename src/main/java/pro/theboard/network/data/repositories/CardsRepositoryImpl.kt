/*
 * Adapts a CardsDataSource to the CardsRepository contract by running each card operation on the
 * IO dispatcher. Every method follows one pattern: pass the request Bundle (if any) to the
 * matching data source method, then hand back the LiveData property that the data source exposes
 * for that operation. Callers therefore get results by observing a LiveDataValueWrapper rather
 * than as a direct return value.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.data.store.CardsDataSource

/**
 * Holds no state of its own; the data source owns every LiveData returned here.
 */
class CardsRepositoryImpl(private val dataSource: CardsDataSource) : CardsRepository {
    override suspend fun submitAnswers(bndl: Bundle): LiveData<LiveDataValueWrapper<CardResponse>> =
        withContext(Dispatchers.IO) {
            // The call runs before the property is read, so the returned LiveData is whatever the
            // data source holds once submitAnswers returns.
            dataSource.submitAnswers(bndl)
            return@withContext dataSource.answer
        }

    override suspend fun uploadImage(bndl: Bundle): LiveData<LiveDataValueWrapper<ImageIncident>> =
        withContext(Dispatchers.IO) {
            dataSource.uploadImage(bndl)
            return@withContext dataSource.uploadImage
        }

    override suspend fun sendCardEvent(bndl: Bundle): LiveData<LiveDataValueWrapper<Any>> =
        withContext(Dispatchers.IO) {
            dataSource.sendCardEvent(bndl)
            return@withContext dataSource.sendCardEvent
        }

    /**
     * Unlike the other operations, this takes no Bundle, so the data source receives no request
     * parameters.
     */
    override suspend fun fetchCardsStatistic(): LiveData<LiveDataValueWrapper<List<StatisticData>>> =
        withContext(Dispatchers.IO) {
            dataSource.fetchCardsStatistic()
            return@withContext dataSource.cardsStatistic
        }

    /**
     * Same delegation as the expression-bodied methods, written with an explicit block body.
     */
    override suspend fun fetchCards(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Card>>> {
        return withContext(Dispatchers.IO) {
            dataSource.fetchCards(bndl)
            return@withContext dataSource.cards
        }
    }

    override suspend fun fetchCommunityResults(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Card>>> =
        withContext(Dispatchers.IO) {
            dataSource.fetchCommunityResults(bndl)
            return@withContext dataSource.resultCommunityCards
        }

    override suspend fun fetchUserResults(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Card>>> =
        withContext(Dispatchers.IO) {
            dataSource.fetchUserResults(bndl)
            return@withContext dataSource.resultUserCards
        }

    override suspend fun fetchCard(bndl: Bundle): LiveData<LiveDataValueWrapper<Card>> =
        withContext(Dispatchers.IO) {
            dataSource.fetchCard(bndl)
            return@withContext dataSource.singleCard
        }

}
