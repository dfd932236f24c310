/*
 * Contract for card operations: each suspend call fills a paired LiveData of LiveDataValueWrapper
 * instead of returning a value, so callers invoke the call and then observe the property. All
 * calls take a Bundle payload except fetchCardsStatistic, which takes none.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.statistic.StatisticData

interface CardsDataSource {

    suspend fun fetchCard(payload: Bundle)

    val singleCard: LiveData<LiveDataValueWrapper<Card>>


    /**
     * uploadImage and sendCardEvent each name both a function and a property; Kotlin tells them
     * apart by call syntax.
     */
    suspend fun uploadImage(payload: Bundle)

    val uploadImage: LiveData<LiveDataValueWrapper<ImageIncident>>


    suspend fun fetchCards(payload: Bundle)

    val cards: LiveData<LiveDataValueWrapper<List<Card>>>


    suspend fun submitAnswers(payload: Bundle)

    val answer: LiveData<LiveDataValueWrapper<CardResponse>>


    suspend fun fetchCardsStatistic()

    val cardsStatistic: LiveData<LiveDataValueWrapper<List<StatisticData>>>


    suspend fun fetchCommunityResults(payload: Bundle)

    val resultCommunityCards: LiveData<LiveDataValueWrapper<List<Card>>>


    suspend fun fetchUserResults(payload: Bundle)

    val resultUserCards: LiveData<LiveDataValueWrapper<List<Card>>>


    suspend fun sendCardEvent(payload: Bundle)

    val sendCardEvent: LiveData<LiveDataValueWrapper<Any>>

}
